/*
 * Statistics for a functional part's common section: named statistic variables, tables and
 * switches, plus performance and quality sub-views. Unlike FunctionalPartStatistics it extends
 * Element and adds state info, either for the element itself or for a group path.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface FunctionalPartCommonStatistics extends Element {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

    public Performance getPerformance();

    public Quality getQuality();

    public StateInfo getStateInfo();

    public StateInfo getStateInfo(String groupPath);

}
