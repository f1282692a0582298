/*
 * Statistics for one client connection: status, performance and quality views and state info, plus
 * setters that record the connection's port as a long and its address as a string.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.StateInfo;

public interface ClientConnectionStatistics {

    public ClientStatus getStatus();

    public ClientAccessPointStatPerformance getPerformance();

    public ClientAccessPointStatQuality getQuality();

    public void setPort(long port);

    public void setAddress(String address);

    public StateInfo getStateInfo();

    public StateInfo getStateInfo(String groupPath);

}
