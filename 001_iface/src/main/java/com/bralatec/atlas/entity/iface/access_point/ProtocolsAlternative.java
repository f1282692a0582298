/*
 * ProtocolsGroup subtype with no added methods; ProtocolsSwitch returns it.
 */
package com.bralatec.atlas.entity.iface.access_point;

public interface ProtocolsAlternative extends ProtocolsGroup {
}
