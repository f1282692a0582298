/*
 * Client-side access point wrapper: adds a common layers group, client statistics and connection
 * events to the shared base. Listeners are registered on the Connections group through an Adapter.
 * The Adapter's callbacks reach fireAdd and fireRemove below, which turn group events into
 * connection events.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ClientAccessPoint;
import com.bralatec.atlas.entity.iface.access_point.ClientAccessPointEventsListener;
import com.bralatec.atlas.entity.iface.access_point.ClientConnection;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * Client access point: adds common protocol layers, Statistics and connection events.
 */
final class ClientAccessPointImpl extends AccessPointImpl<ClientConnection> implements ClientAccessPoint {

    ClientAccessPointImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    public ProtocolLayersImpl getProtocolLayersCommon() {
        return new ProtocolLayersImpl(ctx, sub("ProtocolLayersCommon"));
    }

    public ApStatisticsImpl getClientStatistic() {
        // Passes false because these are the access point's own statistics, not a connection's, so
        // getStatus reads the Status variable.
        return new ApStatisticsImpl(ctx, sub("Statistics"), false);
    }

    public void addEventsListener(ClientAccessPointEventsListener listener) {
        // A new Adapter is made on each call. removeEventsListener builds an equal Adapter for the
        // same listener, so a listener added here can be removed there.
        sub("Connections").addEventsListener(new Adapter(this, listener));
    }

    public void removeEventsListener(ClientAccessPointEventsListener listener) {
        sub("Connections").removeEventsListener(new Adapter(this, listener));
    }

    @Override
    void fireAdd(Object listener, Group added) {
        ((ClientAccessPointEventsListener) listener).onAddConnection(this, new ConnectionImpl(ctx, added));
    }

    @Override
    void fireRemove(Object listener, String name) {
        ((ClientAccessPointEventsListener) listener).onRemoveConnection(this, name);
    }
}
