/*
 * Contract for one statistics entry: its path and type, processing steps, locking, removal, reset
 * and writing to the MIB.
 */
package com.bralatec.atlas.sdk.library;

interface DebugStatisticsEntity {
    int getProcessing();
    String getPath();
    void processValue();
    void preProcess();
    void processResult();
    int getType();
    void lock();
    void unlock();
    void remove();
    boolean isRemoved();
    void reset();
    void writeToMIB();
    void resetBuffers();
}
