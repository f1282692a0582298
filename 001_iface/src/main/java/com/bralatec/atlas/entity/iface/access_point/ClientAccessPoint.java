/*
 * Client access point with a specific and a common protocol layer view, named client connections
 * reachable as a name list, a map or a single lookup, client statistics, and listeners for
 * connection changes.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;

import java.util.Map;

public interface ClientAccessPoint extends Element {

    public ProtocolLayers getProtocolLayers();

    public ProtocolLayers getProtocolLayersCommon();

    public String[] getConnectionNames();

    public Map<String, ClientConnection> getConnectionsMap();

    public ClientConnection getConnection(String connectionName);

    public ClientStatistics getClientStatistic();

    void addEventsListener(ClientAccessPointEventsListener listener);

    void removeEventsListener(ClientAccessPointEventsListener listener);

}
