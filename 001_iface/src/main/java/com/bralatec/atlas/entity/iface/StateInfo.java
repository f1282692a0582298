/*
 * State information view, not itself an Element, giving named statistic variables, tables and
 * switches; callers reach it through the getStateInfo methods.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface StateInfo {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

}
