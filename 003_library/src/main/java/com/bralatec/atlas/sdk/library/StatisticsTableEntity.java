/*
 * Keeps a cache of record entities for one table, keyed by record name, where a record name is
 * "i@" followed by the key text. Each lookup hands out a new StatisticsTableRecordImpl wrapper
 * bound to the caller's container. A lookup that misses creates and caches a record entity whose
 * MIB path is the table path, then the screened name, then "/". Removal deletes the MIB group
 * through the LocalClient, turns a failure into an alarm on the container, and drops the cache
 * entry either way. One read/write lock guards the records map, and release() empties the map and
 * sets it to null.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.TableIndex;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTableRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsTableEntity extends BaseEntity {

    /**
     * Maps record name to cached entity; it is read under records_read_lock and changed only under
     * records_write_lock.
     */
    private Map<String, StatisticsTableRecordEntity> records = new HashMap<String, StatisticsTableRecordEntity>();
    private ReentrantReadWriteLock records_rwlock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock records_read_lock = records_rwlock.readLock();
    private ReentrantReadWriteLock.WriteLock records_write_lock = records_rwlock.writeLock();

    protected StatisticsTableEntity(String name, String path, String parentPath,
                                 LocalClient lc, ConnectionEntityCache connection_entity_cache, String home_path) {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
    }

    public StatisticsTableRecord getRecordByDwordKey(long key, GenericContainer container) {
        // Dword, 64-bit and int keys all use the same name format, so key 42 gives "i@42" from any
        // of these getters and reaches the same cached entity.
        String recName = "i@" + String.valueOf(key);
        return getRecord(recName, container, true);
    }

    public StatisticsTableRecord getRecordByDword64Key(long key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        return getRecord(recName, container, true);
    }

    public StatisticsTableRecord getRecordByIntKey(int key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        return getRecord(recName, container, true);
    }

    public StatisticsTableRecord getRecordByInt64Key(long key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        return getRecord(recName, container, true);
    }

    public StatisticsTableRecord getRecordByEnumKey(Object key, GenericContainer container) {
        return getRecord(getEnumRecName(key, container), container, true);
    }
    /**
     * Gets the enum constant's text by calling its public no-argument name() method through
     * reflection, so any object with such a method works. On any reflection failure it raises an
     * alarm on the container and returns "Unknown", so every such key shares the record name
     * "i@Unknown".
     */
    protected String getEnumPartRecName(Object key, GenericContainer container){
        Class<?> cl = key.getClass();
        Class<?>[] params = new Class[]{};
        Method method;
        String name = null;
        boolean res = false;
        String recName="";
        try {
            method = cl.getMethod("name", params);
            Object[] args = new Object[]{};
            name = (String)method.invoke(key, args);
            res = true;
            recName = name;
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        }
        if(res){
            return recName;
        }else{
            super.makeAlarm(container, null, "Error StatisticsTable " + super.getMibPathBase() + ". Cannot get statistics record. Invalid enum value. Returned Unknown");
            return "Unknown";
        }
    }
    /**
     * For a constant RED this gives "i@RED".
     */
    protected String getEnumRecName(Object key, GenericContainer container){
        return "i@"+getEnumPartRecName(key, container);
    }
    public StatisticsTableRecord getRecordByStringKey(String key, GenericContainer container) {
        String recName = "i@" + key;
        return getRecord(recName, container, true);
    }
    public StatisticsTableRecord getRecordByTableIndexKey(TableIndex key, GenericContainer container) {
        // A single-key table does not accept a TableIndex: the call raises an invalid-operation
        // alarm only when the container has core alarms, and it always returns null.
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.getRecordByTableIndexKey", container.getName(), container.getType().toString());
        return null;
    }

    /**
     * Uses double-checked creation: the read lock covers the common hit, and on a miss it is
     * released before the write lock is taken, because a ReentrantReadWriteLock cannot upgrade a
     * held read lock and would deadlock. With convertToScreen false, recName goes into the path as
     * given, for names whose parts were already screened.
     */
    protected StatisticsTableRecord getRecord(String recName, GenericContainer container, boolean convertToScreen){
        StatisticsTableRecordEntity rec = null;
        records_read_lock.lock();
        try {
            rec = records.get(recName);
            if(rec == null) {
                records_read_lock.unlock();
                records_write_lock.lock();
                try {
                    // Checked again because another thread may have created the record between
                    // dropping the read lock and getting the write lock.
                    rec = records.get(recName);
                    if (rec == null) {
                        String path = super.getMibPathBase() + (convertToScreen ? Utils.screenKeyPath(recName, true) : recName) + "/";
                        rec = new StatisticsTableRecordEntity(recName, path, super.getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), super.getHomePath());
                        records.put(recName, rec);
                    }
                }finally {
                    // Downgrade to reader thread lock
                    records_read_lock.lock();
                    // The read lock is taken before the write lock is freed, so the thread always
                    // holds one of them; the outer finally relies on this when it unlocks the read
                    // lock.
                    records_write_lock.unlock();
                }
            }
        } finally {
            records_read_lock.unlock();
        }
        // A new wrapper is made on every call, while the cached entity is shared between all of
        // them.
        return new StatisticsTableRecordImpl(rec, container);
    }

    /**
     * Looks up without creating anything and returns null when the name is not cached.
     */
    protected StatisticsTableRecord getExistingRecord(String recName, GenericContainer container){
        StatisticsTableRecordEntity rec = null;
        records_read_lock.lock();
        try {
            rec = records.get(recName);
            if(rec == null)
                return null;
        } finally {
            records_read_lock.unlock();
        }
        return new StatisticsTableRecordImpl(rec, container);
    }
    /**
     * The record must be a StatisticsTableRecordImpl, or the cast throws ClassCastException. Its
     * own name and MIB path are used rather than a rebuilt key.
     */
    public void removeRecord(StatisticsTableRecord record, GenericContainer container) {
        StatisticsTableRecordImpl impl = (StatisticsTableRecordImpl) record;
        removeRecord(impl.getName(), impl.getMIBPath(), container);
    }

    /**
     * Runs in this order: remove() on the cached wrapper, delete the MIB group, then drop the
     * cache entry. A MibException from removeGroup only raises an alarm, and the cache entry is
     * dropped anyway.
     */
    private void removeRecord(String name, String path, GenericContainer container){
        LocalClient lc = super.getLocalClient();
        StatisticsTableRecord str = getExistingRecord(name, container);
        if(str!=null)
            ((StatisticsTableRecordImpl)str).remove();
        try {
            lc.removeGroup(path, 0);
        } catch (MibException ex) {
            super.makeAlarm(container, ex, "Error StatisticsTableRecord " + path + ". Cannot remove record; " + ex.getErrorDescription());
        }
        records_write_lock.lock();
        try {
            records.remove(name);
        } finally {
            records_write_lock.unlock();
        }
    }

    /**
     * Copies and empties the map under the write lock, then removes the MIB groups after the lock
     * is released, so the removals run without holding it. Because the map is already empty by
     * then, getExistingRecord finds none of these names, so each removeRecord call runs only
     * removeGroup and its alarm path.
     */
    public void clear(GenericContainer container){
        Map<String, StatisticsTableRecordEntity> recs = new HashMap<String, StatisticsTableRecordEntity>();
        records_write_lock.lock();
        try {
            recs.putAll(records);
            records.clear();
        } finally {
            records_write_lock.unlock();
        }
        Set<Map.Entry<String, StatisticsTableRecordEntity>> entrySet = recs.entrySet();
        Iterator<Map.Entry<String, StatisticsTableRecordEntity>> it = entrySet.iterator();
        while (it.hasNext()) {
            StatisticsTableRecordEntity entity = it.next().getValue();
            removeRecord(entity.getNameBase(), entity.getMibPathBase(), container);            
        }
    }

    public String getName(){
        return super.getNameBase();
    }

    public String getMIBPath(){
        return super.getMibPathBase();
    }
    
    public void removeRecordByDwordKey(long key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        removeRecord(recName, container);
    }

    public void removeRecordByDword64Key(long key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        removeRecord(recName, container);
    }

    public void removeRecordByIntKey(int key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        removeRecord(recName, container);
    }

    public void removeRecordByInt64Key(long key, GenericContainer container) {
        String recName = "i@" + String.valueOf(key);
        removeRecord(recName, container);
    }

    public void removeRecordByEnumKey(Object key, GenericContainer container) {
        removeRecord(getEnumRecName(key, container), container);
    }

    public void removeRecordByStringKey(String key, GenericContainer container) {
        String recName = "i@" + key;
        removeRecord(recName, container);
    }

    public void removeRecordByTableIndexKey(TableIndex key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByTableIndexKey", container.getName(), container.getType().toString());
    }

    /**
     * Does nothing for an unknown name. A cached record is removed by its stored name and path, so
     * the path matches the one built when the record was created.
     */
    protected void removeRecord(String recName, GenericContainer container){
        StatisticsTableRecordEntity rec = null;
        records_read_lock.lock();
        try {
            rec = records.get(recName);
        } finally {
            records_read_lock.unlock();
        }
        if(rec != null){
            String path = rec.getMibPathBase();
            String name = rec.getNameBase();
            removeRecord(name,path, container);
        }
    }

    /**
     * Releases the base entity first, then each cached record entity under the write lock, then
     * empties the map and sets it to null.
     */
    @Override
    protected void release(){
        super.release();
        records_write_lock.lock();
        try {
            if(records != null){
                Set<Map.Entry<String, StatisticsTableRecordEntity>> rec_entries = records.entrySet();
                for(Map.Entry<String, StatisticsTableRecordEntity> entry : rec_entries){
                    entry.getValue().release();
                }
                records.clear();
                records = null;
            }
        } finally {
            records_write_lock.unlock();
        }
    }

    @Override
    protected String getEntityTypeString(){
        return "Table";
    }

    @Override
    protected boolean isGroupExist(){
        return super.isGroupExist();
    }
}
