/*
 * Protocol stack view: layers, groups and switches each have a name list and a lookup by name, so
 * callers can list the names and then fetch each one.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;

public interface ProtocolLayers extends Element {

    public String[] getLayerNames();

    public String[] getGroupNames();

    public String[] getSwitchNames();

    public ProtocolLayer getProtocolLayer(String layerName);

    public ProtocolsGroup getProtocolsGroup(String groupName);

    public ProtocolsSwitch getProtocolsSwitch(String switchName);

}
