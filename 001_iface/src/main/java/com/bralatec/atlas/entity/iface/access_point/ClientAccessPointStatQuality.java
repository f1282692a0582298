/*
 * Quality statistics for client queries: named reads of statistic variables, tables and switches,
 * plus two write calls, addRejectedQueries with no argument and writeQueryResponseTimeSample,
 * which takes one response time as a double.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface ClientAccessPointStatQuality extends Element {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

    public void addRejectedQueries();

    public void writeQueryResponseTimeSample(double time);

}
