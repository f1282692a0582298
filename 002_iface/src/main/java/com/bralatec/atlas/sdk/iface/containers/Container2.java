package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.trace.ClassManager;

/**
 * Extension that exposes the factory, the class manager and the underlying MIB connection object.
 */
public interface Container2 extends Container {
    ContainersFactory2 getFactory();
    ClassManager getClassManager();
    Object getMibSdkConnection();
}
