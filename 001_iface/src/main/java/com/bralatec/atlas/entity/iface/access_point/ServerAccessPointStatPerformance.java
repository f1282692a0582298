/*
 * Performance statistics for server requests: named statistic variables, tables and switches to
 * read, plus addRequestRate, which takes no argument, so each call can only register an
 * occurrence, not a value.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface ServerAccessPointStatPerformance extends Element {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

    public void addRequestRate();

}
