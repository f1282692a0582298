/*
 * Holds the cached contents of one table record: its fields, nested tables and nested groups, each
 * in a name-keyed map guarded by its own read/write lock. Lookups fill these maps lazily from the
 * shared ValueCache and ConnectionEntityCache, and tables and groups are handed back through the
 * caller's container cache. readFields rebuilds the field map in bulk and cloneValues makes an
 * isolated copy. onRemove and release empty all three maps and pass the removal on to the children
 * they held.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import ru.bralatec.mibsdk.local.LocalClient;

class TableRecordEntity extends BaseEntity {
	private static final String TABLE_RECORD = "TableRecord";


	/**
	 * Fields keyed by the plain field name; filled lazily by getField, in bulk by readFields, or
	 * directly by putNewField.
	 */
	protected final Map<String, ValueImpl> values = new HashMap<String, ValueImpl>();
	private final ReentrantReadWriteLock values_rwlock = new ReentrantReadWriteLock();
	private final ReadLock values_read_lock = values_rwlock.readLock();
	private final WriteLock values_write_lock = values_rwlock.writeLock();

	/**
	 * Nested table entities keyed by name; they are obtained from the connection entity cache, not
	 * created here.
	 */
	protected final Map<String, TableEntity> tables = new HashMap<String, TableEntity>();
	private final ReentrantReadWriteLock tables_rwlock = new ReentrantReadWriteLock();
	private final ReadLock tables_read_lock = tables_rwlock.readLock();
	private final WriteLock tables_write_lock = tables_rwlock.writeLock();

	protected final Map<String, GroupEntity> groups = new HashMap<String, GroupEntity>();
	private final ReentrantReadWriteLock groups_rwlock = new ReentrantReadWriteLock();
	private final ReadLock groups_read_lock =  groups_rwlock.readLock();
	private final WriteLock groups_write_lock = groups_rwlock.writeLock();

	/**
	 * Set by setKey as a Key wrapper; volatile so a key set on one thread is seen by getKey on
	 * another without a lock.
	 */
	protected volatile ValueImpl key;
	protected ValueCache value_cache;
	
	/**
	 * Starts as the result of Utils.isMibGroupExist for this record's path and can be changed
	 * through setRecordExistInMib; isImperativeOk and TableRecordImpl.hasValue read it.
	 */
	protected boolean recordInMIB;

	protected TableRecordEntity(String name, 
                                String path,
                                String parentPath,
                                LocalClient lc,
                                ConnectionEntityCache connection_entity_cache,
                                ValueCache value_cache,
                                String home_path) {
		super(name, path, parentPath, lc, connection_entity_cache, home_path);
		this.value_cache = value_cache;
		recordInMIB = Utils.isMibGroupExist(path, lc);
	}
	
	/**
	 * Returns only an already cached field, or null, without consulting the value cache, so unlike
	 * getField it never adds an entry.
	 */
	ValueImpl getFieldWithoutCreating(String name, GenericContainer container){
		values_read_lock.lock();
		try{
			return values.get(name);
		}finally{
			values_read_lock.unlock();
		}
	}

	/**
	 * Adds the field, or replaces one, under the name the value reports for itself.
	 */
	void putNewField(ValueImpl value){
		values_write_lock.lock();
		try{
			values.put(value.getName(),value);
		}finally{
			values_write_lock.unlock();
		}
	}
	
	public Value getField(String name, GenericContainer container) {
		ValueImpl res = null;
		values_read_lock.lock();
		try{
			res = values.get(name);
			// A read lock cannot be upgraded to the write lock, so it is released first, and the
			// map is checked again because another thread may have added the field in that gap.
			if (res == null) {
				values_read_lock.unlock();
				values_write_lock.lock();
				try {
					res = values.get(name);
					if (res == null) {
						// get value from LocalClient Value Cache 
						String path = super.getMibPathBase() + Utils.screenKeyPath(name, true);
						res = value_cache.getValue(path, container, false);
						values.put(name, res);
					}
				} finally {
					// Taking the read lock before dropping the write lock downgrades it, so the
					// outer finally always has a read lock to release.
					values_read_lock.lock();
					values_write_lock.unlock();
				}
			}			
		}finally{
			values_read_lock.unlock();
		}
		return res;
	}

	/**
	 * The table entity is fetched once from the connection entity cache and kept in tables, while
	 * the container cache builds the returned object around it on every call; for a base of
	 * "root/r1/" and name "t" the path is "root/r1/t/".
	 */
	public Table getTable(String name, GenericContainer container) {
		// Полный путь к таблице
		final String path = super.getMibPathBase() + name + '/';
		TableEntity entity;
		tables_read_lock.lock();
		try{
			entity = tables.get(name);
			if (entity == null) {
				tables_read_lock.unlock();
				tables_write_lock.lock();
				try {
					entity = tables.get(name);
					if (entity == null) {
						entity = this.getConnectionEntityCache().getTable(container,name, path, super.getMibPathBase());
						tables.put(name, entity);
					}
				} finally {
					tables_read_lock.lock();
					tables_write_lock.unlock();
				}
			}
		}finally{
			tables_read_lock.unlock();
		}
		return container.getContainerEntityCache().getTable(name, path, super.getMibPathBase() ,entity);
	}

	// Input string must already be screened (see Utils.screen function)
	public Group getGroup(String name, GenericContainer container) {
		// Полный путь к группе
		final String path = super.getMibPathBase() + name + '/';
		// Same double-checked fill as getTable, but the connection cache is asked for the group
		// without the container argument.
		GroupEntity entity;
		groups_read_lock.lock();
		try{
			entity = groups.get(name);
			if (entity == null) {
				groups_read_lock.unlock();
				groups_write_lock.lock();
				try {
					entity = groups.get(name);
					if (entity == null) {
						entity = this.getConnectionEntityCache().getGroup(name, path, super.getMibPathBase());
						groups.put(name, entity);
					}
				} finally {
					groups_read_lock.lock();
					groups_write_lock.unlock();
				}
			}
		}finally{
			groups_read_lock.unlock();
		}
		return container.getContainerEntityCache().getGroup(name, path, super.getMibPathBase() ,entity);
	}

	/**
	 * Rebuilds the whole field map from the given names under one write lock, so readers never see
	 * a half-filled map.
	 */
	protected void readFields(Set<String> field_names, GenericContainer container,boolean reload) {
		
		values_write_lock.lock();
		try{
			values.clear();
			for (String name : field_names) {
				String path = super.getMibPathBase() + name;
				if(reload){
					ValueImpl nv = value_cache.getValueReload(path, container);
					// A reload that yields null leaves the name out of the map, so a later
					// getField for it falls back to its own lazy fetch.
					if (nv != null) values.put(name, nv);
				}else
					values.put(name, value_cache.getValue(path, container, false));
			}
		}finally{
			values_write_lock.unlock();
		}
	}

	/**
	 * Marks the entity as gone, then handles tables, groups and fields in that order: each map is
	 * copied under its lock, its entries are told of the removal with the lock released, and only
	 * then is the map cleared.
	 */
	protected void onRemove(ImperativeChecker ic) {
		isExist(false);

		Map<String, TableEntity> tbls = new HashMap<String, TableEntity>();

		tables_write_lock.lock();
		try{
			tbls.putAll(tables);
		}finally{
			tables_write_lock.unlock();
		}

		// The lock is not held during these calls, so other threads' lookups are not blocked while
		// children are processed.
		for (TableEntity table : tbls.values()) {
			table.onRemoveSelf(ic);
		}

		tables_write_lock.lock();
		try{
			tables.clear();
		}finally{
			tables_write_lock.unlock();
		}

		Map<String, GroupEntity> grps = new HashMap<String, GroupEntity>();

		groups_write_lock.lock();
		try{
			grps.putAll(groups);
		}finally{
			groups_write_lock.unlock();
		}

		for (GroupEntity group : grps.values()) {
			group.onRemoveSelf(ic);
		}

		groups_write_lock.lock();
		try{
			groups.clear();
		}finally{
			groups_write_lock.unlock();
		}

		Map<String, ValueImpl> vls = new HashMap<String, ValueImpl>();

		values_write_lock.lock();
		try{
			vls.putAll(values);
		}finally{
			values_write_lock.unlock();
		}

		for (ValueImpl value : vls.values()) {
			// Fields are dropped from the value cache by their MIB path, not by the name used as
			// the key here.
			value_cache.onRemoveValue(value.getMibPath());
		}

		values_write_lock.lock();
		try{
			values.clear();
		}finally{
			values_write_lock.unlock();
		}
	}

	/**
	 * Drops the value cache reference, empties each map under its lock, then releases the children
	 * taken out, with no lock held.
	 */
	@Override
	protected void release() {
		super.release();

		value_cache = null;

		Map<String, TableEntity> tbls = new HashMap<String, TableEntity>();

		tables_write_lock.lock();
		try{
			tbls.putAll(tables);
			tables.clear();
		}finally{
			tables_write_lock.unlock();
		}

		Map<String, GroupEntity> grps = new HashMap<String, GroupEntity>();

		groups_write_lock.lock();
		try{
			grps.putAll(groups);
			groups.clear();
		}finally{
			groups_write_lock.unlock();
		}

		Map<String, ValueImpl> vls = new HashMap<String, ValueImpl>();

		values_write_lock.lock();
		try{
			vls.putAll(values);
			values.clear();
		}finally{
			values_write_lock.unlock();
		}

		for (TableEntity table : tbls.values()) {
			table.release();
		}

		for (GroupEntity group : grps.values()) {
			group.release();
		}
		for (ValueImpl value : vls.values()) {
			value.release();
		}
	}

	@Override
	protected String getEntityTypeString() {
		return TABLE_RECORD;
	}

	protected void setRecordExistInMib(boolean isExist) {
		recordInMIB = isExist;
	}

	protected boolean isRecordExistInMib() {
		return recordInMIB;
	}

	/**
	 * Stores a new Key built from the given value rather than the value itself; getKey likewise
	 * returns a fresh Key around the stored one on each call.
	 */
	protected void setKey(Value key) {
		this.key = new Key(key);
	}

	protected Value getKey() {
		return new Key(key);
	}

	/**
	 * Builds an IsolatedTableRecordEntity with the same name, paths, client and caches; tables,
	 * groups and the key are shared by reference, while each field is rebuilt as a new ValueImpl
	 * from the original so the two field maps hold separate objects.
	 */
	protected TableRecordEntity cloneValues() {
		IsolatedTableRecordEntity result = new IsolatedTableRecordEntity(
				super.getNameBase(),super.getMibPathBase(),super.getParentPathBase(),super.getLocalClient(),super.getConnectionEntityCache(),value_cache,super.getHomePath());

		result.recordInMIB = recordInMIB;
		result.key = key;  

		tables_read_lock.lock();
		try{
			Set<Entry<String, TableEntity>> entries = tables.entrySet();
			Iterator<Entry<String, TableEntity>> it = entries.iterator();
			while (it.hasNext()) {
				Entry<String, TableEntity> entry = it.next();
				result.tables.put(entry.getKey(), entry.getValue());
			}
		}finally{
			tables_read_lock.unlock();
		}

		groups_read_lock.lock();
		try{
			Set<Entry<String, GroupEntity>> entries = groups.entrySet();
			Iterator<Entry<String, GroupEntity>> it = entries.iterator();
			while (it.hasNext()) {
				Entry<String, GroupEntity> entry = it.next();
				result.groups.put(entry.getKey(), entry.getValue());
			}
		}finally{
			groups_read_lock.unlock();
		}

		values_read_lock.lock();
		try{
			Set<Entry<String, ValueImpl>> entries = values.entrySet();
			Iterator<Entry<String, ValueImpl>> it = entries.iterator();
			while (it.hasNext()) {
				Entry<String, ValueImpl> entry = it.next();
				result.values.put(entry.getKey(), new ValueImpl(entry.getValue()));
			}
		}finally{
			values_read_lock.unlock();
		}
		return result;
	}

	/**
	 * A record absent from the MIB always passes; otherwise every nested table must pass, and then
	 * no field lacking a value may match an imperative variable for this record's path.
	 */
	protected boolean isImperativeOk(ImperativeChecker ic) {
		if (!isRecordExistInMib()){
			return true;
		}

		{
			Map<String, TableEntity> tbls = new HashMap<String, TableEntity>();
			
			tables_read_lock.lock();
			try{
				tbls.putAll(tables);
			}finally{
				tables_read_lock.unlock();
			}

			for (TableEntity table : tbls.values()) {
				if (!table.isImperativeOk(ic)) {
					return false;
				}
			}
		}

		// a value without a value must not match any imperative variable
		Map<String, ValueImpl> vls = new HashMap<String, ValueImpl>();

		values_read_lock.lock();
		try{
			vls.putAll(values);
		}finally{
			values_read_lock.unlock();
		}
		Set<String> vars = ic.getImperativeVars(super.getMibPathBase());
		for (ValueImpl value : vls.values()) {
			if (!value.hasValue()) {
				for (String var : vars) {
					// Example: with base "r/" and a valueless field "x", the check fails if any
					// variable from getImperativeVars matches "r/x" under Utils.isMatch.
					if (Utils.isMatch(super.getMibPathBase() + value.getName(), var)) {
						return false;
					} 
				}
			}
		}
		return true;
	}
}
