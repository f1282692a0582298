/*
 * Statistics view with named statistic variables, tables and switches plus performance and quality
 * sub-views; unlike FunctionalPartCommonStatistics it is not an Element and has no state info.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface FunctionalPartStatistics {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

    public Performance getPerformance();

    public Quality getQuality();

}
