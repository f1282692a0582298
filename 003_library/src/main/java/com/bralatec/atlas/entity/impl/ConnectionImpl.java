package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ClientConnection;
import com.bralatec.atlas.entity.iface.access_point.ServerConnection;
import com.bralatec.atlas.sdk.iface.containers.Container2;
import com.bralatec.atlas.sdk.iface.mib.Group;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.MibContainer2;

/**
 * One connection of an access point (group AP/Connections/name), server or client.
 */
final class ConnectionImpl extends ElementImpl implements ServerConnection, ClientConnection {

    ConnectionImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    /**
     * Both names are the connection group's own name, for example "c1".
     */
    public String getName() {
        return group.getName();
    }

    public String getInstanceName() {
        return group.getName();
    }

    public ProtocolLayersImpl getProtocolLayers() {
        return new ProtocolLayersImpl(ctx, sub("ProtocolLayers"));
    }

    public ApStatisticsImpl getStatistics() {
        return new ApStatisticsImpl(ctx, sub("Statistics"), true);
    }

    /**
     * Removes the connection's group through the container's agent connection; a MIB error goes
     * to the error handler.
     */
    public void deleteConnection() {
        // The casts require a Container2 whose agent connection is a MibContainer2. Any other
        // container throws ClassCastException instead of reaching the error handler.
        MibContainer2 mib = (MibContainer2) ((Container2) ctx.container).getMibSdkConnection();
        try {
            // Removal is by the group's MIB path. The test then polls until the name list shrinks
            // rather than expecting the connection to be gone at once.
            mib.getLocalClient().removeGroup(group.getMIBPath());
        } catch (MibException ex) {
            ctx.error(ex);
        }
    }
}
