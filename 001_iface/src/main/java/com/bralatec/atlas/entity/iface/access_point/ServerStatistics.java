/*
 * Access-point-level server statistics with performance, quality, server status and state info,
 * but without the port, address and URL setters of ServerConnectionStatistics.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.entity.iface.StateInfo;

public interface ServerStatistics extends Element {

    public ServerAccessPointStatPerformance getPerformance();

    public ServerAccessPointStatQuality getQuality();

    public ServerStatus getServerStatus();

    public StateInfo getStateInfo();

    public StateInfo getStateInfo(String groupPath);

}
