/*
 * Quality statistics for server requests: named reads of statistic variables, tables and switches,
 * plus two write calls, addRejectedRequests with no argument and writeRequestResponseTimeSample,
 * which takes one response time as a double.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface ServerAccessPointStatQuality extends Element {

    public StatisticsVariable getVariable(String variableName);

    public StatisticsTable getTable(String tableName);

    public StatisticsSwitch getSwitch(String switchName);

    public void addRejectedRequests();

    public void writeRequestResponseTimeSample(double time);

}
