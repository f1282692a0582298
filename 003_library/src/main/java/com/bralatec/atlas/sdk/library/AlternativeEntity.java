/*
 * Represents one alternative branch of a switch in the MIB tree. It maps the alternative's name
 * onto an enum supplied by the caller and lazily resolves the group that holds its fields.
 * getSwitchState converts the name through the enum's valueOf; on failure it falls back to the
 * first constant and records it in defaultSwitchState. getGroup later uses that recorded state to
 * ask the parent switch for a group path and caches the group from the connection-entity cache,
 * and release drops that cache. A read-write lock guards defaultSwitchState and alternativeGroup.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.local.LocalClient;

class AlternativeEntity extends BaseEntity {

    private GroupEntity alternativeGroup = null;
    private SwitchEntity parent = null;
    /**
     * Null until getSwitchState falls back once; "" means the enum had no constants, otherwise it
     * holds the name of the fallback constant.
     */
    private String defaultSwitchState = null;
    private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock read_lock = rwlock.readLock();
    private ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();

    protected AlternativeEntity(SwitchEntity parent, String name, String path, String parentPath, LocalClient lc, ConnectionEntityCache connection_entity_cache, String home_path) {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
        this.parent = parent;
    }

    public Object getSwitchState(Class<?> enumClass, GenericContainer container) {
        Object result = null;
        Class[] arguments = new Class[1];
        arguments[0] = String.class;
        Object[] params = new Object[1];
        params[0] = super.getNameBase();
        boolean ok = false;
        try {
            // The static valueOf(String) is called reflectively with a null target. An unknown
            // name arrives as an InvocationTargetException, and that failure, like any other
            // listed reflection failure, leaves ok false.
            Method method = enumClass.getMethod("valueOf", arguments);
            result = method.invoke(null, params);
            ok = true;
        } catch (InvocationTargetException ex) {
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        if (!ok) {
            // The alarm is raised only when a name exists; an empty name falls back silently.
            if (container != null && !getNameBase().isEmpty()) {
                container.getCoreAlarms().raiseInternalError("Switch Alternative: getSwitchState: Cannot convert value to enum" + getMibPathBase());
            }
            // Fall back to the first enum constant; a class without constants gives null
            Object[] constants = enumClass.getEnumConstants();
            // Example: for an enum {ON, OFF} and the name "STANDBY", the result is ON and "ON" is
            // recorded.
            result = (constants != null && constants.length > 0) ? constants[0] : null;
            write_lock.lock();
            try {
                if (result == null) {
                    defaultSwitchState = "";
                    if (container != null) {
                        container.getCoreAlarms().raiseInternalError("Switch Alternative: getSwitchState: Class of invalid enum type" + getMibPathBase());
                    }
                } else {
                    defaultSwitchState = result.toString();
                }
            } finally {
                write_lock.unlock();
            }
        }
        return result;
    }

    public Group getGroup(GenericContainer container) {
        GroupImpl res = null;
        read_lock.lock();
        try {
            // The check is repeated under the write lock because another thread may fill the group
            // between the read unlock and the write lock.
            if (alternativeGroup == null) {
                // Upgrade to the write lock, then downgrade back to the read lock
                read_lock.unlock();
                write_lock.lock();
                try {
                    if (alternativeGroup == null) {
                        // The group of the recorded default state is looked up; without one the
                        // group is rooted at the switch itself.
                        String name = null;
                        if (defaultSwitchState != null && !defaultSwitchState.equals("")) {
                            name = parent.getAlternativeGroupPath(defaultSwitchState);
                        }
                        setAlternativeGroup_i(name);
                    }
                } finally {
                    // A read lock cannot be upgraded, so the read lock is released before writing
                    // and then retaken before the write unlock; the outer finally releases this
                    // read lock.
                    read_lock.lock();
                    write_lock.unlock();
                }
            }
            // Each call wraps the shared cached entity in a new GroupImpl bound to the caller's
            // container.
            res = new GroupImpl(alternativeGroup, container);
        } finally {
            read_lock.unlock();
        }
        return res;
    }

    /**
     * Caller must hold write_lock. A null name is treated as "" and gives the group at this
     * alternative's own path; a named group lies under the switch.
     */
    protected void setAlternativeGroup_i(String name) {
        String groupName = "";
        String groupPath = super.getMibPathBase();
        if (name != null) {
            groupName = name;
            // The path is the parent path plus name plus "/"; for example, parent "/X/" and "Alt1"
            // give "/X/Alt1/".
            groupPath = super.getParentPathBase() + name + "/";
        }
        // In both cases the group is registered under the parent path.
        alternativeGroup = super.getConnectionEntityCache().getGroup(groupName, groupPath, super.getParentPathBase());
    }

    /**
     * Takes the write lock itself and replaces any cached group.
     */
    protected void setAlternativeGroup(String altName) {
        write_lock.lock();
        try {
            setAlternativeGroup_i(altName);
        } finally {
            write_lock.unlock();
        }
    }

    @Override
    protected void release() {
        super.release();
        write_lock.lock();
        try {
            // Dropping the cache makes the next getGroup resolve the group again.
            alternativeGroup = null;
        } finally {
            write_lock.unlock();
        }
    }

    @Override
    protected String getEntityTypeString() {
        return "Alternative";
    }

    @Override
    protected boolean isGroupExist() {
        // The group counts as existing exactly when the alternative itself exists.
        return isExist();
    }
}
