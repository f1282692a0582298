/*
 * Keeps one entity object per path for each kind of item a connection works with: groups,
 * variables, tables, switches and their statistics counterparts. An entity is created lazily on
 * the first request for a path, and the same instance is returned afterwards. Each map has its own
 * read/write lock. On a miss, a getter drops the read lock, takes the write lock, checks again,
 * creates and inserts, then downgrades back to the read lock before returning. The NO getters only
 * look up and never create. getSwitch also files switches by control path in a second map, and
 * clear releases every entity and empties all maps.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.local.LocalClient;

class ConnectionEntityCache
{
	/**
	 * Handed to every entity built here and to KeysFinder; getLocalClient returns it as is.
	 */
	private LocalClient lc;
	/**
	 * Passed only to variable, table and switch entities; group and statistics entities are built
	 * without it.
	 */
	private ValueCache value_cache;
	
	/**
	 * Passed to every entity constructor and to KeysFinder.
	 */
	private final String home_path;
	
	/**
	 * Keyed by full path; each map below follows the same pattern, and each lock guards only the
	 * map declared with it.
	 */
	private final Map<String, GroupEntity> groups = new HashMap<>();
	private final ReentrantReadWriteLock groups_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock groups_read_lock = groups_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock groups_write_lock = groups_rwlock.writeLock();
    
    private final Map<String, VariableEntity> variables = new HashMap<>();
    private final ReentrantReadWriteLock variables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock variables_read_lock = variables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock variables_write_lock = variables_rwlock.writeLock();
    
    private final Map<String, TableEntity> tables = new HashMap<>();
    private final ReentrantReadWriteLock tables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock tables_read_lock = tables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock tables_write_lock = tables_rwlock.writeLock();
    
    private final Map<String, SwitchEntity> switchesMap = new HashMap<>();
    private final ReentrantReadWriteLock switchesMap_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock switchesMap_read_lock = switchesMap_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock switchesMap_write_lock = switchesMap_rwlock.writeLock();
    
    private final Map<String, StatisticsVariableEntity> statVariables = new HashMap<>();
    private final ReentrantReadWriteLock statVariables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statVariables_read_lock = statVariables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock statVariables_write_lock = statVariables_rwlock.writeLock();
    
    private final Map<String, StatisticsTableEntity> statTables = new HashMap<>();
    private final ReentrantReadWriteLock statTables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statTables_read_lock = statTables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock statTables_write_lock = statTables_rwlock.writeLock();
    
    private final Map<String, StatisticsSwitchEntity> statSwitches = new HashMap<>();
    private final ReentrantReadWriteLock statSwitches_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statSwitches_read_lock = statSwitches_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock statSwitches_write_lock = statSwitches_rwlock.writeLock();
    
    /**
     * Second index of switches: control path to a map of switch path to SwitchEntity. Inner maps
     * are changed only while switches_write_lock is held, which lets getSwitches copy them under
     * the read lock. An entity enters here only through getSwitch, so each one is also in
     * switchesMap.
     */
    private final Map<String, HashMap<String, SwitchEntity>> switches = new HashMap<>();
    private final ReentrantReadWriteLock switches_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock switches_read_lock = switches_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock switches_write_lock = switches_rwlock.writeLock();
    
    /**
     * Stores its arguments; no map is filled until a getter is called.
     */
    protected ConnectionEntityCache( LocalClient lc, ValueCache value_cache, String home_path )
    {
    	this.lc = lc;
    	this.value_cache = value_cache;
    	this.home_path = home_path;
    }
    
    protected LocalClient getLocalClient()
	{
		return lc;
	}
	
	/**
	 * Returns the group cached for path, creating it on the first call. Only path is the key: name
	 * and parent_path are used only when the entity is built, so a later call with the same path
	 * but another name gets the first entity unchanged.
	 */
	protected GroupEntity getGroup( String name, String path, String parent_path )
	{
		GroupEntity res = null;
		groups_read_lock.lock();
        try
        {
        	res = groups.get( path );
        	if( res == null )
        	{
		        // The read lock must be released before the write lock is requested, because
		        // ReentrantReadWriteLock cannot upgrade a read lock and the thread would block
		        // forever waiting on itself.
		        groups_read_lock.unlock();
		        groups_write_lock.lock();
		        try
		        {
		        	// Checked again because another thread may have inserted the same path between
		        	// the unlock and the write lock; without this two entities could exist for one
		        	// path.
		        	res = groups.get( path );
		        	if( res == null )
		        	{
		        		res = new GroupEntity( name, path, parent_path, lc, this, home_path );
		        		groups.put( path, res );
		        	}
		        }
		        finally
		        {
		        	// Downgrade: the read lock is taken before the write lock is released, which
		        	// the lock allows, so the outer finally always has a read lock to release.
		        	groups_read_lock.lock();
		        	groups_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	groups_read_lock.unlock();
        }
        
		return res;
	}
	
	// no open
	protected GroupEntity getGroupNO( String path )
	{
		GroupEntity res = null;
		groups_read_lock.lock();
        try
        {
        	res = groups.get( path );
        }
        finally
        {
        	groups_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Same create-once scheme as getGroup; the entity also receives value_cache.
	 */
	protected VariableEntity getVariable( String name, String path, String parent_path )
	{
		VariableEntity res = null;
		variables_read_lock.lock();
        try
        {
        	res = variables.get( path );
        	if( res == null )
        	{
        		variables_read_lock.unlock();
		        variables_write_lock.lock();
		        try
		        {
		        	res = variables.get( path );
		        	if( res == null )
		        	{
		        		res = new VariableEntity( name, path, parent_path, lc, this, value_cache, home_path );
		        		variables.put( path, res );
		        	}
		        }
		        finally
		        {
		        	variables_read_lock.lock();
		        	variables_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	variables_read_lock.unlock();
        }
        
		return res;
	}
	
	// no open
	protected VariableEntity getVariableNO( String path )
	{
		VariableEntity res = null;
		variables_read_lock.lock();
        try
        {
        	res = variables.get( path );
        }
        finally
        {
        	variables_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Keyed by path as in getGroup; container is used only when the entity is first built.
	 */
	protected TableEntity getTable( GenericContainer container, String name, String path, String parent_path )
	{
		TableEntity res = null;
		tables_read_lock.lock();
        try
        {
        	res = tables.get( path );
        	if( res == null )
        	{
        		tables_read_lock.unlock();
		        tables_write_lock.lock();
		        try
		        {
		        	res = tables.get( path );
		        	if( res == null )
		        	{
		        		res = new TableEntity( container, name, path, parent_path, lc, this, value_cache, home_path );
		        		tables.put( path, res );
		        	}
		        }
		        finally
		        {
		        	tables_read_lock.lock();
		        	tables_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	tables_read_lock.unlock();
        }
        
		return res;
	}
	
	// no open
	protected TableEntity getTableNO( String path )
	{
		TableEntity res = null;
		tables_read_lock.lock();
        try
        {
        	res = tables.get( path );
        }
        finally
        {
        	tables_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Returns a copy of the switches registered for ctrlPath. On the first call for a path, an
	 * empty inner map is stored so that later getSwitch calls add to it. The caller always gets a
	 * new map, empty or not, and changing it does not affect the cache.
	 */
	protected Map<String, SwitchEntity> getSwitches( String ctrlPath )
	{
		HashMap<String, SwitchEntity> res = null;
		switches_read_lock.lock();
        try
        {
        	res = switches.get( ctrlPath );
        	if( res == null )
        	{
        		switches_read_lock.unlock();
		        switches_write_lock.lock();
		        try
		        {
		        	res = switches.get( ctrlPath );
		        	if( res == null )
		        	{
		        		res = new HashMap<String, SwitchEntity>();
		        		switches.put( ctrlPath, res );
		        	}
		        }
		        finally
		        {
		        	switches_read_lock.lock();
		        	switches_write_lock.unlock();
		        }
        	}
        	
        	// Copied while the read lock is still held, so no getSwitch can add to the inner map
        	// mid-copy.
        	res = new HashMap<String, SwitchEntity>( res );
        }
        finally
        {
        	switches_read_lock.unlock();
        }
        
		return res;
	}
	
	// no open; like getSwitches, a copy is returned, or null when nothing is registered
	protected Map<String, SwitchEntity> getSwitchesNO( String ctrlPath )
	{
		HashMap<String, SwitchEntity> res = null;
		switches_read_lock.lock();
        try
        {
        	res = switches.get( ctrlPath );
        	if( res != null )
        		res = new HashMap<String, SwitchEntity>( res );
        }
        finally
        {
        	switches_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Creates the switch once per path, as getGroup does, and at the same moment files it under
	 * its control path in switches. The switches write lock is taken while the switchesMap write
	 * lock is held, so other code taking both must use this order.
	 */
	protected SwitchEntity getSwitch( String name, String path, String parent_path, GenericContainer container )
	{
		SwitchEntity res = null;
		switchesMap_read_lock.lock();
        try
        {
        	res = switchesMap.get( path );
        	if( res == null )
        	{
        		switchesMap_read_lock.unlock();
		        switchesMap_write_lock.lock();
		        try
		        {
		        	res = switchesMap.get( path );
		        	if( res == null )
		        	{
		        		res = new SwitchEntity( name, path, parent_path, lc, this, value_cache, home_path );
		        		switchesMap.put( path, res );
		        		
		        		switches_write_lock.lock();
		        		try
		        		{
		        			// The new entity derives its control path from container; container
		        			// matters only when the entity is created.
		        			String ctrl_path = res.getCtrlPath( container );
		        			HashMap<String, SwitchEntity> sws = switches.get( ctrl_path );
		        			if( sws == null )
		        			{
		        				sws = new HashMap<String, SwitchEntity>();
		        				switches.put( ctrl_path, sws );
		        			}
		        			// Keyed by switch path, so a switch appears at most once under each
		        			// control path.
		        			sws.put( path, res );
		        		}
		        		finally
		        		{
		        			switches_write_lock.unlock();
		        		}
		        	}
		        }
		        finally
		        {
		        	switchesMap_read_lock.lock();
		        	switchesMap_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	switchesMap_read_lock.unlock();
        }
        
		return res;
	}
	
	// no open
	protected SwitchEntity getSwitchNO( String path )
	{
		SwitchEntity res = null;
		switchesMap_read_lock.lock();
        try
        {
        	res = switchesMap.get( path );
        }
        finally
        {
        	switchesMap_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Same create-once scheme; statistics variables get neither value_cache nor a container.
	 */
	protected StatisticsVariableEntity getStatisticsVariable( String name, String path, String parent_path )
	{
		StatisticsVariableEntity res = null;
		statVariables_read_lock.lock();
        try
        {
        	res = statVariables.get( path );
        	if( res == null )
        	{
        		statVariables_read_lock.unlock();
		        statVariables_write_lock.lock();
		        try
		        {
		        	res = statVariables.get( path );
		        	if( res == null )
		        	{
		        		res = new StatisticsVariableEntity( name, path, parent_path, lc, this, home_path );
		        		statVariables.put( path, res );
		        	}
		        }
		        finally
		        {
		        	statVariables_read_lock.lock();
		        	statVariables_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	statVariables_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Chooses the table class from what KeysFinder finds for path. One key name and zero context
	 * variables gives a plain StatisticsTableEntity. Two key names, or one key name with one
	 * context variable, gives StatisticsTableMKEntity, which is then loaded with the key names and
	 * types.
	 */
	private StatisticsTableEntity createEntity( String name, String path, String parent_path )
	{
		StatisticsTableEntity res = null;
		
		// Runs only from getStatisticsTable with statTables_write_lock held, so every reader of
		// statTables waits until the key lookup ends.
		KeysFinder finder = new KeysFinder( lc, home_path );
		finder.findKeys( path );
		
		if( ( finder.getKeyNames().size() <= 1 ) && ( finder.getContextVarsCount() <= 0 ) )
		{
			res = new StatisticsTableEntity( name, path, parent_path, lc, this, home_path );
		}
		else
		{
			res = new StatisticsTableMKEntity( name, path, parent_path, lc, this, home_path );
			( ( StatisticsTableMKEntity )res ).loadKeys( finder.getKeyNames(), finder.getKeyTypes() );
		}
		
		return res;
	}
	
	/**
	 * Like getGroup, but creation goes through createEntity, so the object returned may be a
	 * StatisticsTableMKEntity.
	 */
	protected StatisticsTableEntity getStatisticsTable( String name, String path, String parent_path )
	{
		StatisticsTableEntity res = null;
		statTables_read_lock.lock();
        try
        {
        	res = statTables.get( path );
        	if( res == null )
        	{
        		statTables_read_lock.unlock();
		        statTables_write_lock.lock();
		        try
		        {
		        	res = statTables.get( path );
		        	if( res == null )
		        	{
		        		res = createEntity( name, path, parent_path );
		        		statTables.put( path, res );
		        	}
		        }
		        finally
		        {
		        	statTables_read_lock.lock();
		        	statTables_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	statTables_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Same create-once scheme for statistics switches; unlike getSwitch, nothing is indexed by
	 * control path.
	 */
	protected StatisticsSwitchEntity getStatisticsSwitch( String name, String path, String parent_path )
	{
		StatisticsSwitchEntity res = null;
		statSwitches_read_lock.lock();
        try
        {
        	res = statSwitches.get( path );
        	if( res == null )
        	{
        		statSwitches_read_lock.unlock();
		        statSwitches_write_lock.lock();
		        try
		        {
		        	res = statSwitches.get( path );
		        	if( res == null )
		        	{
		        		res = new StatisticsSwitchEntity( name, path, parent_path, lc, this, home_path );
		        		statSwitches.put( path, res );
		        	}
		        }
		        finally
		        {
		        	statSwitches_read_lock.lock();
		        	statSwitches_write_lock.unlock();
		        }
        	}
        }
        finally
        {
        	statSwitches_read_lock.unlock();
        }
        
		return res;
	}
	
	/**
	 * Releases every cached entity and empties all maps. Each map is locked and emptied in turn,
	 * never two at once, so the whole call is not one atomic step.
	 */
	protected void clear()
	{
		groups_write_lock.lock();
		try
		{
			if( groups != null )
			{
				Set<Entry<String, GroupEntity>> group_entries = groups.entrySet();
				// Entities are released before the map is cleared, while the write lock still
				// keeps out readers that could hand them out again.
				for( Entry<String, GroupEntity> entry : group_entries )
					entry.getValue().release();
				
				groups.clear();
			}
		}
		finally
		{	
			groups_write_lock.unlock();
		}
		
		variables_write_lock.lock();
		try
		{
			if( variables != null )
			{
				Set<Entry<String, VariableEntity>> variable_entries = variables.entrySet();
				for( Entry<String, VariableEntity> entry : variable_entries )
					entry.getValue().release();
				
				variables.clear();
			}
		}
		finally
		{	
			variables_write_lock.unlock();
		}
		
		tables_write_lock.lock();
		try
		{
			if( tables != null )
			{
				Set<Entry<String, TableEntity>> table_entries = tables.entrySet();
				for( Entry<String, TableEntity> entry : table_entries )
					entry.getValue().release();
				
				tables.clear();
			}
		}
		finally
		{	
			tables_write_lock.unlock();
		}
		
		switchesMap_write_lock.lock();
		try
		{
			if( switchesMap != null )
			{
				Set<Entry<String, SwitchEntity>> switch_entries = switchesMap.entrySet();
				for( Entry<String, SwitchEntity> entry : switch_entries )
					entry.getValue().release();
				
				switchesMap.clear();
			}
		}
		finally
		{	
			switchesMap_write_lock.unlock();
		}
		
		statVariables_write_lock.lock();
		try
		{
			if( statVariables != null )
			{
				Set<Entry<String, StatisticsVariableEntity>> stat_var_entries = statVariables.entrySet();
				for( Entry<String, StatisticsVariableEntity> entry : stat_var_entries )
					entry.getValue().release();
				
				statVariables.clear();
			}
		}
		finally
		{	
			statVariables_write_lock.unlock();
		}
		
		statTables_write_lock.lock();
		try
		{
			if( statTables != null )
			{
				Set<Entry<String, StatisticsTableEntity>> stat_table_entries = statTables.entrySet();
				for( Entry<String, StatisticsTableEntity> entry : stat_table_entries )
					entry.getValue().release();
				
				statTables.clear();
			}
		}
		finally
		{	
			statTables_write_lock.unlock();
		}
		
		statSwitches_write_lock.lock();
		try
		{
			if( statSwitches != null )
			{
				Set<Entry<String, StatisticsSwitchEntity>> stat_switch_entries = statSwitches.entrySet();
				for( Entry<String, StatisticsSwitchEntity> entry : stat_switch_entries )
					entry.getValue().release();
				
				statSwitches.clear();
			}
		}
		finally
		{	
			statSwitches_write_lock.unlock();
		}
		
		// Switch entities were already released through switchesMap, since each inner entry is the
		// same object; this step only empties the inner maps and the index.
		switches_write_lock.lock();
		try
		{
			if( switches != null )
			{
				Set<Entry<String, HashMap<String,SwitchEntity>>> switch_maps_entries = switches.entrySet();
				for( Entry<String, HashMap<String,SwitchEntity>> entry : switch_maps_entries )
					entry.getValue().clear();
				
				switches.clear();
			}
		}
		finally
		{	
			switches_write_lock.unlock();
		}
	}
}
