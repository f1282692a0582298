/*
 * Looks up the parent of a given container and reports failures as AtlasException.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AtlasException;

public interface ContainersManager {
    Container findParentContainer(Container child) throws AtlasException;
}
