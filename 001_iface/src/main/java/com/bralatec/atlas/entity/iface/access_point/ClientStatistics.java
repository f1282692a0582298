/*
 * Access-point-level client statistics, with the same getters as ClientConnectionStatistics but
 * without its port and address setters.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.StateInfo;

public interface ClientStatistics {

    public ClientStatus getStatus();

    public ClientAccessPointStatPerformance getPerformance();

    public ClientAccessPointStatQuality getQuality();

    public StateInfo getStateInfo();

    public StateInfo getStateInfo(String groupPath);

}
