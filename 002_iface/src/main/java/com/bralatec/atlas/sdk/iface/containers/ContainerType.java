/*
 * Seven container kinds; the last two cover portlets and applications.
 */
package com.bralatec.atlas.sdk.iface.containers;

public enum ContainerType {
    containerBA,
    containerSA,
    containerBP,
    containerSE,
    containerSL,

    containerPortlet,
    containerApplication;
}
