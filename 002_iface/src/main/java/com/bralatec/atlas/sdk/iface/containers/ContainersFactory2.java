/*
 * Factory variant that also hands out a ContainersManager for parent lookups.
 */
package com.bralatec.atlas.sdk.iface.containers;

public interface ContainersFactory2 extends ContainersFactory {
    ContainersManager getContainersManager();
}
