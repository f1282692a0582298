/*
 * Named set of protocol layers that can be listed by name and fetched one at a time.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;

public interface ProtocolsGroup extends Element {

    public String[] getLayerNames();

    public ProtocolLayer getProtocolLayer(String layerName);

}
