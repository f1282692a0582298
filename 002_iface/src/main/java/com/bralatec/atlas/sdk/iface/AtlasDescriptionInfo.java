/*
 * Read-only result of a description read: container type, name and version, as returned by
 * AtlasDescriptionReader.readInfo.
 */
package com.bralatec.atlas.sdk.iface;

import com.bralatec.atlas.sdk.iface.containers.ContainerType;

public interface AtlasDescriptionInfo {
    public ContainerType getType();

    public String getName();

    public Version getVersion();
}
