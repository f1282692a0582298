/*
 * Server-side access point wrapper: on top of the base's layers and connections, it exposes its
 * Configuration read-only and its Statistics as the access point's own statistics.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ServerAccessPoint;
import com.bralatec.atlas.entity.iface.access_point.ServerConnection;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * Server access point: adds its Configuration and Statistics groups.
 */
final class ServerAccessPointImpl extends AccessPointImpl<ServerConnection> implements ServerAccessPoint {

    ServerAccessPointImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    public ConfigImpl getConfig() {
        return new ConfigImpl(ctx, sub("Configuration"));
    }

    public ApStatisticsImpl getStatistics() {
        // Passes false because these are the access point's statistics, not a connection's.
        return new ApStatisticsImpl(ctx, sub("Statistics"), false);
    }
}
