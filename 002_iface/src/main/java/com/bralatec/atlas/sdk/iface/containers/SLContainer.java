/*
 * Container variant that spawns further containers by session id and can be initialised with a
 * name and version.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;

public interface SLContainer extends Container {
    SLContainer createSessionContainer(String sessionId) throws AtlasException;

    void init(String name, Version version) throws AtlasException;
}
