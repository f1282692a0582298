/*
 * Serves both a functional part's Common group and each of its instances. Both look up
 * Configuration and Statistics as child groups, so one class implements both interfaces.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.FunctionalPartCommon;
import com.bralatec.atlas.entity.iface.FunctionalPartInstance;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * The common part or one instance of a functional part: Configuration and Statistics.
 */
final class PartImpl extends ElementImpl implements FunctionalPartCommon, FunctionalPartInstance {

    PartImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    /**
     * The group's own name, for example "w1" for Worker/Instances/w1.
     */
    public String getName() {
        return group.getName();
    }

    public ConfigImpl getConfig() {
        return new ConfigImpl(ctx, sub("Configuration"));
    }

    public StatisticsImpl getStatistics() {
        return new StatisticsImpl(ctx, sub("Statistics"));
    }
}
