/*
 * Statistics for one server connection: performance, quality and status views, state info and
 * named statistic variables. Its setters record both the remote end and this end, each as a port
 * given as a long and an address given as a string, and this end's URL.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.entity.iface.StateInfo;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface ServerConnectionStatistics extends Element {

    public ServerAccessPointStatPerformance getPerformance();

    public ServerAccessPointStatQuality getQuality();

    public ServerStatus getServerConnectionStatus();

    public void setRemotePort(long remotePort);

    public void setRemoteAddress(String remoteAddress);

    public void setThisPort(long thisPort);

    public void setThisAddress(String thisAddress);

    public void setThisUrl(String thisUrl);

    public StatisticsVariable getVariable(String variableName);

    public StateInfo getStateInfo();

    public StateInfo getStateInfo(String groupPath);

}
