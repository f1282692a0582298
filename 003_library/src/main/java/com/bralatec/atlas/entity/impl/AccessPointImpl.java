/*
 * Shared base for the server and client access point wrappers, each built over one access point
 * group. Every getter looks up its child group again on each call and wraps it fresh. The subclass
 * chooses the connection type C, while wrap always produces a ConnectionImpl.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ConnectionNotFoundException;
import com.bralatec.atlas.sdk.iface.mib.Group;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of server and client access points: protocol layers and the groups under
 * Connections, wrapped as connections of type C.
 */
abstract class AccessPointImpl<C> extends ElementImpl {

    AccessPointImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    public ProtocolLayersImpl getProtocolLayers() {
        return new ProtocolLayersImpl(ctx, sub("ProtocolLayers"));
    }

    public String[] getConnectionNames() {
        return sub("Connections").readGroupNames();
    }

    public C getConnection(String connectionName) {
        Group connections = sub("Connections");
        if (!connections.hasGroup(connectionName)) {
            // An unknown name is reported to the model's shared error handler, and the caller gets
            // null instead of a wrapper over a missing group.
            ctx.error(new ConnectionNotFoundException());
            return null;
        }
        return wrap(connections.getGroup(connectionName));
    }

    /**
     * Connections in name order.
     */
    public Map<String, C> getConnectionsMap() {
        Group connections = sub("Connections");
        String[] names = connections.readGroupNames();
        // The code does not rely on any order from readGroupNames, so the names are sorted and the
        // LinkedHashMap keeps that order. For c2 and c1 the map yields c1 first, then c2.
        Arrays.sort(names);
        Map<String, C> map = new LinkedHashMap<>();
        for (String name : names) {
            map.put(name, wrap(connections.getGroup(name)));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    C wrap(Group connection) {
        return (C) new ConnectionImpl(ctx, connection);
    }
}
