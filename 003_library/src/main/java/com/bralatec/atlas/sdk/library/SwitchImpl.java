package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.SwitchEventsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper that exposes a switch entity through a container and fans the entity's single
 * state-change callback out to every registered listener, each run under the context class loader
 * it was registered with.
 */
class SwitchImpl extends ContainerEntity implements Switch
{
    private SwitchEntity entity;

    /**
     * Maps each listener to the context class loader of the thread that registered it; guarded by
     * eventsLock. Adding the same listener twice keeps one entry with the later loader.
     */
    private final Map<SwitchEventsListener, ClassLoader> events = new HashMap<>();
    private final ReentrantLock eventsLock = new ReentrantLock();
    private final EventsListener events_listener;

    /**
     * Returns whether this node is exist in the MIB.
     * 
     * @return true if this node is exist in the MIB; false otherwise
     */
    public boolean hasValue()
    {
        Utils.checkEntity(entity);
        return entity.isExist();
    }    

    /**
     * Registered with the entity at most once, however many listeners this wrapper holds, so the
     * entity sees one subscriber per wrapper.
     */
    private class EventsListener implements InternalSwitchEventsListener
    {
        private SwitchImpl parent;

        protected EventsListener(SwitchImpl parent)
        {
            this.parent = parent;
        }

        @Override
        public void onChangeSwitchState(
            AlternativeEntity oldAlternative, AlternativeEntity newAlternative)
        {
            parent.onChangeSwitchState(oldAlternative, newAlternative);
        }

        protected void release()
        {
            // Drops the back reference so a released wrapper is not kept reachable; a callback
            // arriving after this would fail on the null parent.
            parent = null;
        }
    }

    /**
     * Constructs a new switch wrapper for the specified switch entity.
     *
     * @param entity switch entity
     * @param container owning container
     */
    protected SwitchImpl(SwitchEntity entity, GenericContainer container)
    {
        super(container);

        this.events_listener = new EventsListener(this);

        this.entity = entity;
    }

    /**
     * Copy shares the same entity but gets its own listener map and adapter, so subscriptions are
     * not carried over.
     */
    protected SwitchImpl(SwitchImpl sw) {
        super(sw);
        this.events_listener = new EventsListener(this);
        this.entity = sw.entity;
    }    

    /**
     * Reads info about current alternative.
     * 
     * @fistCalled Container
     * @return Alternative instance
     */
    @Override
    public Alternative readAlternative()
    {
        Utils.checkEntity(entity);
        return entity.readAlternative(super.getContainer());
    }

    /**
     * Adds the specified events listener to receiving notifications.
     * 
     * @fistCalled Container
     * @param listener the events listener
     */
    @Override
    public void addEventsListener(SwitchEventsListener listener)
    {
        Utils.checkEntity(entity);
        if (!Utils.checkNotificationsSupportAndAlarm(super.getContainer()))
            return;

        eventsLock.lock();
        try
        {
            // Subscribe to the entity only on the first listener, so the entity never holds the
            // adapter twice.
            if (events.isEmpty())
                entity.addEventsListener(events_listener);

            events.put(listener, Thread.currentThread().getContextClassLoader());
        }
         finally
        {
            eventsLock.unlock();
        }
        // Traced even when the listener was already present, since the map put does not report
        // duplicates.
        getContainer().getCoreTraces().ComponentSubscribed(entity.getName(), entity.getMIBPath());
    }

    /**
     * Removes the specified events listener.
     * 
     * @fistCalled Container
     * @param listener the events listener
     */
    @Override
    public void removeEventsListener(SwitchEventsListener listener)
    {
        Utils.checkEntity(entity);
        // When notifications are unsupported the call returns before touching the map, after
        // whatever alarm the check raises.
        if (!Utils.checkNotificationsSupportAndAlarm(super.getContainer()))
            return;

        eventsLock.lock();
        try
        {
            events.remove(listener);

            // Unsubscribe from the entity once the last listener is gone; removing an unknown
            // listener from an empty map also reaches this.
            if (events.isEmpty())
                entity.removeEventsListener(events_listener);
        }
         finally
        {
            eventsLock.unlock();
        }
        getContainer().getCoreTraces().ComponentUnsubscribed(entity.getName(), entity.getMIBPath());
    }
    
    /**
     * Calls when changing state of current switch.
     *
     * @param oldAlternative old alternative
     * @param newAlternative new alternative
     */
    private void onChangeSwitchState(
        AlternativeEntity oldAlternative, AlternativeEntity newAlternative)
    {
        AlternativeImpl oldAlt = new AlternativeImpl(oldAlternative, super.getContainer());
        AlternativeImpl newAlt = new AlternativeImpl(newAlternative, super.getContainer());

        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners without deadlock or concurrent-modification errors.
        Map<SwitchEventsListener, ClassLoader> listeners = new HashMap<>();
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
            Set<Entry<SwitchEventsListener, ClassLoader>> entry_set = listeners.entrySet();
            if (!entry_set.isEmpty() && DebugOptions.isPrintNotifyEnabled())
                getContainer().getCoreTraces().Debug(String.format("On handle path = %s: " +
                    "SwitchImpl.onChangeSwitchState(old alternative: '%s', new alternative: '%s') " +
                    "notification listener call.", getMIBPath(), oldAlternative.getNameBase(), newAlternative.getNameBase()));
            for (Entry<SwitchEventsListener, ClassLoader> entry : entry_set)
            {
                // Each listener runs with the loader captured at registration.
                Thread.currentThread().setContextClassLoader(entry.getValue());
                entry.getKey().onChangeSwitchState(this, oldAlt, newAlt);
            }
        }
        catch (Throwable ex)
        {
            super.getContainer().getCoreAlarms().raiseOnHandleError(String.format("On handle path = %s: SwitchImpl.onChangeSwitchState notification " +
                "throwed exception. %s", getMIBPath(), (ex.getMessage() != null) ? ex.getMessage() : ""), Utils.getExMsg(ex));
        }
        // Always cleared afterwards rather than restored, so the calling thread ends with a null
        // context loader.
        Thread.currentThread().setContextClassLoader(null);
    }

    /**
     * Returns name of this switch without execution context.
     * 
     * @return node name.
     */
    @Override
    public String getName()
    {
        Utils.checkEntity(entity);        
        return entity.getName();
    }

    /**
     * Returns MIB node path without execution context.
     * 
     * @return node MIB path.
     */
    @Override
    public String getMIBPath()
    {
        Utils.checkEntity(entity);
        return entity.getMIBPath();
    }

    protected SwitchEntity getEntity()
    {
        Utils.checkEntity(entity);
        return entity;
    }

    protected void release() {
        super.release();

        eventsLock.lock();
        try
        {
            // Clears listeners and unsubscribes the adapter from the entity, which other wrappers
            // may still use; after this the entity reference is dropped and every checked accessor
            // will reject use.
            if (events != null)
                events.clear();
            entity.removeEventsListener(events_listener);
        }
         finally
        {
            eventsLock.unlock();
        }
        entity = null;
        if (events_listener != null)
            events_listener.release();
    }
}
