package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.GroupEventsListener;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.SwitchEventsListener;
import com.bralatec.atlas.sdk.iface.trace.Trace;

/**
 * Base of every wrapper: the model context and the element's own MIB group. Wrappers are built per
 * getter call and cache nothing, since 003 already caches its MIB objects per path.
 */
abstract class ElementImpl implements Element {

    /**
     * One Ctx is shared by every wrapper of a model, so a handler set through any wrapper applies
     * to all of them.
     */
    final Ctx ctx;
    final Group group;

    ElementImpl(Ctx ctx, Group group) {
        this.ctx = ctx;
        this.group = group;
    }

    public Trace getTrace() {
        return ctx.container.getTrace();
    }

    public Alarm getAlarm() {
        return ctx.container.getAlarm();
    }

    public Container getContainer() {
        return ctx.container;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Unlike sub, this accepts a multi-segment path, relative or starting at the container root
     * with "/".
     */
    public Group getGroup(String groupPath) {
        return walk(groupPath);
    }

    /**
     * This handles a single segment only, because getGroup escapes "/": "a/b" names one child
     * rather than a path.
     */
    Group sub(String name) {
        return group.getGroup(name);
    }

    /**
     * Walks a path one segment at a time (getGroup escapes "/"), from the container root when the
     * path starts with "/", else from this group.
     */
    Group walk(String path) {
        // Empty segments are skipped, so doubled or trailing slashes are harmless and
        // "Single//Part/" walks two segments. A path of "" returns this group, and "/" returns the
        // root.
        Group g = path.startsWith("/") ? ctx.container.getMIB() : group;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                g = g.getGroup(segment);
            }
        }
        return g;
    }

    /**
     * These are no-op defaults. Only wrappers that register an Adapter override the events that
     * Adapter delivers.
     */
    void fireAdd(Object listener, Group added) {
    }

    void fireRemove(Object listener, String name) {
    }

    void fireSwitch(Object listener, Alternative oldAlternative, Alternative newAlternative) {
    }

    /**
     * State shared by all wrappers of one model: the container and the error handler.
     */
    static final class Ctx {
        final Container container;
        /**
         * The field is volatile because setErrorHandler may run on a different thread from the one
         * reporting errors.
         */
        volatile ErrorHandler errorHandler;

        Ctx(Container container, ErrorHandler errorHandler) {
            this.container = container;
            this.errorHandler = errorHandler;
        }

        /**
         * The field is read once into a local, so a concurrent change cannot null it between the
         * check and the call. With no handler set, errors are dropped.
         */
        void error(Exception error) {
            ErrorHandler handler = errorHandler;
            if (handler != null) {
                handler.error(error);
            }
        }
    }

    /**
     * Forwards MIB events to the owner's fire methods. Equal by user listener identity, so that a
     * new adapter removes one registered earlier: 003 keys listeners in a HashMap and caches its
     * groups and switches per path.
     */
    static final class Adapter implements GroupEventsListener, SwitchEventsListener {
        private final ElementImpl owner;
        private final Object listener;

        Adapter(ElementImpl owner, Object listener) {
            this.owner = owner;
            this.listener = listener;
        }

        public void onAddGroup(Group parent, Group newGroup) {
            owner.fireAdd(listener, newGroup);
        }

        public void onRemoveGroup(Group parent, String name) {
            owner.fireRemove(listener, name);
        }

        public void onChangeSwitchState(Switch switchInstance, Alternative oldAlternative,
                Alternative newAlternative) {
            owner.fireSwitch(listener, oldAlternative, newAlternative);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares listeners with == and ignores the owner. An adapter built by
            // another wrapper of the same group therefore removes the registered one.
            return obj instanceof Adapter && ((Adapter) obj).listener == listener;
        }

        @Override
        public int hashCode() {
            // The hash must stay identity-based to agree with the == test in equals.
            return System.identityHashCode(listener);
        }
    }
}
