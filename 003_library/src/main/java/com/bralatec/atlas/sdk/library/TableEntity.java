/*
 * Mirrors one MIB table whose records are child groups named "i@" plus the record key, for example
 * "i@42" or "i@eth0" for a screened string key. The key name and key type are looked up once
 * through KeysFinder. The key list is built lazily from the MIB listing and kept sorted. Records
 * are cached by group name and read on demand, using field names learned from the first record
 * group listed. MIB change handlers (onAddRecord, onUpdateRecord, onRemoveRecord, onRemoveSelf)
 * update the caches first and then notify a copied set of listeners outside every lock. Each
 * shared field has its own read-write lock, and release() drops everything.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Type;
import com.bralatec.atlas.sdk.iface.mib.Value;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

/**
 * Builds on BaseEntity for the table path, the local MIB client, the connection entity cache, the
 * home path and makeAlarm, which this class uses to report every MIB or parse failure instead of
 * throwing.
 */
final class TableEntity extends BaseEntity {

    private static final String ENTITY_TYPE = "Table";
    /**
     * Prefix of every record group name. The key text follows it: an int key 42 becomes "i@42",
     * and string, QName and enum keys are unscreened when read back from the group name.
     */
    protected static final String recPrefix = "i@";
    protected static final String inxDiv = "@";
    protected static final String recPref = "i";
    protected static final String keyNameVar = "@knam";
    protected static final String keyTypeVar = "@ktyp";
    protected static final String keyTablePath = "@path";
    // тип элемента MIB, обозначающий группу
    private static final int ITEM_TYPE_GROUP = 1;
    /**
     * Registered listeners. Because this is a HashSet, adding the same listener twice registers it
     * once. Notifications always iterate a copy taken under events_read_lock, so listeners may add
     * or remove themselves during a callback.
     */
    private final Set<InternalTableEventsListener> events = new HashSet<>();
    private final ReentrantReadWriteLock events_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock events_read_lock = events_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock events_write_lock = events_rwlock.writeLock();
    /**
     * Name of the key field, found through KeysFinder. It stays null when the lookup fails, so
     * every later caller tries the lookup again.
     */
    private String keyName = null;
    private final ReentrantReadWriteLock keyname_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock keyname_read_lock = keyname_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock keyname_write_lock = keyname_rwlock.writeLock();
    /**
     * Volatile so getKeyType can return a resolved type without locking. Null covers three cases:
     * not yet looked up, lookup failed, or the type is not accepted as a key. In all three, the
     * next call looks it up again.
     */
    private volatile Type keyType = null;
    private final ReentrantReadWriteLock keytype_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock keytype_read_lock = keytype_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock keytype_write_lock = keytype_rwlock.writeLock();
    /**
     * Null means the list has not been loaded from the MIB. It is set back to null when the last
     * key is removed or the table is removed, so the next readKeys lists the MIB again. While it
     * is null, addKey does nothing.
     */
    private List<Key> keys = null;
    private final ReentrantReadWriteLock keys_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock keys_read_lock = keys_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock keys_write_lock = keys_rwlock.writeLock();
    // key - имя записи в таблице, значение - запись таблицы
    private Map<String, TableRecordEntity> records = new HashMap<>();
    private final ReentrantReadWriteLock records_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock records_read_lock = records_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock records_write_lock = records_rwlock.writeLock();
    /**
     * Field names shared by all records of this table. They are filled from the first record group
     * that is read, and only re-listed while the set is still empty.
     */
    private Set<String> field_names = null;
    private final ReentrantReadWriteLock field_names_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock field_names_read_lock = field_names_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock field_names_write_lock = field_names_rwlock.writeLock();
    /**
     * Handed to every TableRecordEntity this table creates. onUpdateRecord also uses it to test
     * imperative variables. release() sets it to null.
     */
    private ValueCache value_cache;

    /**
     * Calls readKeys at the end, so the key name, key type and key list are resolved during
     * construction. Any MIB failure there is reported through makeAlarm with the given container;
     * construction itself does not fail.
     */
    protected TableEntity(GenericContainer container, String name, String path, String parentPath, LocalClient lc, ConnectionEntityCache connection_entity_cache, ValueCache value_cache, String home_path) {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
        this.value_cache = value_cache;
        readKeys(container);
    }

    /**
     * Returns a sorted copy of the keys, loading them from the MIB on first use. The return is a
     * zero-length array when the key name or type is unknown, when the listing fails, or when the
     * table has no record groups. The copy means callers can never change the cached list.
     */
    public Value[] readKeys(GenericContainer container) {
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key[] result = null;
        keys_read_lock.lock();
        try {
            if (keys == null) {
                // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock. Asking for
                // the write lock while still holding the read lock would block forever, so the
                // read lock is released first. keys is then checked again, because another thread
                // may have loaded it in between.
                keys_read_lock.unlock();
                keys_write_lock.lock();
                try {
                    if (keys == null) {
                        LocalClient lc = super.getLocalClient();
                        List<Item> mibList = null;
                        String knam = getKeyName(container);
                        Type type = getKeyType(container);
                        // Both the key name and the key type are needed. If either is missing,
                        // keys stays null, so this call returns an empty array and the next call
                        // tries again.
                        if ((type != null) && (knam != null)) {
                            try {
                                // Lists the direct children of the table path. Each per-type
                                // builder below keeps only group items whose name starts with
                                // "i@", parses the key from the rest of the name, and sorts the
                                // result.
                                mibList = lc.getEntryList(super.getMibPathBase());
                                // A key type with no branch here leaves keys null, so the MIB is
                                // listed again on the next call.
                                if (type == Type.typeBoolean) {
                                    keys = getBoolValueArray(mibList);
                                } else if (type == Type.typeDword) {
                                    keys = getDwordValueArray(mibList, container);
                                } else if (type == Type.typeDword64) {
                                    keys = getDword64ValueArray(mibList, container);
                                } else if (type == Type.typeEnum) {
                                    keys = getEnumValueArray(mibList, container);
                                } else if (type == Type.typeInteger) {
                                    keys = getIntValueArray(mibList, container);
                                } else if (type == Type.typeInteger64) {
                                    keys = getInt64ValueArray(mibList, container);
                                } else if (type == Type.typeString) {
                                    keys = getStringValueArray(mibList, container);
                                } else if (type == Type.typeQName) {
                                    keys = getQNameValueArray(mibList, container);
                                }
                            } catch (MibException ex) {
                                super.makeAlarm(container,
                                        ex, "Error Table " + getMIBPath() + ". readKeys: Cannot read table keys; " + ex.getErrorDescription());
                            }
                        } else {
                            Logger.getLogger(TableEntity.class.getName()).log(Level.FINEST, "Error Table {0}. readKeys: Cannot read table params.",
                                    getMIBPath());
                        }
                    }
                } finally {
                    // Takes the read lock back before releasing the write lock. This downgrade
                    // keeps the lock count balanced with the unlock in the outer finally, and no
                    // writer can change keys between loading the list and copying it.
                    keys_read_lock.lock();
                    keys_write_lock.unlock();
                }
            }
            // Sizes the array from the list, so a null list gives an empty array rather than null.
            int size = (keys != null) ? keys.size() : 0;
            result = new Key[size];
            result = (keys != null) ? keys.toArray(result) : result;
        } finally {
            keys_read_lock.unlock();
        }
        return result;
    }

    /**
     * Public entry point that returns the implementation record typed as the interface.
     */
    public TableRecord readRecord(Value keyValue, GenericContainer container) {
        return readRecordImpl(keyValue, container);
    }

    /**
     * Picks the typed reader from the key's runtime type. Enum and String keys share the string
     * reader, using the value's string form. A type with no branch leaves result null and falls
     * through to the detached record built below.
     */
    protected TableRecordImpl readRecordImpl(Value keyValue, GenericContainer container) {
        Type type = keyValue.getType();
        TableRecordImpl result = null;
        ValueImpl k = (ValueImpl) keyValue;
        if (type == Type.typeBoolean) {
            result = readRecordImplByBoolKey(k.isBoolValue(), container);
        } else if (type == Type.typeDword) {
            result = readRecordImplByDwordKey(k.getDwordValue(), container);
        } else if (type == Type.typeDword64) {
            result = readRecordImplByDword64Key(k.getDword64Value(), container);
        } else if (type == Type.typeEnum) {
            result = readRecordImplByStringKey(k.getStringValue(), container);
        } else if (type == Type.typeInteger) {
            result = readRecordImplByIntKey(k.getIntValue(), container);
        } else if (type == Type.typeInteger64) {
            result = readRecordImplByInt64Key(k.getInt64Value(), container);
        } else if (type == Type.typeString) {
            result = readRecordImplByStringKey(k.getStringValue(), container);
        } else if (type == Type.typeQName) {
            result = readRecordImplByQNameKey(k.getStringValue(), container);
        }
        if (result == null) {
            // keyName may still be null if the constructor's lookup failed, so it is retried
            // before building the record.
            if(keyName == null) {
                keyName = getKeyName(container);
            }
            // The fallback record has an empty name and uses the table path as its own path. It
            // only carries the caller's key, and it is never put into the records map, so later
            // lookups do not find it.
            TableRecordEntity entity = new TableRecordEntity("", super.getMibPathBase(), super.getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), value_cache, super.getHomePath());
            entity.setKey(keyValue);
            result = new TableRecordImpl(entity, container);
        }
        return result;
    }

    public TableRecord readRecordByStringKey(String key, GenericContainer container) {
        return readRecordImplByStringKey(key, container);
    }

    /**
     * Screens the key text into a group name, takes the cached record or reads it from the MIB,
     * attaches a typed Key, and wraps the result. For example, key "eth0" gives group "i@" plus
     * the screened "eth0", and the Key's MIB path is the table path plus that group name.
     */
    private TableRecordImpl readRecordImplByStringKey(String key, GenericContainer container) {
        String groupName = recPrefix + Utils.screenKeyPath(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        // The Key's MIB path has no trailing slash. addKey matches keys on this path, so reading
        // the same key again replaces the earlier Key object instead of adding a second one.
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setStringValue(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        // Only a record that actually read a value adds its key. Probing a key that is not in the
        // MIB does not grow the key list.
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByQNameKey(QName key, GenericContainer container) {
        return readRecordImplByQNameKey(key.toString(), container);
    }

    /**
     * Receives the string form of a QName: "{namespace}local", or just the local part when there
     * is no namespace. That text is screened into the group name in the same way as a string key.
     */
    private TableRecordImpl readRecordImplByQNameKey(String key, GenericContainer container) {
        String groupName = recPrefix + Utils.screenKeyPath(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setQNameValue(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByBoolKey(boolean key, GenericContainer container) {
        return readRecordImplByBoolKey(key, container);
    }

    /**
     * Boolean keys are not screened, so the only groups this can reach are "i@true" and "i@false".
     */
    private TableRecordImpl readRecordImplByBoolKey(boolean key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setBoolValue(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByDwordKey(long key, GenericContainer container) {
        return readRecordImplByDwordKey(key, container);
    }

    /**
     * The unsigned 32-bit value is held in a long. The group name is its decimal text, for example
     * 7 gives "i@7".
     */
    private TableRecordImpl readRecordImplByDwordKey(long key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setDwordValue(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByDword64Key(long key, GenericContainer container) {
        return readRecordImplByDword64Key(key, container);
    }

    /**
     * Same as the Dword reader, except the key is stored with setDword64Value.
     */
    private TableRecordImpl readRecordImplByDword64Key(long key, GenericContainer container) {

        String groupName = recPrefix + String.valueOf(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setDword64Value(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByIntKey(int key, GenericContainer container) {
        return readRecordImplByIntKey(key, container);
    }

    /**
     * An int key gives the group "i@" plus its decimal text, for example -3 gives "i@-3".
     */
    private TableRecordImpl readRecordImplByIntKey(int key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setIntValue(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByInt64Key(long key, GenericContainer container) {
        return readRecordImplByInt64Key(key, container);
    }

    /**
     * Same as the Dword reader, except the key is stored with setInt64Value.
     */
    private TableRecordImpl readRecordImplByInt64Key(long key, GenericContainer container) {

        String groupName = recPrefix + String.valueOf(key);
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setInt64Value(key);
        record.setKey(value);

        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    public TableRecord readRecordByEnumKey(Object key, GenericContainer container) {
        return readRecordImplByEnumKey(key, container);
    }

    /**
     * Gets the constant's name by calling a public no-argument name() method by reflection, so any
     * enum works and so does any object with such a method. Unlike the other readers, it calls
     * readKeys before addKey. That way the key list is loaded, and addKey, which ignores a null
     * list, can insert the key.
     */
    private TableRecordImpl readRecordImplByEnumKey(Object key, GenericContainer container) {
        Class<?> cl = key.getClass();
        Class<?>[] params = new Class[0];
        String name = null;
        boolean ok = false;
        try {
            // getMethod finds public methods, including inherited ones. For a Java enum this
            // resolves to Enum.name(), which returns the declared constant name.
            Method method = cl.getMethod("name", params);
            Object[] args = new Object[0];
            name = (String) method.invoke(key, args);
            ok = true;
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        }
        // Every reflection failure lands here with ok false. An alarm is raised, but the method
        // goes on with name still null.
        if (!ok) {
            super.makeAlarm(container, null,
                    "Error Table " + getMIBPath() + ". readRecordByEnumKey: Value is not enum value");
        }
        // The constant name goes into the group name as is. parseEnumRecGroup unscreens the text
        // when keys are read back from the MIB.
        String groupName = recPrefix + name;
        TableRecordEntity record = readRecord(groupName, container);
        if(keyName == null) {
            keyName = getKeyName(container);
        }
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setContainer(container);
        value.setEnumValue(name);
        record.setKey(value);
        readKeys(container);
        TableRecordImpl result = new TableRecordImpl(record, container);
        if (result.hasValue()) {
            addKey(value);
        }
        return result;
    }

    /**
     * Lists the record group once to learn the field names shared by all records in this table,
     * and caches them until the set is non-empty. Nested groups are returned to the caller rather
     * than cached; its callers ignore that return value. An empty listing leaves
     * field_names empty, so the next record read lists the MIB again.
     */
    private Set<String> getFieldNames(GenericContainer container, String recPath) {
        // Collects the names of nested groups. Non-group items become field names.
        Set<String> ltables = new HashSet<>();
        // The write lock covers both the emptiness check and the fill. Two first reads running at
        // the same time therefore list the MIB once, and the second one finds the set already
        // filled.
        field_names_write_lock.lock();
        try {
            if ((field_names == null) || field_names.isEmpty()) {
                if (field_names == null) {
                    field_names = new HashSet<>();
                }
                LocalClient lc = super.getLocalClient();
                List<Item> mibList = null;

                try {
                    mibList = lc.getEntryList(recPath);
                    for (Item item : mibList) {
                        if (item.getType() != ITEM_TYPE_GROUP) {
                            field_names.add(item.getName());
                        } else {
                            ltables.add(item.getName());
                        }
                    }
                } catch (MibException ex) {
                    super.makeAlarm(container,
                            ex, "Error Table " + getMIBPath() + ". readRecord error:" + ex.getErrorDescription());
                }
            }
        } finally {
            field_names_write_lock.unlock();
        }
        return ltables;
    }

    // когда из метода ONUpdate пришла запись, но она не прочитана в кэше
    private TableRecordEntity forceReadRecord(String recGroupName) {
        // The record path ends with "/" so that field paths can be appended straight to it.
        String recPath = super.getMibPathBase() + recGroupName + "/";
        // There is no container in a change notification, so a failed listing is reported through
        // makeAlarm with null.
        getFieldNames(null, recPath);
        Set<String> f_names;
        // Copies the field names under the read lock. readFields then iterates its own set even if
        // another thread adds names meanwhile.
        field_names_read_lock.lock();
        try {
            if (field_names != null) {
                f_names = new HashSet<>(field_names);
            } else {
                f_names = new HashSet<>();
            }
        } finally {
            field_names_read_lock.unlock();
        }
        // Strips the "i@" prefix, so "i@42" gives the record name "42".
        String rec_name = recGroupName.substring(recPrefix.length());
        TableRecordEntity rec = new TableRecordEntity(rec_name, recPath, super.getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), value_cache, super.getHomePath());
        rec.readFields(f_names, null, true);
        // Replaces any cached entity for the same group. Later lookups see the freshly read one.
        addRecord(recGroupName, rec);
        return rec;
    }

    /**
     * Same steps as forceReadRecord, but failures are reported to the caller's container.
     * readRecord uses it on a cache miss, and onUpdateRecord uses it to build the updated copy.
     */
    private TableRecordEntity readRecordAsNew(String recGroupName, GenericContainer container) {
        String recPath = super.getMibPathBase() + recGroupName + "/";
        getFieldNames(container, recPath);
        Set<String> f_names;
        field_names_read_lock.lock();
        try {
            if (field_names != null) {
                f_names = new HashSet<>(field_names);
            } else {
                f_names = new HashSet<>();
            }
        } finally {
            field_names_read_lock.unlock();
        }

        String rec_name = recGroupName.substring(recPrefix.length());
        TableRecordEntity rec = new TableRecordEntity(rec_name, recPath, super.getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), value_cache, super.getHomePath());
        rec.readFields(f_names, container, true);
        addRecord(recGroupName, rec);
        return rec;
    }

    /**
     * Serves from the records map when the group is cached. Otherwise it reads the group from the
     * MIB, and the new entity is cached.
     */
    private TableRecordEntity readRecord(String recGroupName, GenericContainer container) {
        TableRecordEntity rec = getRecord(recGroupName);
        if (rec != null) {
            return rec;
        }
        return readRecordAsNew(recGroupName, container);
    }

    /**
     * Under the records write lock. The same name replaces the previous entity.
     */
    private void addRecord(String name, TableRecordEntity record) {
        records_write_lock.lock();
        try {
            records.put(name, record);
        } finally {
            records_write_lock.unlock();
        }
    }

    /**
     * Returns null for a group that has not been read or has been removed.
     */
    private TableRecordEntity getRecord(String name) {
        records_read_lock.lock();
        try {
            return records.get(name);
        } finally {
            records_read_lock.unlock();
        }
    }

    /**
     * Listeners receive onAddRecord, onUpdateRecord, onRemoveRecord and onRemove from the change
     * handlers below.
     */
    public void addEventsListener(InternalTableEventsListener listener) {
        events_write_lock.lock();
        try {
            events.add(listener);
        } finally {
            events_write_lock.unlock();
        }
    }

    public void removeEventsListener(InternalTableEventsListener listener) {
        events_write_lock.lock();
        try {
            events.remove(listener);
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
     * Runs when the table itself disappears. It marks the table as not existing, then empties the
     * record map and calls onRemove on each record outside the lock. Next it sends every listener
     * onRemoveRecord for each known key, then onRemove. Finally it drops the key list, so a later
     * readKeys lists the MIB again.
     */
    protected void onRemoveSelf(ImperativeChecker ic) {
        isExist(false);
        // Records are moved to a local map so their onRemove callbacks run without holding
        // records_write_lock.
        Map<String, TableRecordEntity> recs = new HashMap<>();

        records_write_lock.lock();
        try {
            recs.putAll(records);
            records.clear();
        } finally {
            records_write_lock.unlock();
        }

        for (TableRecordEntity record : recs.values()) {
            record.onRemove(ic);
        }
        List<Key> listenerKeys = new ArrayList<>();
        // Keys are copied before the listeners run, so each one still receives the keys even
        // though the list is cleared only at the end.
        keys_write_lock.lock();
        try {
            if (keys != null) {
                listenerKeys.addAll(keys);
            }
        } finally {
            keys_write_lock.unlock();
        }

        Set<InternalTableEventsListener> listeners = new HashSet<>();
        events_read_lock.lock();
        try {
            listeners.addAll(events);
        } finally {
            events_read_lock.unlock();
        }

        for (Key value : listenerKeys) {
            // The try wraps the listener loop for one key. A throwing listener skips the remaining
            // listeners for that key only, and the next key is still sent.
            try {
                for (InternalTableEventsListener listener : listeners) {
                    listener.onRemoveRecord(value);
                }
            } catch (Throwable ex) {
                Logger.getLogger(TableEntity.class.getName()).log(Level.SEVERE,
                        String.format("On handle path = %s Table.onRemoveRecord notification "
                        + "throwed exception. Stack %s", this.getMIBPath(), Utils.getExMsg(ex)));
            }
        }
        // This loop has no catch. An exception from a listener's onRemove leaves this method
        // before the keys are cleared.
        for (InternalTableEventsListener listener : listeners) {
            listener.onRemove();
        }
        keys_write_lock.lock();
        try {
            if (keys != null) {
                keys.clear();
                keys = null;
            }
        } finally {
            keys_write_lock.unlock();
        }



    }

    /**
     * No work on creation. Keys are already loaded by the constructor.
     */
    protected void onCreate() {
        ;
    }
    
    /**
     * Filled on the first call of either accessor below and never refreshed. Once
     * imperative_checked is true, the record_path argument of later calls no longer changes the
     * answer.
     */
    private final Set<String> imperative_vars = new HashSet<>();
    private final Set<String> imperative_groups = new HashSet<>();    
    private boolean imperative_checked = false;

    /**
     * Both accessors load both sets, so either one may be called first. Each returns the shared
     * set itself, not a copy.
     */
    private Set<String> getImperativeVars(ImperativeChecker checker, String record_path) {
        if(!imperative_checked) {
            imperative_vars.addAll(checker.getImperativeVars(record_path));
            imperative_groups.addAll(checker.getImperativeGroups(record_path));
            imperative_checked = true;
        }        
        return imperative_vars;
    }

    private Set<String> getImperativeGroups(ImperativeChecker checker, String record_path) {
        if(!imperative_checked) {
            imperative_vars.addAll(checker.getImperativeVars(record_path));
            imperative_groups.addAll(checker.getImperativeGroups(record_path));
            imperative_checked = true;
        }         
        return imperative_groups;
    }
            
    /**
     * True when the checker reported any imperative variable or group for the first record path
     * asked about.
     */
    protected boolean hasImperative(ImperativeChecker checker, String record_path) {
        return !getImperativeVars(checker, record_path).isEmpty() || !getImperativeGroups(checker, record_path).isEmpty();
    }
    
    // возвращает true, если у записи нет императивов или есть императивные переменные
    protected boolean onAddRecordWithImperativeCheck(String recGroupName, ImperativeChecker checker) {
        // Path of the record group with a trailing slash, which is the form the checker is queried
        // with.
        String record_path = getMIBPath() + recGroupName + "/";
        if(getImperativeVars(checker, record_path).isEmpty() && getImperativeGroups(checker, record_path).isEmpty()) {
            onAddRecord(recGroupName);
            return true;
        }
        // With imperative variables present, the result is true but the record is neither read nor
        // announced here. With only imperative groups, the result is false.
        if(!getImperativeVars(checker, record_path).isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads the new group from the MIB and caches it, builds its Key from the group name text
     * using the table's key type, adds the key to the list, and tells every listener. For example,
     * group "i@15" in a Dword-keyed table gives key_str "15" and a Key with Dword value 15.
     */
    protected void onAddRecord(String recGroupName) {
        TableRecordEntity record = forceReadRecord(recGroupName);
        record.isExist(true);
        String key_str = recGroupName.substring(recPrefix.length());
        // Notifications come with no container, so lookup failures here raise alarms with null.
        if(keyName == null) {
            keyName = getKeyName(null);
        }
        Key value = new Key(keyName, getMIBPath() + recGroupName);
        Type key_type = getKeyType(null);
        // Switching on a null enum would throw NullPointerException, so the switch runs only for a
        // resolved type.
        if(key_type != null) {
            switch (key_type) {
                case typeBoolean:
                    value.setBoolValue(Boolean.valueOf(key_str));
                    break;
                case typeString:
                    value.setStringValue(Utils.unscreenPath(key_str));
                    break;
                case typeQName:
                    value.setQNameValue(Utils.unscreenPath(key_str));
                    break;
                case typeDword:
                    // A non-numeric group name makes Long.valueOf throw NumberFormatException, and
                    // nothing in this method catches it.
                    value.setDwordValue(Long.valueOf(key_str));
                    break;
                case typeDword64:
                    value.setDword64Value(Long.valueOf(key_str));
                    break;
                case typeInteger64:
                    value.setInt64Value(Long.valueOf(key_str));
                    break;
                case typeEnum:
                    value.setEnumValue(Utils.unscreenPath(key_str));
                    break;
                case typeInteger:
                    value.setIntValue(Integer.valueOf(key_str));
                    break;
                case typeWideString:
                    value.setWideStringValue(Utils.unscreenPath(key_str));
                    break;
            }
            
        } else {
            // With no key type, getKey returns a Key that has only the key name and MIB path, with
            // no typed value.
            value = getKey(recGroupName, null);
        }
        record.setKey(value);
        // Has no effect while keys is null. The next readKeys finds this group in the MIB listing
        // anyway.
        addKey(value);
        Set<InternalTableEventsListener> listeners = new HashSet<>();
        events_read_lock.lock();
        try {
            listeners.addAll(events);
        } finally {
            events_read_lock.unlock();
        }
        // One try around the whole loop. The first listener that throws stops the rest from being
        // told about this record.
        try {
            for (InternalTableEventsListener listener : listeners) {
                listener.onAddRecord(record);
            }
        } catch (Throwable ex) {
            Logger.getLogger(TableEntity.class.getName()).log(Level.SEVERE,
                    String.format("On handle path = %s Table.onAddRecord notification "
                    + "throwed exception. Stack %s", this.getMIBPath(), Utils.getExMsg(ex)));
        }
    }

    /**
     * Replaces any key with the same MIB path, then re-sorts, so the list stays sorted and holds
     * at most one entry per record group. A null list is left null, so readKeys still scans the
     * MIB, which finds this key too.
     */
    private void addKey(Key key) {
        // The list is assumed sorted here, and Collections.sort uses Key's natural ordering to
        // restore that after the insert.
        keys_write_lock.lock();
        try {
            if (keys != null) {
                Key toRemove = null;
                for (Key curKey : keys) {
                    if (curKey.getMibPath().equals(key.getMibPath())) {
                        toRemove = curKey;
                        break;
                    }
                }
                if (toRemove != null) {
                    keys.remove(toRemove);
                }
            } else {
                return;
            }
            keys.add(key);
            Collections.sort(keys);
        } finally {
            keys_write_lock.unlock();
        }
    }

    /**
     * Returns the first cached key for which Key.equals(String) is true, or null when the keys are
     * not loaded or none matches.
     */
    private Key getKeyForString(String key) {
        keys_read_lock.lock();
        try {
            if (keys == null) {
                return null;
            }
            for (Key curK : keys) {
                if (curK.equals(key)) {
                    return curK;
                }
            }
        } finally {
            keys_read_lock.unlock();
        }
        return null;
    }

    /**
     * Checks a copy of the cached records, so TableRecordEntity.isImperativeOk runs without
     * holding records_read_lock. It stops at the first record that fails.
     */
    protected boolean isImperativeOk(ImperativeChecker ic) {
        Set<TableRecordEntity> rs = new HashSet<>();
        records_read_lock.lock();
        try {
            rs.addAll(records.values());
        } finally {
            records_read_lock.unlock();
        }
        for (TableRecordEntity rec : rs) {
            if (!rec.isImperativeOk(ic)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A removal is announced only when the group is cached and every cached record of the table
     * passes its imperative check, not just this one. Otherwise the record is dropped from the
     * caches without telling listeners.
     */
    protected void onRemoveRecordWithImperativeCheck(String recGroupName, ImperativeChecker ic) {
        if (getRecord(recGroupName) != null) {
            if (isImperativeOk(ic)) {
                onRemoveRecord(recGroupName, ic);
                return;
            }
        }
        onRemoveRecordWithoutNotification(recGroupName, ic);
    }

    /**
     * Marks the cached record as gone from the MIB, lets it release its fields, and removes it
     * from the map; removing an absent name does nothing. It then parses a Key from the group name
     * and removes the cached key with the same MIB path. The returned Key is the freshly parsed
     * one, not the instance that was in the list.
     */
    private Key onRemoveRecordWithoutNotification(String recGroupName, ImperativeChecker ic) {
        records_write_lock.lock();
        try {
            TableRecordEntity r = records.get(recGroupName);
            if (r != null) {
                r.setRecordExistInMib(false);
                r.onRemove(ic);
            }
            records.remove(recGroupName);
        } finally {
            records_write_lock.unlock();
        }
        // Runs outside the locks. With no container, any alarms from key lookup or parsing go to
        // makeAlarm with null.
        Key key = getKey(recGroupName, null);
        keys_read_lock.lock();
        try {
            if (keys != null) {
                // Same read-to-write lock upgrade and downgrade as in readKeys. keys is checked
                // again after getting the write lock.
                keys_read_lock.unlock();
                keys_write_lock.lock();
                try {
                    if (keys != null) {
                        Key toRemove = null;
                        for (Key curKey : keys) {
                            if (curKey.getMibPath().equals(key.getMibPath())) {
                                toRemove = curKey;
                                break;
                            }
                        }
                        if (toRemove != null) {
                            keys.remove(toRemove);
                        }
                        // An empty list becomes null, so the next readKeys lists the MIB again
                        // instead of trusting an empty cache.
                        if (keys.isEmpty()) {
                            keys = null;
                        }
                    }
                } finally {
                    keys_read_lock.lock();
                    keys_write_lock.unlock();
                }
            }
        } finally {
            keys_read_lock.unlock();
        }
        return key;
    }

    /**
     * Removes the record, then tells every listener with the parsed Key. As in onAddRecord, the
     * first listener that throws stops the rest.
     */
    protected void onRemoveRecord(String recGroupName, ImperativeChecker ic) {
        Key key = onRemoveRecordWithoutNotification(recGroupName, ic);
        Set<InternalTableEventsListener> listeners = new HashSet<>();
        events_read_lock.lock();
        try {
            listeners.addAll(events);
        } finally {
            events_read_lock.unlock();
        }
        try {
            for (InternalTableEventsListener listener : listeners) {
                listener.onRemoveRecord(key);
            }
        } catch (Throwable ex) {
            Logger.getLogger(TableEntity.class.getName()).log(Level.SEVERE,
                    String.format("On handle path = %s Table.onRemoveRecord notification "
                    + "throwed exception. Stack %s", this.getMIBPath(), Utils.getExMsg(ex)));
        }

    }

    /**
     * Rebuilds a typed Key from a record group name, for example "i@true" gives a Boolean key.
     * With no key type, or a type with no branch here, it returns a Key that holds only the name
     * and path.
     */
    private Key getKey(String recGroupName, GenericContainer container) {
        Type type = getKeyType(container);
        Key value = null;
        if (type == Type.typeBoolean) {
            value = parseBooleanRecGroup(recGroupName);
        } else if (type == Type.typeDword) {
            value = parseDwordRecGroup(recGroupName, container);
        } else if (type == Type.typeDword64) {
            value = parseDword64RecGroup(recGroupName, container);
        } else if (type == Type.typeEnum) {
            value = parseEnumRecGroup(recGroupName);
        } else if (type == Type.typeInteger) {
            value = parseIntRecGroup(recGroupName, container);
        } else if (type == Type.typeInteger64) {
            value = parseInt64RecGroup(recGroupName, container);
        } else if (type == Type.typeString) {
            value = parseStringValueRecGroup(recGroupName, container);
        } else if (type == Type.typeQName) {
            value = parseQNameValueRecGroup(recGroupName, container);
        }
        if (value == null) {
            value = new Key(keyName, getMIBPath() + recGroupName);
        }
        return value;
    }
    
    // returns true if all imperatives are ok, then notify
    protected boolean onUpdateRecord(String recGroupName, Set<String> imperatives) {
        // With no imperatives, the update is announced at once.
        if(imperatives.isEmpty()) {
            onUpdateRecord(recGroupName);
            return true;
        }
        boolean all_imperatives_ok = true;
        // Entries ending with "/" are group paths. A group counts as present when the connection
        // cache holds an existing table entity for it, or when the group exists in the MIB. Any
        // other entry is a variable path that must have a value in the value cache. For example,
        // {"a/b/", "a/c"} needs group a/b/ to exist and a/c to hold a value. The first unmet entry
        // stops the check.
        for(String iv : imperatives) {
            // An empty entry would make charAt(-1) throw StringIndexOutOfBoundsException.
            if(iv.charAt(iv.length() - 1) == '/') {
                TableEntity entity = getConnectionEntityCache().getTableNO(iv);
                if(entity != null && entity.isExist()) {
                    continue;
                }
                if(Utils.isMibGroupExist(iv, getLocalClient())) {
                    continue;
                }                      
                
                all_imperatives_ok = false;
                break;
            } else {
                ValueImpl val = value_cache.getValue(iv, null, false);
                if(val.hasValue()) {
                    continue;
                } else {
                    all_imperatives_ok = false;
                    break;
                }
            }
        }        
        if(all_imperatives_ok) {
            onUpdateRecord(recGroupName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An update for a group that is not cached is handled as an add. For a cached group, it copies
     * the old values, re-reads the group into a new entity that replaces the map entry, carries
     * the old Key over, and passes both old and new records to every listener.
     */
    private void onUpdateRecord(String recGroupName) {
        TableRecordEntity oldRecord = null;
        records_read_lock.lock();
        try {
            oldRecord = records.get(recGroupName);
        } finally {
            records_read_lock.unlock();
        }
        if (oldRecord == null) {
            onAddRecord(recGroupName);
        } else {
            // The copy is taken before readRecordAsNew replaces the cached entity, so listeners
            // receive the record as it was before the update.
            oldRecord = oldRecord.cloneValues();
            TableRecordEntity newRecord = readRecordAsNew(recGroupName, null);
            newRecord.setKey(oldRecord.getKey());
            Set<InternalTableEventsListener> listeners = new HashSet<>();
            events_read_lock.lock();
            try {
                listeners.addAll(events);
            } finally {
                events_read_lock.unlock();
            }
            try {
                for (InternalTableEventsListener listener : listeners) {
                    listener.onUpdateRecord(oldRecord, newRecord);
                }
            } catch (Throwable ex) {
                Logger.getLogger(TableEntity.class.getName()).log(Level.SEVERE,
                        String.format("On handle path = %s Table.onUpdateRecord notification "
                        + "throwed exception. Stack %s", this.getMIBPath(), Utils.getExMsg(ex)));
            }
        }
    }

    /**
     * MIB group items whose name starts with "i@" are records. indexOf(...) == 0 is a prefix test.
     * Non-group items are fields of the table itself and are skipped.
     */
    private List<Key> getBoolValueArray(List<Item> mibList) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseBooleanRecGroup(groupName));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case. Any other text, such as
     * "i@yes", gives false.
     */
    private Key parseBooleanRecGroup(String groupName) {
        String name = groupName.substring(recPrefix.length());
        Key value = new Key(keyName, getMIBPath() + groupName);
        value.setBoolValue(Boolean.parseBoolean(name));
        return value;
    }

    private List<Key> getDwordValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseDwordRecGroup(groupName, container));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Parses the text after "i@" as a long. On a parse failure it raises an alarm and returns 0,
     * so "i@abc" yields a key of 0. Dword, Dword64 and Int64 keys all go through here.
     */
    private long parseLongRecGroup(String groupName, GenericContainer container) {
        String key = groupName.substring(recPrefix.length());

        long value = 0;
        try {
            value = Long.parseLong(key);
        } catch (NumberFormatException ex) {
            super.makeAlarm(container, null,
                    "Error Table " + getMIBPath() + ". Read Long rec group error. " + ex.getMessage());
        }
        return value;
    }

    private Key parseDwordRecGroup(String groupName, GenericContainer container) {
        long value = parseLongRecGroup(groupName, container);
        Key key = new Key(keyName, getMIBPath() + groupName);
        key.setDwordValue(value);
        return key;
    }

    private List<Key> getDword64ValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseDword64RecGroup(groupName, container));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    private Key parseDword64RecGroup(String groupName, GenericContainer container) {
        long value = parseLongRecGroup(groupName, container);
        Key key = new Key(keyName, getMIBPath() + groupName);
        key.setDword64Value(value);
        return key;
    }

    private List<Key> getIntValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseIntRecGroup(groupName, container));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * A value outside the int range, such as "i@3000000000", fails Integer.parseInt. That raises
     * an alarm, and the key gets 0.
     */
    private Key parseIntRecGroup(String groupName, GenericContainer container) {
        String name = groupName.substring(recPrefix.length());
        int value = 0;
        try {
            value = Integer.parseInt(name);
        } catch (NumberFormatException ex) {
            super.makeAlarm(container, null,
                    "Error Table " + getMIBPath() + ". Read Int rec group error. " + ex.getMessage());
        }
        Key key = new Key(keyName, getMIBPath() + groupName);
        key.setIntValue(value);
        return key;
    }

    private List<Key> getInt64ValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseInt64RecGroup(groupName, container));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    private Key parseInt64RecGroup(String groupName, GenericContainer container) {
        long value = parseLongRecGroup(groupName, container);
        Key key = new Key(keyName, getMIBPath() + groupName);
        key.setInt64Value(value);
        return key;
    }

    private List<Key> getEnumValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseEnumRecGroup(groupName));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Returns the group name with "i@" removed, still in screened form.
     */
    private String parseStringRecGroup(String groupName) {
        return groupName.substring(recPrefix.length());
    }

    /**
     * Unscreens the group text so the enum value matches the constant name that was screened into
     * the MIB path.
     */
    private Key parseEnumRecGroup(String groupName) {
        String value = parseStringRecGroup(groupName);
        Key key = new Key(keyName, getMIBPath() + groupName);
        key.setEnumValue(Utils.unscreenPath(value));
        return key;
    }

    private List<Key> getStringValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseStringValueRecGroup(groupName, container));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    private List<Key> getQNameValueArray(List<Item> mibList, GenericContainer container) {
        List<Key> result = new ArrayList<>();
        for (Item item : mibList) {
            if (item.getType() == ITEM_TYPE_GROUP) {
                String groupName = item.getName();
                if (groupName.indexOf(recPrefix) == 0) {
                    result.add(parseQNameValueRecGroup(groupName, container));
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * getMibPathBase is the same path that getMIBPath returns, so string and QName keys match
     * other keys by path in addKey.
     */
    private Key parseStringValueRecGroup(String groupName, GenericContainer container) {
        String value = parseStringRecGroup(groupName);
        Key key = new Key(keyName, getMibPathBase() + groupName);
        key.setStringValue(Utils.unscreenPath(value));
        return key;
    }

    private Key parseQNameValueRecGroup(String groupName, GenericContainer container) {
        String value = parseStringRecGroup(groupName);
        Key key = new Key(keyName, getMibPathBase() + groupName);
        key.setQNameValue(Utils.unscreenPath(value));
        return key;
    }

    /**
     * Resolves the key name once, with the same read-to-write lock upgrade as readKeys. On a
     * MibException it raises an alarm and returns null, and the next call creates a new KeysFinder
     * and tries again.
     */
    private String getKeyName(GenericContainer container) {
        String res = null;
        keyname_read_lock.lock();
        try {
            if (keyName == null) {
                keyname_read_lock.unlock();
                keyname_write_lock.lock();
                try {
                    if (keyName == null) {
                        KeysFinder finder = new KeysFinder(super.getLocalClient(), getHomePath());
                        try {
                            keyName = finder.getKeyName(this.getMIBPath());
                        } catch (MibException ex) {
                            super.makeAlarm(container,
                                    ex, "Error Table " + getMIBPath() + ". getKeyNameError; " + ex.getErrorDescription());
                        }
                    }
                } finally {
                    keyname_read_lock.lock();
                    keyname_write_lock.unlock();
                }
            }
            if (keyName != null) {
                res = keyName;
            }
        } finally {
            keyname_read_lock.unlock();
        }
        return res;
    }

    /**
     * Returns the cached key type without locking once it is known. Otherwise it asks KeysFinder
     * for the type name and maps it to the Type constant "type" plus that name, so "Dword" gives
     * Type.typeDword. An unknown name makes valueOf throw IllegalArgumentException, which raises
     * an alarm and leaves the type null.
     */
    private Type getKeyType(GenericContainer container) {
        Type res = keyType;
        if (res == null) {
            keytype_read_lock.lock();
            try {
                if (keyType == null) {
                    keytype_read_lock.unlock();
                    keytype_write_lock.lock();
                    try {
                        if (keyType == null) {
                            KeysFinder finder = new KeysFinder(super.getLocalClient(), getHomePath());
                            Type type = null;
                            try {
                                type = Type.valueOf("type" + finder.getKeyType(super.getMibPathBase()));
                            } catch (MibException ex) {
                                super.makeAlarm(container,
                                        ex, "Error Table " + getMIBPath() + ". getKeyTypeError; " + ex.getErrorDescription());
                            } catch (IllegalArgumentException ex) {
                                super.makeAlarm(container,
                                        null, "Error Table " + getMIBPath() + ". getKeyTypeError; " + ex.getMessage());
                            } catch (SecurityException ex) {
                                super.makeAlarm(container,
                                        null, "Error Table " + getMIBPath() + ". getKeyTypeError; " + ex.getMessage());
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                super.makeAlarm(container,
                                        null, "Error Table " + getMIBPath() + ". getKeyTypeError; " + ex.getMessage());
                            }
                            // These types are not accepted as table keys. Storing null makes every
                            // caller treat the table as having no usable key type, and each later
                            // call repeats the lookup.
                            if ((type == Type.typeDate) || (type == Type.typeDateTime) || (type == Type.typeTime)
                                    || (type == Type.typeDouble) || (type == Type.typeOctetString)
                                    || (type == Type.typeUnknown) || (type == Type.typePassword) || (type == Type.typeWideString)) {
                                type = null;
                            }
                            keyType = type;
                        }

                    } finally {
                        keytype_read_lock.lock();
                        keytype_write_lock.unlock();
                    }
                }
                res = keyType;
            } finally {
                keytype_read_lock.unlock();
            }
        }
        return res;
    }

    /**
     * Dispatches on the key's runtime type to the matching hasRecordBy method. Enum keys use their
     * string form. Any other type raises an internal error through the container's core alarms, or
     * logs it when there is no container, and returns false.
     */
    public boolean hasRecord(Value keyValue, GenericContainer container) {
        Type type = keyValue.getType();
        if (type == Type.typeBoolean) {
            return hasRecordByBoolKey(keyValue.getBool(), container);
        } else if (type == Type.typeDword) {
            return hasRecordByDwordKey(keyValue.getDword(), container);
        } else if (type == Type.typeDword64) {
            return hasRecordByDword64Key(keyValue.getDword64(), container);
        } else if (type == Type.typeEnum) {
            return hasRecordByStringKey(keyValue.getString(), container);
        } else if (type == Type.typeInteger) {
            return hasRecordByIntKey(keyValue.getInt(), container);
        } else if (type == Type.typeInteger64) {
            return hasRecordByInt64Key(keyValue.getInt64(), container);
        } else if (type == Type.typeString) {
            return hasRecordByStringKey(keyValue.getString(), container);
            
        } else if (type == Type.typeQName) {
            return hasRecordByQNameKey(keyValue.getQName(), container);
        } else {
            if(container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseInternalError("Invalid key type for table " + getMIBPath());
            } else {
                Logger.getLogger(TableEntity.class.getName()).log(Level.SEVERE,
                    "Error in {0} {1}", new Object[]{this.getClass().getName(), "Invalid key type for table " + getMIBPath()});
            }
            return false;
        }
    }
    
    /**
     * A cached record answers from its own exists-in-MIB flag. Otherwise the MIB is probed for the
     * group path, and the answer is not cached.
     */
    private boolean hasRecord(String name, GenericContainer container) {
        TableRecordEntity rec = null;
        records_read_lock.lock();
        try {
            rec = records.get(name);
        } finally {
            records_read_lock.unlock();
        }
        if (rec != null) {
            return rec.isRecordExistInMib();
        }
        String group_path = getMIBPath() + name + "/";
        return Utils.isMibGroupExist(group_path, getLocalClient());
    }
    
    /**
     * The string key is screened in the same way as in readRecordImplByStringKey, so both resolve
     * to the same group name.
     */
    public boolean hasRecordByStringKey(String key, GenericContainer container) {
        String groupName = recPrefix + Utils.screenKeyPath(key);
        return hasRecord(groupName, container);
    }

    /**
     * Uses QName.toString, the same text that readRecordByQNameKey screens into the group name.
     */
    public boolean hasRecordByQNameKey(QName key, GenericContainer container) {
        String groupName = recPrefix + Utils.screenKeyPath(key.toString());
        return hasRecord(groupName, container);
    }    
    
    /**
     * Gives "i@true" or "i@false".
     */
    public boolean hasRecordByBoolKey(boolean key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        return hasRecord(groupName, container);
    }

    public boolean hasRecordByDwordKey(long key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        return hasRecord(groupName, container);
    }

    public boolean hasRecordByDword64Key(long key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        return hasRecord(groupName, container);
    }

    public boolean hasRecordByIntKey(int key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        return hasRecord(groupName, container);
    }

    public boolean hasRecordByInt64Key(long key, GenericContainer container) {
        String groupName = recPrefix + String.valueOf(key);
        return hasRecord(groupName, container);
    }

    /**
     * Gets the constant name by reflection in the same way as readRecordImplByEnumKey. On failure
     * it raises an alarm and still goes on to the check.
     */
    public boolean hasRecordByEnumKey(Object key, GenericContainer container) {
        Class<?> cl = key.getClass();
        Class<?>[] params = new Class[0];
        String name = null;
        boolean ok = false;
        try {
            Method method = cl.getMethod("name", params);
            Object[] args = new Object[0];
            name = (String) method.invoke(key, args);
            ok = true;
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        }
        if (!ok) {
            super.makeAlarm(container,
                    null, "Error Table " + getMIBPath() + ". readRecordByEnumKey: Value is not enum value");
        }
        String groupName = recPrefix + name;

        return hasRecord(groupName, container);
    }

    /**
     * Releases the base entity first, then drops the listeners, releases and clears every key,
     * releases each cached record, and clears the map. records and value_cache end up null, so
     * methods that use them cannot run after this.
     */
    @Override
    protected void release() {
        super.release();
        events_write_lock.lock();
        try {
            if (events != null) {
                events.clear();
            }
        } finally {
            events_write_lock.unlock();
        }
        keys_write_lock.lock();
        try {
            // Each Key is released before the list is cleared and keys is set to null.
            if (keys != null) {
                for (Key key : keys) {
                    key.release();
                }
                keys.clear();
                keys = null;
            }
        } finally {
            keys_write_lock.unlock();
        }
        records_write_lock.lock();
        try {
            if (records != null) {
                Set<Map.Entry<String, TableRecordEntity>> entries = records.entrySet();
                for (Map.Entry<String, TableRecordEntity> entry : entries) {
                    entry.getValue().release();
                }
                records.clear();
                records = null;
            }
        } finally {
            records_write_lock.unlock();
        }


        value_cache = null;

    }

    @Override
    protected String getEntityTypeString() {
        // The label passed back to BaseEntity for this entity type.
        return ENTITY_TYPE;
    }
}
