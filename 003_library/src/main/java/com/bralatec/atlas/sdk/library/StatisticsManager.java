/*
 * Declares what a statistics manager offers: typed writeValue entry points that take a sample with
 * its StatisticsVariableEntity, plus resetting a value by path, setting the statistics interval,
 * creating linked entities, managing pre-process listeners and removing a path.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;

interface StatisticsManager {
    public void writeValueDouble(double iValue, StatisticsVariableEntity sve);
    public void writeValueDword(long iValue, StatisticsVariableEntity sve);
    public void writeValueDword64(long iValue, StatisticsVariableEntity sve);
    public void writeValueInt(int iValue, StatisticsVariableEntity sve);
    public void writeValueInt64(long iValue, StatisticsVariableEntity sve);
    public void onResetValue(String path);
    public void setStatisticsInterval(int si);
    public StatisticsVariableEntity[] createLinkedEntities(StatisticsVariableEntity entity);
    public void addStatisticsPreProcessListener(StatisticsPreProcessListener listener);
    public void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener);
    public void removePath(String path);
}
