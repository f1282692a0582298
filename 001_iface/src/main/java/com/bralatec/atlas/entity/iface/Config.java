/*
 * Named lookup into configuration that returns the MIB variable, table or switch for a config
 * element name.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.Variable;

public interface Config extends Element {

    public Variable getVariable(String configElementName);

    public Table getTable(String configElementName);

    public Switch getSwitch(String configElementName);

}
