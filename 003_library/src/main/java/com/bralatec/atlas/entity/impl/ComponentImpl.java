/*
 * Top-level model object for every component kind, also reused as a single functional part. It
 * holds two groups: its own group, under which parts, access points, Configuration and Statistics
 * are looked up, and the core group. getSingleFunctionalPart passes the core group on unchanged to
 * each derived ComponentImpl. Listeners hear child groups appearing or vanishing directly under
 * the own group, reported as access point events.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.ComponentEventsListener;
import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.entity.iface.SingleFunctionalPart;
import com.bralatec.atlas.entity.iface.objectmodel.ApplicationObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.BpelProcessObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.LibraryObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.PortletObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.ServiceEnablerObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.SpecializedAdapterObjectModel;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * Every object model, and a single functional part, which keeps the component's core group.
 */
final class ComponentImpl extends ElementImpl implements ApplicationObjectModel, PortletObjectModel,
        SpecializedAdapterObjectModel, LibraryObjectModel, ServiceEnablerObjectModel, BpelProcessObjectModel,
        SingleFunctionalPart {

    /**
     * For a top-level model this is root/Core, or the root itself for BP. A ComponentImpl derived
     * through getSingleFunctionalPart receives the same core unchanged.
     */
    private final Group core;

    ComponentImpl(Ctx ctx, Group group, Group core) {
        super(ctx, group);
        this.core = core;
    }

    /**
     * Reads under core, not under the own group, so a single functional part still sees the
     * component's core configuration. The test reads Mode through Single/Part this way.
     */
    public ConfigImpl getCoreConfig() {
        return new ConfigImpl(ctx, core.getGroup("Configuration"));
    }

    public StatisticsImpl getCoreStatistics() {
        return new StatisticsImpl(ctx, core.getGroup("Statistics"));
    }

    /**
     * getConfig and getStatistic read under the own group, which for a single functional part is
     * the part's group.
     */
    public ConfigImpl getConfig() {
        return new ConfigImpl(ctx, sub("Configuration"));
    }

    public StatisticsImpl getStatistic() {
        return new StatisticsImpl(ctx, sub("Statistics"));
    }

    public FunctionalPartImpl getFunctionalPart(String functionalPartName) {
        return new FunctionalPartImpl(ctx, sub(functionalPartName));
    }

    public ComponentImpl getSingleFunctionalPart(String singleFunctionalPartName) {
        // walk accepts several segments and a leading "/" for the container root. From the top
        // model, "Single/Part" and "/Single/Part" therefore reach the same group.
        return new ComponentImpl(ctx, walk(singleFunctionalPartName), core);
    }

    public ServerAccessPointImpl getServerAccessPoint(String serverAccessPointName) {
        return new ServerAccessPointImpl(ctx, sub(serverAccessPointName));
    }

    public ClientAccessPointImpl getClientAccessPoint(String clientAccessPointName) {
        return new ClientAccessPointImpl(ctx, sub(clientAccessPointName));
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        // Changes the Ctx shared by every wrapper made from this model, so wrappers already handed
        // out also report to the new handler.
        ctx.errorHandler = errorHandler;
    }

    public boolean hasAccessPoint(String accessPointName) {
        // An access point is told apart from other children by having a ProtocolLayers subgroup.
        // For example, Worker exists but has no ProtocolLayers, so it gives false; a missing name
        // fails the first check.
        return group.hasGroup(accessPointName) && sub(accessPointName).hasGroup("ProtocolLayers");
    }

    public void addEventsListener(ComponentEventsListener listener) {
        // Listens on the component group itself, so every child group added or removed fires an
        // event, whether or not it has ProtocolLayers.
        group.addEventsListener(new Adapter(this, listener));
    }

    public void removeEventsListener(ComponentEventsListener listener) {
        group.removeEventsListener(new Adapter(this, listener));
    }

    @Override
    void fireAdd(Object listener, Group added) {
        ((ComponentEventsListener) listener).onAddAccessPoint(this, added.getName());
    }

    @Override
    void fireRemove(Object listener, String name) {
        ((ComponentEventsListener) listener).onRemoveAccessPoint(this, name);
    }
}
