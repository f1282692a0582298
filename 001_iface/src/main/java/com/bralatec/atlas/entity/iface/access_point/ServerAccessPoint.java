/*
 * Server access point: config, protocol layers, statistics and named server connections via a name
 * list, a map or a lookup; unlike ClientAccessPoint it declares no listener registration.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Config;
import com.bralatec.atlas.entity.iface.Element;

import java.util.Map;

public interface ServerAccessPoint extends Element {

    public Config getConfig();

    public ProtocolLayers getProtocolLayers();

    public ServerStatistics getStatistics();

    public String[] getConnectionNames();

    public ServerConnection getConnection(String connectionName);

    public Map<String, ServerConnection> getConnectionsMap();

}
