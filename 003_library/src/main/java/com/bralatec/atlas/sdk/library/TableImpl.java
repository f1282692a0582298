package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.TableEventsListener;
import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.namespace.QName;

/**
 * Table wrapper that forwards reads to the table entity and fans record add, update and remove
 * callbacks out to listeners, each under its registration-time context class loader.
 */
class TableImpl extends ContainerEntity implements Table
{
    private TableEntity entity;

    /**
     * Listener to context class loader, guarded by eventsLock; duplicate registration keeps one
     * entry with the later loader.
     */
    private final Map<TableEventsListener, ClassLoader> events = new HashMap<>();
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
     * Single adapter registered with the entity while at least one listener exists, forwarding
     * record events and the table's own removal to the wrapper.
     */
    private class EventsListener implements InternalTableEventsListener
    {
        private TableImpl parent;

        protected EventsListener(TableImpl parent)
        {
            this.parent = parent;
        }

        @Override
        public void onAddRecord(TableRecordEntity record)
        {
            parent.onAddRecord(record);
        }

        @Override
        public void onUpdateRecord(TableRecordEntity oldRecord, TableRecordEntity newRecord)
        {
            parent.onUpdateRecord(oldRecord, newRecord);
        }

        @Override
        public void onRemoveRecord(Key keyValue)
        {
            parent.onRemoveRecord(keyValue);
        }

        protected void release()
        {
            parent = null;
        }
        
        @Override
        public void onRemove() {
            parent.onRemoveSelf();
        }        
    }

    protected TableImpl(TableEntity entity, GenericContainer container)
    {
        super(container);

        this.events_listener = new EventsListener(this);

        this.entity = entity;
        
        // Every record is read once at construction, so building a wrapper costs a read per key.
        Value[] keys = entity.readKeys(container); // read all records up front
        for (Value k : keys) {
             entity.readRecord(k, container);
        }        
    }

    /**
     * Copy shares the entity but starts with no listeners and its own adapter.
     */
    protected TableImpl(TableImpl table) {
        super(table);
        this.events_listener = new EventsListener(this);        
        this.entity = table.entity;
    }    

    /**
     * Reads table keys.
     * 
     * @fistCalled Container
     * @return Array of keys
     */
    @Override
    public Value[] readKeys()
    {
        Utils.checkEntity(entity);
        return entity.readKeys(super.getContainer());
    }

    /**
     * Reads values of particular record.
     * 
     * @fistCalled Container
     * @param keyValue key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecord(Value keyValue)
    {
        Utils.checkEntity(entity);
        return entity.readRecord(keyValue, super.getContainer());
    }

    protected TableRecordImpl getRecordImpl(Value keyValue)
    {
        Utils.checkEntity(entity);
        return entity.readRecordImpl(keyValue, super.getContainer());
    }

    /**
     * Reads values of particular record by string key.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByStringKey(String key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByStringKey(key, super.getContainer());
    }


    /**
     * Reads values of particular record by QName key.
     *
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByQNameKey(QName key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByQNameKey(key, super.getContainer());
    }

    /**
     * Reads values of particular record by bool key.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByBoolKey(boolean key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByBoolKey(key, super.getContainer());
    }

    /**
     * Reads values of particular record by dword key.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByDwordKey(long key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByDwordKey(key, super.getContainer());
    }

    /**
     * Reads values of particular record by big dword key.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByDword64Key(long key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByDword64Key(key, super.getContainer());
    }

    /**
     * Reads values of particular record by int key.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByIntKey(int key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByIntKey(key, super.getContainer());
    }

    /**
     * Reads values of particular record by big int key.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByInt64Key(long key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByInt64Key(key, super.getContainer());
    }

    /**
     * Reads values of particular record by enum key.
     *
     * @fistCalled Container
     * @param key key for record
     * @return Record for receiving
     */
    @Override
    public TableRecord readRecordByEnumKey(Object key)
    {
        Utils.checkEntity(entity);
        return entity.readRecordByEnumKey(key, super.getContainer());
    }    

    /**
     * Adds the specified events listener to receiving notifications.
     * 
     * @fistCalled Container
     * @param listener the events listener
     */
    @Override
    public void addEventsListener(TableEventsListener listener)
    {
        Utils.checkEntity(entity);
        if (!Utils.checkNotificationsSupportAndAlarm(getContainer()))
        {
            return;
        }

        eventsLock.lock();
        try
        {
            // Subscribe to the entity only when the first listener arrives.
            if (events.isEmpty())
                entity.addEventsListener(events_listener);

            events.put(listener, Thread.currentThread().getContextClassLoader());
        }
         finally
        {
            eventsLock.unlock();
        }
        getContainer().getCoreTraces().ComponentSubscribed(entity.getName(), entity.getMIBPath());
    }

    /**
     * Removes the specified events listener.
     * 
     * @fistCalled Container
     * @param listener the events listener
     */
    @Override
    public void removeEventsListener(TableEventsListener listener)
    {
        Utils.checkEntity(entity);
        if (!Utils.checkNotificationsSupportAndAlarm(getContainer()))
        {
            return;
        }

        eventsLock.lock();
        try
        {
            events.remove(listener);

            // Last listener removed, so the adapter is detached from the entity.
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
     * Calls when adding record to current table.
     *
     * @param record new added record
     */
    private void onAddRecord(TableRecordEntity record)
    {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        // Snapshot under the lock; listeners are invoked without holding it so they may change
        // subscriptions.
        Map<TableEventsListener, ClassLoader> listeners = new HashMap<>();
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
            if (!listeners.isEmpty() && DebugOptions.isPrintNotifyEnabled())
                getContainer().getCoreTraces().Debug(String.format("On handle path = %s: " +
                    "TableImpl.onAddRecord('%s') notification listener call.", getMIBPath(), record.getKey().toString()));

            Set<Entry<TableEventsListener, ClassLoader>> entry_set = listeners.entrySet();
            for (Entry<TableEventsListener, ClassLoader> entry : entry_set)
            {
                Thread.currentThread().setContextClassLoader(entry.getValue());
                // Each listener gets its own record wrapper rather than a shared one.
                entry.getKey().onAddRecord(this, new TableRecordImpl(record, super.getContainer()));
            }
        }
        catch (Throwable ex)
        {
            super.getContainer().getCoreAlarms().raiseOnHandleError(String.format("On handle path = %s: TableImpl.onAddRecord notification " +
                "throwed exception. %s", getMIBPath(), (ex.getMessage() != null) ? ex.getMessage() : ""), Utils.getExMsg(ex));
        }
        // The caller's context loader is restored.
        Thread.currentThread().setContextClassLoader(oldLoader);
    }

    /**
     * Calls when updating record of current table.
     *
     * @param oldRecord old record
     * @param newRecord new record
     */
    private void onUpdateRecord(TableRecordEntity oldRecord, TableRecordEntity newRecord)
    {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Map<TableEventsListener, ClassLoader> listeners = new HashMap<>();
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
            if (!listeners.isEmpty() && DebugOptions.isPrintNotifyEnabled())
                getContainer().getCoreTraces().Debug(String.format("On handle path = %s: " +
                    "TableImpl.onUpdateRecord('%s') notification listener call.", getMIBPath(), oldRecord.getKey().toString()));

            Set<Entry<TableEventsListener, ClassLoader>> entry_set = listeners.entrySet();
            for (Entry<TableEventsListener, ClassLoader> entry : entry_set)
            {
                Thread.currentThread().setContextClassLoader(entry.getValue());
                entry.getKey().onUpdateRecord(this, new TableRecordImpl(oldRecord, super.getContainer()),
                    new TableRecordImpl(newRecord, super.getContainer()));
            }
        }
        catch (Throwable ex)
        {
            super.getContainer().getCoreAlarms().raiseOnHandleError(String.format("On handle path = %s: TableImpl.onUpdateRecord notification " +
                "throwed exception. %s", getMIBPath(), (ex.getMessage() != null) ? ex.getMessage() : ""), Utils.getExMsg(ex));
        }
        Thread.currentThread().setContextClassLoader(oldLoader);
    }

    /**
     * Calls when removing record of current table.
     *
     * @param keyValue key of removed record
     */
    private void onRemoveRecord(Key keyValue)
    {
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        Map<TableEventsListener, ClassLoader> listeners = new HashMap<>();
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
            // Sub-paths under the removed record are dropped before listeners are told; the
            // trailing slash keeps a sibling key sharing the same prefix from matching.
            getContainer().getImperativeChecker().removeSubPaths(keyValue.getMibPath() + "/");
            if (!listeners.isEmpty() && DebugOptions.isPrintNotifyEnabled())
                getContainer().getCoreTraces().Debug(String.format("On handle path = %s: " +
                    "TableImpl.onRemoveRecord('%s') notification listener call.", getMIBPath(), keyValue.toString()));

            Set<Entry<TableEventsListener, ClassLoader>> entry_set = listeners.entrySet();
            for (Entry<TableEventsListener, ClassLoader> entry : entry_set)
            {
                Thread.currentThread().setContextClassLoader(entry.getValue());
                entry.getKey().onRemoveRecord(this, keyValue);
            }
        }
        catch (Throwable ex)
        {
            // Here a null exception message is formatted as the text null, unlike the other
            // handlers which use an empty string.
            super.getContainer().getCoreAlarms().raiseOnHandleError(String.format("On handle path = %s: TableImpl.onRemoveRecord notification " +
                "throwed exception. %s", getMIBPath(), ex.getMessage()), Utils.getExMsg(ex));
        }
        Thread.currentThread().setContextClassLoader(oldLoader);
    }

    /**
     * Returns name of this table without execution context.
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

    protected void release() {
        super.release();
        
        eventsLock.lock();
        try
        {
            if (events != null)
                events.clear();
            // Detached from the entity here, so the entity stops calling into this wrapper before
            // its references are cleared.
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

    /**
     * Called when the table itself is removed: drops all listeners and detaches from the entity
     * but keeps the entity reference, so reads still pass the entity check.
     */
    protected void onRemoveSelf() {
        eventsLock.lock();
        try
        {
            if (events != null)
                events.clear();
            entity.removeEventsListener(events_listener);
        }
         finally
        {
            eventsLock.unlock();
        }
    }    

    /**
     * Returns whether record with the specified key exists in current table.
     * 
     * @fistCalled Container
     * @param keyValue key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecord(Value keyValue) {
        Utils.checkEntity(entity);
        return entity.hasRecord(keyValue, super.getContainer());
    }

    /**
     * Returns whether record with the specified string key exists in current table.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByStringKey(String key) {
        Utils.checkEntity(entity);
        return entity.hasRecordByStringKey(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified QName key exists in current table.
     *
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByQNameKey(QName key)
    {
        Utils.checkEntity(entity);
        return entity.hasRecordByQNameKey(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified dword key exists in current table.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByDwordKey(long key) {
        Utils.checkEntity(entity);        
        return entity.hasRecordByDwordKey(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified big dword key exists in current table.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByDword64Key(long key) {
        Utils.checkEntity(entity);
        return entity.hasRecordByDword64Key(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified int key exists in current table.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByIntKey(int key) {
        Utils.checkEntity(entity);
        return entity.hasRecordByIntKey(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified big int key exists in current table.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByInt64Key(long key) {
        Utils.checkEntity(entity);
        return entity.hasRecordByInt64Key(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified bool key exists in current table.
     * 
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByBoolKey(boolean key) {
        Utils.checkEntity(entity);
        return entity.hasRecordByBoolKey(key, super.getContainer());
    }

    /**
     * Returns whether record with the specified enum key exists in current table.
     *
     * @fistCalled Container
     * @param key key for record
     * @return true if record with the specified key exists; false otherwise
     */
    @Override
    public boolean hasRecordByEnumKey(Object key)
    {
        Utils.checkEntity(entity);
        return entity.hasRecordByEnumKey(key, super.getContainer());
    }
}
