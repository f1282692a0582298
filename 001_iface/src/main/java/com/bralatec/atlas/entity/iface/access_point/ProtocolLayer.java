/*
 * One protocol layer as an Element, whose MIB variables, tables and switches are looked up by
 * name, the same lookups as Config.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.Variable;

public interface ProtocolLayer extends Element {

    public Variable getVariable(String variableName);

    public Table getTable(String tableName);

    public Switch getSwitch(String switchName);

}
