/*
 * Told of a switch state change, with both the old and the new alternative.
 */
package com.bralatec.atlas.entity.iface.access_point;

public interface ProtocolsSwitchEventsListener {

    public void onChangeState(ProtocolsSwitch protocolsSwitch, ProtocolsAlternative oldAlternative, ProtocolsAlternative alternative);

}
