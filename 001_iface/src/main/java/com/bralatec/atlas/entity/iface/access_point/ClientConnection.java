/*
 * One named client connection with its own protocol layers and statistics.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;

public interface ClientConnection extends Element {

    public String getName();

    public ProtocolLayers getProtocolLayers();

    public ClientConnectionStatistics getStatistics();

}
