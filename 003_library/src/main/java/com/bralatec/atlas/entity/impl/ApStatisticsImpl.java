/*
 * Adds endpoint setters on top of StatisticsImpl for an access point or one of its connections.
 * The flag fixed at construction steers getStatus, and the server-named status getters are aliases
 * of it. This lets one object satisfy all four statistics interfaces.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ClientConnectionStatistics;
import com.bralatec.atlas.entity.iface.access_point.ClientStatistics;
import com.bralatec.atlas.entity.iface.access_point.ServerConnectionStatistics;
import com.bralatec.atlas.entity.iface.access_point.ServerStatistics;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * Statistics of an access point or of one of its connections. A connection's status is the
 * ConnectionStatus variable, whose available state is named active.
 */
final class ApStatisticsImpl extends StatisticsImpl implements ClientStatistics, ServerStatistics,
        ClientConnectionStatistics, ServerConnectionStatistics {

    /**
     * True only when built by ConnectionImpl over a connection's Statistics group. The server and
     * client access point wrappers pass false for their own group.
     */
    private final boolean connection;

    ApStatisticsImpl(Ctx ctx, Group group, boolean connection) {
        super(ctx, group);
        this.connection = connection;
    }

    @Override
    public StatusImpl getStatus() {
        // The same flag picks which variable to read and tells StatusImpl which text to store for
        // the available state.
        return new StatusImpl(getVariable(connection ? "ConnectionStatus" : "Status"), connection);
    }

    /**
     * Returns the same status as getStatus; only the interface's name for it differs.
     */
    public StatusImpl getServerStatus() {
        return getStatus();
    }

    public StatusImpl getServerConnectionStatus() {
        return getStatus();
    }

    /**
     * Ports are written with setValueDword, while addresses and the URL are written with
     * setStringValue. Each setter looks its variable up again on every call.
     */
    public void setPort(long port) {
        getVariable("Port").setValueDword(port);
    }

    public void setAddress(String address) {
        getVariable("Address").setStringValue(address);
    }

    public void setRemotePort(long remotePort) {
        getVariable("RemotePort").setValueDword(remotePort);
    }

    public void setRemoteAddress(String remoteAddress) {
        getVariable("RemoteAddress").setStringValue(remoteAddress);
    }

    public void setThisPort(long thisPort) {
        getVariable("ThisPort").setValueDword(thisPort);
    }

    public void setThisAddress(String thisAddress) {
        getVariable("ThisAddress").setStringValue(thisAddress);
    }

    public void setThisUrl(String thisUrl) {
        getVariable("ThisUrl").setStringValue(thisUrl);
    }
}
