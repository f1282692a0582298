/*
 * Switch among protocol alternatives: it exposes a control variable and an alternative getter, and
 * listener registration or removal may throw AtlasException. Listeners are given the old and new
 * alternative on a change.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.mib.Variable;

public interface ProtocolsSwitch extends Element  {

    public Variable getControlVar();

    public ProtocolsAlternative getAlternative();

    void addEventsListener(ProtocolsSwitchEventsListener listener) throws AtlasException;

    void removeEventsListener(ProtocolsSwitchEventsListener listener) throws AtlasException;

}
