/*
 * Models a MIB switch: a control variable whose path is stored under the switch's own "@ctrl"
 * entry, and a current alternative chosen from that control variable's value. readAlternative
 * resolves the control path and the alternative lazily and caches both. onChangeSwitchState
 * replaces the cached alternative and notifies registered listeners with the old and new
 * alternatives. onCreateSwitchCtrl and onRemoveSwitchCtrl drive that change when the control
 * variable appears or is removed, and onRemoveSelf goes through the removal path. The control
 * path, the alternative and the listener set each have their own read/write lock, so each is
 * guarded independently.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Alternative;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class SwitchEntity extends BaseEntity {

    private static final String SWITCH = "Switch";
    /**
     * Suffix joined to the switch's base path to name the variable that holds the control
     * variable's path.
     */
    protected static final String ctrlName = "@ctrl";
    protected static final String altPrefix = "@alt@";

    /**
     * A HashSet, so adding one listener twice keeps a single entry and gives one notification per
     * change.
     */
    private final Set<InternalSwitchEventsListener> eventsListeners = new HashSet<InternalSwitchEventsListener>();
    private final ReentrantReadWriteLock events_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock events_read_lock = events_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock events_write_lock = events_rwlock.writeLock();

    /**
     * Null until the first read or change. From then on a state change replaces it and never sets
     * it back to null.
     */
    private AlternativeEntity alternative = null;
    private final ReentrantReadWriteLock alternative_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock alternative_read_lock = alternative_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock alternative_write_lock = alternative_rwlock.writeLock();


    /**
     * Stays null when reading the control variable fails, so the next getCtrlPath call tries
     * again.
     */
    private String ctrlPath = null;
    private final ReentrantReadWriteLock ctrl_path_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock ctrl_path_read_lock = ctrl_path_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock ctrl_path_write_lock = ctrl_path_rwlock.writeLock();
    private ValueCache value_cache;
    private String homepath_wo_slash;


    protected SwitchEntity(String name, String path, String parentPath, LocalClient lc,
            ConnectionEntityCache connection_entity_cache, ValueCache value_cache, String home_path) {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
        this.value_cache = value_cache;
        // home_path must be non-empty because its last character is dropped; for example, "/root/"
        // becomes "/root".
        this.homepath_wo_slash = home_path.substring(0, home_path.length() - 1);


    }

    void onRemoveSelf() {
        onRemoveSwitchCtrl();
    }

    /**
     * The read lock cannot be upgraded, so it is released before the write lock is taken, and the
     * null test is repeated because another thread may resolve the path in between. The finally
     * takes the read lock again before releasing the write lock, which keeps the outer unlock
     * balanced. On a MibException an alarm is raised and null is returned.
     */
    protected String getCtrlPath(GenericContainer container) {
        String res = null;
        ctrl_path_read_lock.lock();
        try {
            if (ctrlPath == null) {
                ctrl_path_read_lock.unlock();
                ctrl_path_write_lock.lock();
                try {
                    if (ctrlPath == null) {
                        LocalClient lc = super.getLocalClient();
                        try {
                            String varPath = lc.getStringValue(super.getMibPathBase() + ctrlName, null);
                            // Resolves the stored path. Example: base "/a/b/sw/" with "../x" gives
                            // "/a/b/sw", then "/a/b" and "/a/b/x"; each "../" cuts off one trailing
                            // segment. A path with neither prefix is taken relative to home.
                            if (varPath.startsWith("./")) {
                                // Example: base "/a/b/sw/" with "./c" gives "/a/b/sw/c".
                                ctrlPath = super.getMibPathBase() + varPath.substring(2);
                            } else if (varPath.startsWith("../")) {
                                ctrlPath = super.getMibPathBase().substring(0, super.getMibPathBase().length() - 1);
                                while (varPath.startsWith("../")) {
                                    ctrlPath = ctrlPath.substring(0, ctrlPath.lastIndexOf("/"));
                                    varPath = varPath.substring(3);
                                }
                                ctrlPath = ctrlPath + "/" + varPath;
                            } else {
                                ctrlPath = homepath_wo_slash + varPath;
                            }
                        } catch (MibException ex) {
                            super.makeAlarm(container, ex, "Error " + SWITCH + " " + getMIBPath() + ". Cannot read control variable " + super.getMibPathBase() + ctrlName + ";" + ex.getErrorDescription());
                        }



                    }
                } finally {
                    ctrl_path_read_lock.lock();
                    ctrl_path_write_lock.unlock();
                }
            }
            res = ctrlPath;
        } finally {
            ctrl_path_read_lock.unlock();
        }
        return res;
    }

    /**
     * Uses the same lock-upgrade pattern as getCtrlPath. Each call returns a new AlternativeImpl
     * that wraps the shared cached entity with the caller's container.
     */
    public Alternative readAlternative(GenericContainer container) {
        AlternativeImpl res = null;
        alternative_read_lock.lock();
        try {
            if (alternative == null) {
                alternative_read_lock.unlock();
                alternative_write_lock.lock();
                try {
                    if (alternative == null) {

                        String ctrl_path = getCtrlPath(container);
                        if (ctrl_path != null) {

                            ValueImpl state_value = value_cache.getValue(ctrl_path, container, false);
                            if (state_value.hasValue()) {
                                String ctrlValue = state_value.getString();
                                alternative = getAlternative(ctrlValue);
                            }
                        }
                    }

                    // Checked after the inner block, so it covers both a missing control path and
                    // a control variable without a value. The fallback has an empty state and is
                    // rooted at the switch's own base path.
                    if (alternative == null) {
                        alternative = new AlternativeEntity(this, "", super.getMibPathBase(), getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), super.getHomePath());
                    }



                } finally {
                    alternative_read_lock.lock();
                    alternative_write_lock.unlock();
                }
            }
            res = new AlternativeImpl(alternative, container);
        } finally {
            alternative_read_lock.unlock();
        }

        return res;

    }

    private AlternativeEntity getAlternative(String ctrlValue) {
        String altName = getAlternativeGroupPath(ctrlValue);
        String altPath = "";
        if (altName != null) {
            altPath = super.getMibPathBase() + altName + "/";
        }


        AlternativeEntity alt = new AlternativeEntity(this, ctrlValue, altPath, getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), super.getHomePath());
        alt.setAlternativeGroup(altName);

        return alt;
    }

    protected String getAlternativeGroupPath(String switchState) {
        String path = null;
        String varPath = super.getMibPathBase() + altPrefix + switchState;
        ValueImpl state_value = value_cache.getValue(varPath, null, false);
        if (state_value.hasValue()) {
            path = state_value.getString();
        }
        return path;
    }

    public void addEventsListener(InternalSwitchEventsListener listener) {
        events_write_lock.lock();
        try {
            eventsListeners.add(listener);
        } finally {
            events_write_lock.unlock();
        }
    }

    public void removeEventsListener(InternalSwitchEventsListener listener) {
        events_write_lock.lock();
        try {
            eventsListeners.remove(listener);
        } finally {
            events_write_lock.unlock();
        }
    }

    public String getName() {
        return super.getNameBase();
    }

    public String getMIBPath() {
        return super.getMibPathBase();
    }

    /**
     * The swap happens under the write lock, but listeners run outside it, on a copy taken under
     * the events read lock, so a listener may unsubscribe. The first listener that throws stops the
     * rest, and the error is only logged.
     */
    protected void onChangeSwitchState(String state) {
        AlternativeEntity oldAlternative;
        AlternativeEntity newAlternative;
        alternative_write_lock.lock();
        try {
            oldAlternative = alternative;
            // Before any alternative was computed, listeners get a fresh empty-state alternative
            // as the old one instead of null.
            if (oldAlternative == null) {
                oldAlternative = new AlternativeEntity(this, "", super.getMibPathBase(), getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), super.getHomePath());
            }
            // An empty state still goes through getAlternative, which then looks up "@alt@" with
            // nothing after it.
            alternative = getAlternative(state);
            newAlternative = alternative;

        } finally {
            alternative_write_lock.unlock();
        }
        Set<InternalSwitchEventsListener> listeners;
        events_read_lock.lock();
        try {
            listeners = new HashSet<InternalSwitchEventsListener>(eventsListeners);
        } finally {
            events_read_lock.unlock();
        }
        try {

            for (InternalSwitchEventsListener listener : listeners) {
                listener.onChangeSwitchState(oldAlternative, newAlternative);
            }
        } catch (Throwable ex) {
            Logger.getLogger(SwitchEntity.class.getName()).log(Level.SEVERE, String.format("On handle path = %s Switch.onChangeSwitchState notification throwed exception. Stack %s", getMIBPath(), Utils.getExMsg(ex)));
        }


    }



    protected void onRemoveSwitchCtrl() {


        // The existence flag is updated before listeners run.
        isExist(false);
        onChangeSwitchState("");


    }

    protected void onCreateSwitchCtrl() {
        // Reads the ctrlPath field directly, without its lock or getCtrlPath, so it uses whatever
        // path has already been resolved. true is passed to the cache here, where the other reads
        // pass false.
        ValueImpl value = value_cache.getValue(ctrlPath, null, true);
        if (value.hasValue()) {
            isExist(true);
            onChangeSwitchState(value.getString());
        } else {
            // A control variable without a value is treated like a removed one: the switch is
            // marked as not existing and gets the empty state.
            isExist(false);
            onChangeSwitchState("");
        }
    }

    @Override
    protected void release() {
        super.release();

        // Listeners are cleared under the events write lock, so a concurrent change notification
        // copies either the full set or an empty one.
        events_write_lock.lock();
        try {
            if (this.eventsListeners != null) {
                this.eventsListeners.clear();
            }

        } finally {
            events_write_lock.unlock();
        }

        this.value_cache = null;

    }

    @Override
    protected String getEntityTypeString() {
        return SWITCH;
    }
}
