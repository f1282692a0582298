/*
 * Core statistics of a component, from Component.getCoreStatistics: named statistic variables,
 * tables and switches, performance and quality sub-views, a Status whose setters change service
 * status, and state info for the element or a group path.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface Statistics extends Element {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

    public Performance getPerformance();

    public Quality getQuality();

    public Status getStatus();

    public StateInfo getStateInfo();

    public StateInfo getStateInfo(String groupPath);

}
