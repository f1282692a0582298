/*
 * Adapts the MIB SDK's agent-state callbacks to the ATLAS AgentState interface by keeping a set of
 * ATLAS listeners and forwarding each onAgentAlive and onAgentDie call to all of them. It binds
 * itself to the container's ConnectionPointContainer when a listener is added and no binding is
 * held, and unbinds when the last listener is removed or close runs. A read/write lock lets
 * callbacks dispatch concurrently while add, remove and close change the set and the binding
 * exclusively. Listener exceptions and bind errors go to the container's core alarms instead of
 * propagating.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.AgentStateListener;
import ru.bralatec.mibsdk.local.ConnectionPointContainer;

class AgentStateImpl extends AgentStateListener implements AgentState 
{

    /**
     * close sets this to null; the callbacks test it before reporting a listener error.
     */
    private GenericContainer container;

    /**
     * Nothing is bound here; binding waits for the first addEventsListener.
     */
    protected AgentStateImpl(GenericContainer container)
    {
        super();
        this.container = container;
    }

    /**
     * HashSet ignores a listener already present, so adding the same listener twice registers it
     * once and a single remove drops it.
     */
    private Set<com.bralatec.atlas.sdk.iface.AgentStateListener> eventsListeners = new HashSet(); 
    private ReentrantReadWriteLock events_rwlock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock  events_read_lock  = events_rwlock.readLock();
    private ReentrantReadWriteLock.WriteLock events_write_lock = events_rwlock.writeLock();
    /**
     * Null means not bound. A successful bind in addEventsListener sets it; a failed bind, the
     * last remove and close reset it.
     */
    private ConnectionPointContainer cpc = null;
    
    @Override
    public void addEventsListener(com.bralatec.atlas.sdk.iface.AgentStateListener listener) 
    {
        // The lazy bind runs under the write lock, so concurrent first calls bind once and a
        // remove cannot unbind in between.
        events_write_lock.lock();
        try
        {
            if(cpc==null)
            {
                cpc = container.getConnectionPointContainer();
                try 
                {
                    cpc.bind(this);
                }
                catch(MibException ex)
                {
                    // A failed bind is reported as an alarm; the listener is still added, and cpc
                    // is reset so the next add binds again.
                    cpc = null;
                    if(container!=null)
                        container.getCoreAlarms().raiseInternalError("Cannot bind to AgentState; "+ex.getErrorDescription());
                }
            }
            eventsListeners.add(listener);
        }
        finally
        {
            events_write_lock.unlock();
        }
    }

    @Override
    public void removeEventsListener(com.bralatec.atlas.sdk.iface.AgentStateListener listener) 
    {
        events_write_lock.lock();
        try
        {
            eventsListeners.remove(listener);
            // Unbinds only when the set has just become empty. An unbind error is ignored and cpc
            // is still reset, so the next add binds afresh.
            if(eventsListeners.isEmpty() && cpc!=null)
            {
                try 
                {
                    cpc.unbind(this);
                } 
                catch (MibException ex) {}
                cpc=null;
            }
        }
        finally
        {
            events_write_lock.unlock();
        }
    }

    @Override
    public void onAgentAlive() 
    {
        events_read_lock.lock();
        try 
        {
            // Dispatch holds the read lock, so a listener must not call addEventsListener or
            // removeEventsListener from inside the callback: ReentrantReadWriteLock cannot upgrade
            // a held read lock to the write lock, and such a call would block.
            for(com.bralatec.atlas.sdk.iface.AgentStateListener listener : eventsListeners)
            {
                // Catching Throwable per listener keeps one failing listener from stopping
                // delivery to the rest; a null exception message becomes an empty string in the
                // alarm text.
                try
                {
                    listener.onAgentAlive();
                }
                catch(Throwable ex)
                {
                    if(container!=null && container.getCoreAlarms()!=null)
                        container.getCoreAlarms().raiseOnHandleError(String.format("On handle AgentStateImpl.onAgentAlive"
                                                                    +" notification throwed exception. %s", ex.getMessage()!=null ? ex.getMessage() : ""), Utils.getExMsg(ex));
                }
            }
        }
        finally
        {
            events_read_lock.unlock();
        }
    }

    @Override
    public void onAgentDie() 
    {
        events_read_lock.lock();
        try 
        {
            for(com.bralatec.atlas.sdk.iface.AgentStateListener listener : eventsListeners)
            {
                // Errors get the same per-listener isolation and reporting as in onAgentAlive.
                try
                {
                    listener.onAgentDie();
                }
                catch(Throwable ex)
                {
                    if(container!=null && container.getCoreAlarms()!=null)
                        container.getCoreAlarms().raiseOnHandleError(String.format("On handle AgentStateImpl.onAgentDie"
                                                                    +" notification throwed exception. %s", ex.getMessage()!=null ? ex.getMessage() : ""), Utils.getExMsg(ex));
                }
            }
        }
        finally
        {
            events_read_lock.unlock();
        }
    }

    /**
     * Clears all listeners and unbinds under the write lock, reporting an unbind failure but still
     * resetting cpc. It then calls super.delete() after the lock is released and only then drops
     * the container.
     */
    void close()
    {
        events_write_lock.lock();
        try
        {
            eventsListeners.clear();
            if(cpc!=null)
            {
                try
                {
                    cpc.unbind(this);
                }
                catch(MibException ex)
                {
                    if(container!=null)
                        container.getCoreAlarms().raiseInternalError("Cannot unbind to AgentState; "+ex.getErrorDescription());
                }
                cpc=null;
            }
        }
        finally
        {
            events_write_lock.unlock();
        }                    
        // delete runs after the unbind, so the object is already detached from the connection
        // point when it is deleted.
        super.delete();
        container = null;
    }    
    
    
}
