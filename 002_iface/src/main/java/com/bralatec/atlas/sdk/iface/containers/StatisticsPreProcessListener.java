/*
 * Argument-free callback, registered and removed through a Container's statistics pre-process
 * listener methods.
 */
package com.bralatec.atlas.sdk.iface.containers;

public interface StatisticsPreProcessListener {
    void onPreProcessStatistics();
}
