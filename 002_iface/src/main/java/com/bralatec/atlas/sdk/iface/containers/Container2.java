package com.bralatec.atlas.sdk.iface.containers;

/**
 * Extension that exposes the factory and the underlying MIB connection object.
 */
public interface Container2 extends Container {
    ContainersFactory2 getFactory();
    Object getMibSdkConnection();
}
