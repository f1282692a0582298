/*
 * Wrapper for one functional part group. Instance queries look up Instances again on each call, so
 * they reflect groups added or removed since the wrapper was made. Listeners attach to that same
 * Instances group and receive each new instance as a PartImpl.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.FunctionalPart;
import com.bralatec.atlas.entity.iface.FunctionalPartEventsListener;
import com.bralatec.atlas.entity.iface.FunctionalPartInstanceNotFoundException;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * A functional part: its Common group and the groups under Instances.
 */
final class FunctionalPartImpl extends ElementImpl implements FunctionalPart {

    FunctionalPartImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    public PartImpl getCommon() {
        return new PartImpl(ctx, sub("Common"));
    }

    public String[] getInstanceNames() {
        return sub("Instances").readGroupNames();
    }

    /**
     * For a missing instance, FunctionalPartInstanceNotFoundException goes to the shared error
     * handler and null is returned. hasInstance checks the same thing without reporting.
     */
    public PartImpl getInstance(String instanceName) {
        Group instances = sub("Instances");
        if (!instances.hasGroup(instanceName)) {
            ctx.error(new FunctionalPartInstanceNotFoundException());
            return null;
        }
        return new PartImpl(ctx, instances.getGroup(instanceName));
    }

    public boolean hasInstance(String instanceName) {
        return sub("Instances").hasGroup(instanceName);
    }

    public void addEventsListener(FunctionalPartEventsListener listener) {
        // Removing a listener through a different FunctionalPartImpl for the same part also works,
        // as the test checks, because a new Adapter for the same listener is equal to this one.
        sub("Instances").addEventsListener(new Adapter(this, listener));
    }

    public void removeEventsListener(FunctionalPartEventsListener listener) {
        sub("Instances").removeEventsListener(new Adapter(this, listener));
    }

    @Override
    void fireAdd(Object listener, Group added) {
        ((FunctionalPartEventsListener) listener).onAddFunctionalPartInstance(this, new PartImpl(ctx, added));
    }

    @Override
    void fireRemove(Object listener, String name) {
        ((FunctionalPartEventsListener) listener).onRemoveFunctionalPartInstance(this, name);
    }
}
