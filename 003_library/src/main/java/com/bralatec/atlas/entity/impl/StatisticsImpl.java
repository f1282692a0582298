/*
 * Statistics wrapper reused for every statistics group and subgroup. Performance, Quality and
 * StateInfo each come back as another StatisticsImpl over a child group, which is why one class
 * implements so many interfaces. The lookups return the group's statistics variable, table and
 * switch types, which accept writes. Each counter or sample method writes one value into a
 * variable with a fixed name. ApStatisticsImpl extends this class for access points and
 * connections.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.FunctionalPartCommonStatistics;
import com.bralatec.atlas.entity.iface.FunctionalPartStatistics;
import com.bralatec.atlas.entity.iface.Performance;
import com.bralatec.atlas.entity.iface.Quality;
import com.bralatec.atlas.entity.iface.StateInfo;
import com.bralatec.atlas.entity.iface.Statistics;
import com.bralatec.atlas.entity.iface.access_point.ClientAccessPointStatPerformance;
import com.bralatec.atlas.entity.iface.access_point.ClientAccessPointStatQuality;
import com.bralatec.atlas.entity.iface.access_point.ServerAccessPointStatPerformance;
import com.bralatec.atlas.entity.iface.access_point.ServerAccessPointStatQuality;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

/**
 * Any statistics group: writable lookups, the Performance, Quality and StateInfo subgroups, the
 * Status variable, and the access point counters and response time samples.
 */
class StatisticsImpl extends ElementImpl implements Statistics, FunctionalPartStatistics,
        FunctionalPartCommonStatistics, Performance, Quality, StateInfo, ClientAccessPointStatPerformance,
        ClientAccessPointStatQuality, ServerAccessPointStatPerformance, ServerAccessPointStatQuality {

    StatisticsImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    /**
     * Unlike ConfigImpl.getVariable, this returns a writable statistics variable, fetched anew on
     * each call.
     */
    public StatisticsVariable getVariable(String name) {
        return group.getStatisticsVariable(name);
    }

    public StatisticsTable getTable(String name) {
        return group.getStatisticsTable(name);
    }

    public StatisticsSwitch getSwitch(String name) {
        return group.getStatisticsSwitch(name);
    }

    public StatisticsImpl getPerformance() {
        return new StatisticsImpl(ctx, sub("Performance"));
    }

    public StatisticsImpl getQuality() {
        return new StatisticsImpl(ctx, sub("Quality"));
    }

    public StatisticsImpl getStateInfo() {
        return new StatisticsImpl(ctx, sub("StateInfo"));
    }

    /**
     * Unlike the form without arguments, this walks a path relative to this statistics group, or
     * from the container root when the path starts with "/".
     */
    public StatisticsImpl getStateInfo(String groupPath) {
        return new StatisticsImpl(ctx, walk(groupPath));
    }

    public StatusImpl getStatus() {
        // A plain statistics group always uses Status with the non-connection naming;
        // ApStatisticsImpl overrides this for connections.
        return new StatusImpl(getVariable("Status"), false);
    }

    public void addQueryRate() {
        // Each call writes 1. The test expects RequestRate to reach 2 after two calls, so these
        // writes add up at the agent rather than overwrite each other.
        getVariable("QueryRate").writeValueDword(1);
    }

    public void addRequestRate() {
        getVariable("RequestRate").writeValueDword(1);
    }

    public void addRejectedQueries() {
        getVariable("RejectedQueries").writeValueDword(1);
    }

    public void addRejectedRequests() {
        getVariable("RejectedRequests").writeValueDword(1);
    }

    public void writeQueryResponseTimeSample(double time) {
        // A sample is written as a double; the test reads back 2.5 after a single sample.
        getVariable("QueryResponseTime").writeValueDouble(time);
    }

    public void writeRequestResponseTimeSample(double time) {
        getVariable("RequestResponseTime").writeValueDouble(time);
    }
}
