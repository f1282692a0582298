/*
 * Wraps a VariableEntity bound to a container and forwards value reads and name and path lookups
 * to it, calling Utils.checkEntity before each use. It also fans out value-change notifications:
 * one inner adapter is registered on the entity while at least one client listener is subscribed.
 * The entity's callbacks go through the adapter to onChangeValue, which copies the listener map
 * under eventsLock and then calls each listener. release() detaches the adapter, clears the
 * listeners and nulls the entity, after which hasEntity reports false.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Value;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import com.bralatec.atlas.sdk.iface.mib.VariableEventsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class VariableImpl extends ContainerEntity implements Variable
{
    VariableEntity entity;

    // Subscribed listeners with the context class loader of the subscribing thread
    private final Map<VariableEventsListener, ClassLoader> events =
            new HashMap<VariableEventsListener, ClassLoader>();

    private final ReentrantLock eventsLock = new ReentrantLock();

    /**
     * Reads with internal set to false, as readValue does, and asks the result whether it holds a
     * value.
     */
    public boolean hasValue()
    {
        Utils.checkEntity(this.entity);
        return entity.readValue(this.getContainer(), false).hasValue();
    }
    /**
     * Adapter that forwards entity callbacks to its parent wrapper; release clears that reference,
     * cutting the link from the entity back to this wrapper.
     */
    private class EventsListener implements InternalVariableEventsListener
    {
        private VariableImpl parent;

        protected EventsListener(VariableImpl parent)
        {
            this.parent = parent;
        }

        @Override
        public void onChangeValue(ValueImpl oldValue, ValueImpl newValue)
        {
            parent.onChangeValue(oldValue, newValue);
        }

        protected void release()
        {
            parent = null;
        }
    }
    /**
     * One adapter per wrapper, so the entity gets the same object when it is added and when it is
     * removed.
     */
    private final EventsListener events_listener = new EventsListener(this);

    protected VariableImpl(VariableEntity entity, GenericContainer container)
    {
        super(container);
        this.entity = entity;
    }

    /**
     * Shares the entity with the source but gets its own empty listener map and its own adapter.
     */
    protected VariableImpl(VariableImpl variable)
    {
        super(variable);
        entity = variable.entity;
    }

    @Override
    public Value readValue()
    {
        return readValue_i(false);
    }

    /**
     * The internal flag is passed straight to the entity.
     */
    protected ValueImpl readValue_i(boolean internal)
    {
        Utils.checkEntity(this.entity);
        return entity.readValue(super.getContainer(), internal);
    }

    @Override
    public void addEventsListener(VariableEventsListener listener)
    {
        Utils.checkEntity(this.entity);

        // If the container does not support notifications, the method returns without subscribing
        // and without a trace.
        if (! Utils.checkNotificationsSupportAndAlarm(super.getContainer()))
            return;

        eventsLock.lock();
        try
        {
            // Subscribe to the entity only once, on the first listener
            if (events.isEmpty())
                entity.addEventsListener(events_listener);
            // Adding the same listener again replaces its class loader, so one later remove drops
            // it completely.
            events.put(listener, Thread.currentThread().getContextClassLoader());
        }
        finally
        {
            eventsLock.unlock();
        }

        // The trace is written outside the lock and only when the container has core traces.
        if (super.getContainer().getCoreTraces() != null)
            super.getContainer().getCoreTraces().ComponentSubscribed(entity.getName(), entity.getMIBPath());
    }

    @Override
    public void removeEventsListener(VariableEventsListener listener)
    {
        Utils.checkEntity(this.entity);

        if (! Utils.checkNotificationsSupportAndAlarm(super.getContainer()))
            return;

        eventsLock.lock();
        try
        {
            // Removing a listener that was never added changes nothing, but if the map is then
            // empty the adapter is still removed from the entity.
            events.remove(listener);
            if (events.isEmpty())
                entity.removeEventsListener(events_listener);
        }
        finally
        {
            eventsLock.unlock();
        }

        if (super.getContainer().getCoreTraces() != null)
            super.getContainer().getCoreTraces().ComponentUnsubscribed(entity.getName(), entity.getMIBPath());
    }

    private void onChangeValue(ValueImpl oldValue, ValueImpl newValue)
    {
        // Copy listeners so they are called without holding the lock
        Map<VariableEventsListener, ClassLoader> listeners = new HashMap<VariableEventsListener, ClassLoader>();

        eventsLock.lock();
        try
        {
            listeners.putAll(events);
        }
        finally
        {
            eventsLock.unlock();
        }

        try
        {
            // Each value gets this wrapper's container before any listener sees it.
            oldValue.setContainer(super.getContainer());
            newValue.setContainer(super.getContainer());

            if (! listeners.isEmpty() && DebugOptions.isPrintNotifyEnabled())
            {
                this.getContainer().getCoreTraces().Debug(String.format(
                        "On handle path = %s: VariableImpl.onChangeValue(old value: '%s', new value: '%s') notification listener call.", this.getMIBPath(), oldValue.toString(), newValue.toString()));
            }

            Set<Map.Entry<VariableEventsListener, ClassLoader>> entry_set = listeners.entrySet();

            for (Map.Entry<VariableEventsListener, ClassLoader> entry: entry_set)
            {
                // Call each listener with the class loader it was subscribed with
                Thread.currentThread().setContextClassLoader(entry.getValue());
                entry.getKey().onChangeValue(this, oldValue, newValue);
            }
        }
        catch (Throwable ex)
        {
            if (super.getContainer().getCoreAlarms() != null)
                super.getContainer().getCoreAlarms().raiseOnHandleError(String.format(
                        "On handle path = %s: VariableImpl.onChangeValue notification throwed exception. %s", this.getMIBPath(), ex.getMessage() != null ? ex.getMessage() : ""), Utils.getExMsg(ex));
        }

        // Runs whether or not a listener threw, leaving the thread's context class loader null.
        Thread.currentThread().setContextClassLoader(null);
    }

    public String getName()
    {
        Utils.checkEntity(this.entity);
        return entity.getName();
    }

    public String getMIBPath()
    {
        Utils.checkEntity(this.entity);
        return entity.getMIBPath();
    }

    @Override
    protected void release()
    {
        super.release();
        eventsLock.lock();
        try
        {
            if (events != null)
                events.clear();
            // The entity may outlive this wrapper, so it must stop calling the adapter
            entity.removeEventsListener(events_listener);
        }
        finally
        {
            eventsLock.unlock();
        }
        // Nulled after the lock is released; later calls that check the entity see null.
        entity = null;
        if (events_listener != null)
            events_listener.release();
    }

    protected boolean hasEntity()
    {
        return (entity != null);
    }
}
