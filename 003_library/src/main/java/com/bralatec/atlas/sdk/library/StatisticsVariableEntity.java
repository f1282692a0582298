/*
 * Represents one statistics variable in the MIB and offers two ways to set it. The writeValue
 * methods hand the value to the container's statistics manager, for this entity and then for each
 * linked entity. The setValue methods write straight to the MIB through a LocalClient and turn
 * failures into alarms or log entries. The entity also holds per-variable statistics state (the
 * owning entities set, the parameter array and its path relative to the home path), plus a
 * read/write lock exposed for callers. release drops that state and the links.
 */
package com.bralatec.atlas.sdk.library;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsVariableEntity extends BaseEntity {

    private StatisticsEntitiesSet stat_entities_set;
    private StatisticsParameters[] statistics_params;
    private String relative_path;
    /**
     * Paired locks exposed through writeLock/readLock and their unlock methods; no method of this
     * class takes them itself.
     */
    private final ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock read_lock = rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();
    
    /**
     * Entities that receive a copy of every writeValue call. It is an unsynchronized HashSet, so
     * duplicates collapse by equals/hashCode, and concurrent changes must be guarded by the
     * caller.
     */
    private final Set<StatisticsVariableEntity> link_entity = new HashSet<StatisticsVariableEntity>();

    
    protected void addLinkedEntity(StatisticsVariableEntity le)
    {
        link_entity.add(le);
    }
    
    protected void clearLinkedEntities()
    {
        link_entity.clear();
    }
    
    /**
     * Returns the live set, not a copy, so changes made through it alter which entities the
     * writeValue methods fan out to.
     */
    protected Set<StatisticsVariableEntity> getLinkedEntities()
    {
        return link_entity;
    }
    
    protected StatisticsVariableEntity(
            String name,
            String path,
            String parent_path,
            LocalClient lc,
            ConnectionEntityCache connection_entity_cache,
            String home_path) {

        super(name, path, parent_path, lc, connection_entity_cache, home_path);

        // Drops the last character of home_path, treated as its trailing slash, and keeps the part
        // of the MIB path after that length. For example, home_path "/app/" and MIB path
        // "/app/stat/rx" give "/stat/rx". Only the length is used; the prefix itself is not
        // compared, and an empty home_path makes substring throw.
        String home_path_wo_slash = home_path.substring(0, home_path.length() - 1);
        relative_path = super.getMibPathBase().substring(home_path_wo_slash.length());
    }

    /**
     * The set methods below call super.makeAlarm, so they reach the base version rather than this
     * override.
     */
    @Override
    protected void makeAlarm(GenericContainer container, MibException ex, String message) {
        // With an exception, an alarm is raised only when the container has core alarms and lists
        // this path as imperative; other variables fail silently. Without a container or core
        // alarms, the failure is logged instead. Without an exception, the message becomes an
        // internal-error alarm or a log entry.
        if (ex != null) {
            if ((container != null) && (container.getCoreAlarms() != null)) {
                if (container.isImperativeVar(super.getMibPathBase())) {
                    container.getCoreAlarms().raiseImperativeVarReadFailed(getMibPathBase(), container.getName());
                }
            } else {
                Logger.getLogger(StatisticsVariableEntity.class.getName()).log(Level.SEVERE, 
                        "Error read imperative var {0} {1}", new Object[] {getMibPathBase(),super.getMibPathBase()});
            }
        } else {
            if ((container != null) && (container.getCoreAlarms() != null)) {
                container.getCoreAlarms().raiseInternalError(message);
            } else {
                Logger.getLogger(StatisticsVariableEntity.class.getName()).log(Level.SEVERE, "Error in {0} {1}", new Object[] {getClass().getName(),message});
            }
        }
    }

    public void writeValueDouble(double value, GenericContainer container) {
        // Goes through the container's statistics manager rather than the MIB: first for this
        // entity, then once per linked entity with the same value. The container must not be null.
        container.getStatisticsManager().writeValueDouble(value, this);
        if (!link_entity.isEmpty())
        {
            for (StatisticsVariableEntity sve : link_entity)
            {
                container.getStatisticsManager().writeValueDouble(value, sve);
            }
        }        
    }

    void setValueDouble(double value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            // Every setter here passes the same trailing null and 2049. A MibException is reported
            // through the base makeAlarm with its error description, and the write is not retried.
            lc.setDoubleValue(super.getMibPathBase(), value, null, 2049);                    
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    public void writeValueDword(long value, GenericContainer container) {
        container.getStatisticsManager().writeValueDword(value, this);
        if (!link_entity.isEmpty())
        {
            for (StatisticsVariableEntity sve : link_entity)
            {
                container.getStatisticsManager().writeValueDword(value, sve);
            }
        }
    }

    void setValueDword(long value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setDwordValue(super.getMibPathBase(), value, null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    public void writeValueDword64(long value, GenericContainer container) {
        container.getStatisticsManager().writeValueDword64(value, this);
        if (!link_entity.isEmpty())
        {
            for (StatisticsVariableEntity sve : link_entity)
            {
                container.getStatisticsManager().writeValueDword64(value, sve);
            }
        }
    }

    void setValueDword64(long value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setDword64Value(super.getMibPathBase(), value, null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    public void writeValueInt(int value, GenericContainer container) {
        container.getStatisticsManager().writeValueInt(value, this);
        if (!link_entity.isEmpty())
        {
            for (StatisticsVariableEntity sve : link_entity)
            {
                container.getStatisticsManager().writeValueInt(value, sve);
            }
        }
    }

    void setValueInt(int value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            // The int is written with setLongValue, while setValueInt64 uses setInt64Value.
            lc.setLongValue(super.getMibPathBase(), value, null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    public void writeValueInt64(long value, GenericContainer container) {
        container.getStatisticsManager().writeValueInt64(value, this);
        if (!link_entity.isEmpty())
        {
            for (StatisticsVariableEntity sve : link_entity)
            {
                container.getStatisticsManager().writeValueInt64(value, sve);
            }
        }
    }

    void setValueInt64(long value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setInt64Value(super.getMibPathBase(), value, null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    
     public void setValueBool(boolean value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setBoolValue(super.getMibPathBase(), value, null, 2049);
        } catch (MibException ex) {
           super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    public void setEnumValue(Object value, GenericContainer container) {
        // Unlike the other setters, this one uses the container's LocalClient, so the container
        // must not be null. A null value throws NullPointerException at getClass, before the try.
        LocalClient lc = container.getLocalClient();
        Class<?> cl = value.getClass();
        Class<?>[] params = new Class<?>[0];
        String name = null;
        boolean res = false;
        try {
            // Reads the name through a public no-argument name() method, so enum constants, or any
            // object with such a method, qualify. Every reflection failure is swallowed and only
            // leaves res false.
            Method method = cl.getMethod("name", params);
            Object[] args = new Object[0];
            name = (String) method.invoke(value, args);
            lc.setStringValue(super.getMibPathBase(), name, null, 2049);
            res = true;
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
        // res also stays false on a MibException, so that failure raises its own alarm and then
        // this one.
        if (!res) {
            super.makeAlarm(container, null, "Value is not enum value");
        }
    }

    void setValueDateTime(Date value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            // AtlasDateTime converts the Date to text before the call. An InvalidArgException
            // raises an internal error only when core alarms exist and is otherwise dropped; the
            // container must be non-null on that path.
            lc.setDateTimeValue(super.getMibPathBase(), AtlasDateTime.toDateTimeString(value), null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        } catch (InvalidArgException ex) {
            if (container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInternalError(ex.getLocalizedMessage());
            }
        }
    }

    void setValueTime(Date value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setTimeValue(super.getMibPathBase(), AtlasDateTime.toTimeString(value), null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        } catch (InvalidArgException ex) {
            if (container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInternalError(ex.getLocalizedMessage());
            }
        }
    }

    void setValueDate(Date value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setDateValue(super.getMibPathBase(), AtlasDateTime.toDateString(value), null, 2049);
        } catch (MibException ex) {
           super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        } catch (InvalidArgException ex) {
            if (container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInternalError(ex.getLocalizedMessage());
            }
        }
    }

    public String getName() {
        return super.getNameBase();
    }

    public String getMIBPath() {
        return super.getMibPathBase();
    }  

    public void setStringValue(String value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            lc.setStringValue(super.getMibPathBase(), value, null, 2049);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    public void setQNameValue(QName value, GenericContainer container) {
        LocalClient lc = super.getLocalClient();
        try {
            // QName.toString gives {namespaceURI}localPart, or just localPart when the namespace
            // is empty, and that string is stored as it is.
            lc.setStringValue(super.getMibPathBase(), value.toString(), null, 2049);
        } catch (MibException ex) {
             super.makeAlarm(container, ex, "Error StatisticsVariable " + getMIBPath() + ". Cannot set variable; " + ex.getErrorDescription());
        }
    }

    @Override
    protected void release() {
        // The base release runs first; the links are cleared here so a released entity no longer
        // forwards writes.
        super.release();
        stat_entities_set = null;
        statistics_params = null;
        link_entity.clear();
    }

    protected StatisticsEntitiesSet getStatisticsEntitiesSet() {
        return stat_entities_set;
    }

    protected void setStatisticsEntitiesSet(StatisticsEntitiesSet stat_entities_set) {
        this.stat_entities_set = stat_entities_set;
    }

    protected String getRelativePath() {
        return relative_path;
    }

    protected StatisticsParameters[] getStatisticsParams() {
        return statistics_params;
    }

    protected void setStatisticsParams(StatisticsParameters[] statistics_params) {
        this.statistics_params = statistics_params;
    }

    protected void writeLock() {
        // Both locks come from one ReentrantReadWriteLock: the write lock excludes all readers,
        // and a thread holding only the read lock blocks forever if it asks for the write lock.
        write_lock.lock();
    }

    protected void writeUnlock() {
        // Unlocking without holding the lock throws IllegalMonitorStateException, so each unlock
        // must match an earlier lock on the same thread.
        write_lock.unlock();
    }

    protected void readLock() {
        read_lock.lock();
    }

    protected void readUnlock() {
        read_lock.unlock();
    }

    @Override
    protected String getEntityTypeString() {
        return "Variable";
    }
}
