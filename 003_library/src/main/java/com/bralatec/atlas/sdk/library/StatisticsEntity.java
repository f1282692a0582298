/*
 * Declares what every statistics entity offers: processing of values and results, identity by path
 * and type, its own locking, a removed flag and an optional debug companion.
 */
package com.bralatec.atlas.sdk.library;

interface StatisticsEntity {
    public int getProcessing();
    public String getPath();
    public void processValue();
    public void processResult();
    public void preProcessResult();
    public int getType();
    public void reset();
    public void lock();
    public void unlock();
    public DebugStatisticsEntity getDebugStatisticsEntity();
    public void setDebugStatisticsEntity(DebugStatisticsEntity debug_stat_entity);
    public boolean isRemoved();
    public void setRemoved(boolean is_removed);
    public void onChangeStatisticsInterval(int enable);
}
