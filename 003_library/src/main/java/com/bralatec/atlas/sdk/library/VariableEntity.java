/*
 * Represents one variable in the entity tree. Its value is read from a shared ValueCache by MIB
 * path, and listeners registered under a write lock are notified when onChange finds the cached
 * value changed or removed. onChange compares the previous and current cached values, records
 * existence and looks up or creates the parent group; while that parent is still being created, it
 * hands the change to the parent instead of notifying. release clears the listeners and drops the
 * cache, so readValue and onChange must not be called after it.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.local.LocalClient;

class VariableEntity extends BaseEntity {
    private static final String ENTITY_TYPE = "Variable";
    
    /**
     * A HashSet, so adding an equal listener twice registers it once, and a single removal drops
     * it.
     */
    private final Set<InternalVariableEventsListener> events = new HashSet();
    private final ReentrantReadWriteLock eventsLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock eventsReadLock = eventsLock.readLock();
    private final ReentrantReadWriteLock.WriteLock eventsWriteLock = eventsLock.writeLock();
    private ValueCache valueCache;

    public VariableEntity(String varName, String mibPath, String parentPath, LocalClient lc, ConnectionEntityCache connectionEntityCache, ValueCache valueCache, String homePath) {
        super(varName, mibPath, parentPath, lc, connectionEntityCache, homePath);
        this.valueCache = valueCache;
    }

    /**
     * Delegates to the shared cache, passing the container and the cache flag through unchanged.
     */
    public ValueImpl readValue(GenericContainer container, boolean cache) {
        return valueCache.getValue(getMIBPath(), container, cache);
    }

    public void addEventsListener(final InternalVariableEventsListener listener) {
        eventsWriteLock.lock();
        try {
            events.add(listener);
        } finally {
            eventsWriteLock.unlock();
        }
    }

    public void removeEventsListener(final InternalVariableEventsListener listener) {
        eventsWriteLock.lock();
        try {
            events.remove(listener);
        } finally {
            eventsWriteLock.unlock();
        }
    }

    public String getName() {
        return getNameBase();
    }

    public String getMIBPath() {
        return getMibPathBase();
    }

    /**
     * Reads the previous and current values with a null container; a current value without a value
     * counts as a removal.
     */
    protected void onChange(ImperativeChecker ic) {
        String mibPath = getMIBPath();
        ValueImpl oldValue = valueCache.getPrevValue(mibPath, null);
        ValueImpl newValue = valueCache.getValue(mibPath, null, true);
        boolean removed = !newValue.hasValue();
        
        isExist(!removed);
        
        if (ENTITY_DEBUG)
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, String.format("VariableEntity: onChange(), path: %s, oldValue: %s, newValue: %s", mibPath, oldValue.hasValue() ? "exist" : "not exist", newValue.hasValue() ? "exist" : "not exist"));
        // getGroupNO is tried first; getGroup is asked for the parent, with names derived from
        // mibPath, only when that lookup returns null.
        GroupEntity parent = getConnectionEntityCache().getGroupNO(getParentPathBase());
        // The parent is rebuilt from the path. For "/a/b/c", parentPath is "/a/b", ppath is "/a"
        // and pname is "b". A path without a slash makes substring throw.
        if (parent == null) {
            // Try create parent
            String parentPath = mibPath.substring(0, mibPath.lastIndexOf('/'));
            String ppath = parentPath.substring(0, parentPath.lastIndexOf('/'));
            String pname = parentPath.substring(parentPath.lastIndexOf('/') + 1);
            parent = getConnectionEntityCache().getGroup(pname, getParentPathBase(), ppath);
        }
        // While the parent is still being created, listeners are not notified here; with an
        // ImperativeChecker the change goes to the parent's onSelfChanging, and without one it is
        // dropped.
        if (parent != null && parent.inCreating()) {
            if (ic != null) {
                if (ENTITY_DEBUG)
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "VariableEntity: onChange(), waitParent: " + getParentPathBase() + ", actual parent: " + parent.getMIBPath());
                parent.onSelfChanging(ic);
                if (ENTITY_DEBUG)
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "VariableEntity: onChange(), parent in creating, return");
            }
            return;
        }
        if (ENTITY_DEBUG)
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "VariableEntity: onChange(), parent not creating, notify listeners");
        // A removal of a path that the checker reports as imperative is not announced; other
        // changes, and removals with no checker, are.
        if (removed) {
            if (ic != null) {
                if (ic.isImperative(mibPath))
                    return;
            }
        }
        // Listeners are copied under the read lock and called after it is released, so a listener
        // can call addEventsListener or removeEventsListener without blocking: a thread that holds
        // the read lock cannot take the write lock.
        Set<InternalVariableEventsListener> listeners = new HashSet();
        eventsReadLock.lock();
        try {
            listeners.addAll(events);
        } finally {
            eventsReadLock.unlock();
        }
        for (InternalVariableEventsListener listener : listeners) {
            try {
                listener.onChangeValue(oldValue, newValue);
            } catch (Throwable ex) {
                Logger.getLogger(VariableEntity.class.getName()).log(Level.SEVERE, String.format("On handle path = %s Variable.onChangeValue notification throwed exception. Stack %s", getMIBPath(), Utils.getExMsg(ex)));
            }
        }
    }

    /**
     * The cached value is removed before onChange runs, so onChange reads the state after removal
     * and reports it to listeners.
     */
    protected void onRemoveSelf(ImperativeChecker ic) {
        valueCache.onRemoveValue(getMIBPath());
        onChange(ic);
    }
    
    @Override
    protected void release() {
        super.release();
        eventsWriteLock.lock();
        try {
            if (events != null)
                events.clear();
        } finally {
            eventsWriteLock.unlock();
        }
        valueCache = null;
    }

    @Override
    protected String getEntityTypeString() {
        return ENTITY_TYPE;
    }
}
