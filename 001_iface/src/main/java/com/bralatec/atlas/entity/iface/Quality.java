/*
 * Quality section of a statistics tree, with named lookups of statistic variables, tables and
 * switches, the same methods as Performance.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface Quality extends Element {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);
    
}
