/*
 * Read-only view of a Configuration group or a protocol layer. Its getters pass straight to the
 * group's plain Variable, Table and Switch lookups, whereas StatisticsImpl returns statistics
 * types that accept writes.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.Config;
import com.bralatec.atlas.entity.iface.access_point.ProtocolLayer;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.Variable;

/**
 * A configuration group or a protocol layer: read-only lookups on the group.
 */
final class ConfigImpl extends ElementImpl implements Config, ProtocolLayer {

    ConfigImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    /**
     * Returns whatever the group gives for the name, with no existence check and no error report.
     */
    public Variable getVariable(String name) {
        return group.getVariable(name);
    }

    public Table getTable(String name) {
        return group.getTable(name);
    }

    public Switch getSwitch(String name) {
        return group.getSwitch(name);
    }
}
