/*
 * Turns typed values written to statistics variables into per-aggregation statistics entities and
 * optional debug statistics. Each write method gets or creates the variable's entity set, builds
 * one entity per configured aggregation on the first write, and then feeds every value to each
 * entity and to any debug entity attached to it. Entities are also indexed by full path, so debug
 * settings keyed by an exact path or by a '*' wildcard pattern can be attached when a setting
 * arrives or when a matching entity is created later. Three read/write locks guard the entity
 * index, the setting map and the regex cache, while removePath and close tear state down.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import ru.bralatec.mibsdk.local.LocalClient;

/**
 * Acts as the statistics manager and also as the listener for debug statistics setting events,
 * which arrive through the on* callbacks.
 */
class StatisticsManagerImpl
	implements StatisticsManager, DebugStatisticsSettingsEventsListener{

	private String  			home_path;	
	private final LocalClient lc;	
	private StatisticsThread 	statistics_thread;
	private String		 		app_name;

	private StatisticsConfiguration 	statistics_configuration;
	private DebugStatisticsThread 		debug_statistics_thread;
	private DebugStatisticsSettingsImpl debug_statistics_settings;

	/**
	 * Maps the full entity path (home path without its trailing slash, plus group path, plus
	 * aggregation name) to the entity. Every access in this class holds
	 * statistics_entities_rwlock.
	 */
	private final Map<String, StatisticsEntity> statistics_entities;
	private final ReentrantReadWriteLock statistics_entities_rwlock;
	private final ReentrantReadWriteLock.ReadLock  statistics_entities_read_lock;
	private final ReentrantReadWriteLock.WriteLock statistics_entities_write_lock;

	/**
	 * Keys are the variable paths from settings; a key may be a literal path or a wildcard pattern
	 * containing '*'.
	 */
	private final Map<String, DebugStatisticsSetting> debug_statistics_entities;
	private final Map<String, HashSet<String>> pattern_paths;
	private final ReentrantReadWriteLock debug_statistics_entities_rwlock;
	private final ReentrantReadWriteLock.ReadLock  debug_statistics_entities_read_lock;
	private final ReentrantReadWriteLock.WriteLock debug_statistics_entities_write_lock;

	/**
	 * Cache of compiled regexes keyed by wildcard pattern; only patterns containing '*' are stored
	 * here.
	 */
	private final Map<String, Pattern> reg_exps;
	private final ReentrantReadWriteLock reg_exps_rwlock;
	private final ReentrantReadWriteLock.ReadLock  reg_exps_read_lock;
	private final ReentrantReadWriteLock.WriteLock reg_exps_write_lock;

	private final Map<String, String> ids;

	private GenericContainer atlas_container;

	/**
	 * Each '*' in a setting path becomes this repeated character class (whitespace, word
	 * characters and the listed punctuation, including '/'), so one '*' can span several path
	 * segments.
	 */
	static final String symbols_pattern = "[\\s\\w\\@\\_\\<\\>\\&\\!\\.\\[\\]\\(\\)\\-\\/]*";

	protected StatisticsManagerImpl(
					String home_path, 
					LocalClient lc,
					GenericContainer atlas_container,
					int statistics_interval,
					StatisticsConfiguration sc){

		// home_path_wo_slash is final and declared below the constructor, but it is still assigned
		// exactly once here.
		debug_statistics_thread = null;
		app_name 	= "" ; 

		statistics_entities		 = new HashMap<String, StatisticsEntity>();
		statistics_entities_rwlock     = new ReentrantReadWriteLock();
		statistics_entities_read_lock  = statistics_entities_rwlock.readLock();
		statistics_entities_write_lock = statistics_entities_rwlock.writeLock();

		debug_statistics_settings = null;
		debug_statistics_entities 			  = new HashMap<String, DebugStatisticsSetting>();
		pattern_paths						  = new HashMap<String, HashSet<String>>();
		debug_statistics_entities_rwlock	  = new ReentrantReadWriteLock();
		debug_statistics_entities_read_lock   = debug_statistics_entities_rwlock.readLock();
		debug_statistics_entities_write_lock  = debug_statistics_entities_rwlock.writeLock();

		reg_exps		  = new HashMap<String, Pattern>();
		reg_exps_rwlock	  = new ReentrantReadWriteLock();
		reg_exps_read_lock   = reg_exps_rwlock.readLock();
		reg_exps_write_lock  = reg_exps_rwlock.writeLock();

		ids = new ConcurrentHashMap<String, String>();

		this.home_path = home_path;
		this.lc = lc;
		// Assumes home_path ends with a separator and is non-empty: "/apps/foo/" becomes
		// "/apps/foo", so appending a relative path that starts with '/' gives a full path.
		home_path_wo_slash = home_path.substring(0, home_path.length() - 1);
		this.statistics_configuration = sc;
		app_name = Utils.getLastPathName(this.home_path);
		// The timer comes from the container argument, because the atlas_container field is not
		// yet assigned at this point.
		statistics_thread = new StatisticsThread( app_name, statistics_interval,
								atlas_container.fe.getTimer());	
		this.atlas_container = atlas_container;	

		// Debug statistics settings are only loaded for homes whose path lacks "@libs"; otherwise
		// debug_statistics_settings stays null and no setting callbacks arrive.
		if(this.home_path.indexOf("@libs") < 0 ){
			debug_statistics_settings = new DebugStatisticsSettingsImpl(atlas_container, app_name);
			// The listener is registered before init(), so settings reported while initialising
			// reach onNewSetting.
			debug_statistics_settings.setListener(this);
			debug_statistics_settings.init();
		}
	}

	private final String home_path_wo_slash;

	/**
	 * Returns one StatisticsParameters per configured aggregation; each write method builds one
	 * entity per element on the first write.
	 */
	private StatisticsParameters[] getProcessing(StatisticsVariableEntity var_entity) {
		return statistics_configuration.getAggregationTypes(var_entity); 
	}

	/**
	 * Creates the debug thread lazily on first use; it is synchronized so that concurrent first
	 * callers share one thread. onRemoveSetting may later close it and set the field to null,
	 * after which the next call creates a new one.
	 */
	private synchronized DebugStatisticsThread getDebugStatisticsThread() {
		if(debug_statistics_thread == null)
			debug_statistics_thread = new DebugStatisticsThread(app_name, atlas_container.fe);

		return debug_statistics_thread;
	}

	/**
	 * Double-checked creation: a cheap read-locked look first, then a write-locked recheck so that
	 * only one set is ever stored on the variable. The set is registered with the statistics
	 * thread only when the first read saw no set.
	 */
	private StatisticsEntitiesSet getStatisticsEntitiesSet(String path, StatisticsVariableEntity var_entity) {
		StatisticsEntitiesSet entities_set = null;
			
		var_entity.readLock();
		try {
			entities_set = var_entity.getStatisticsEntitiesSet();
		} finally {
			var_entity.readUnlock();
		}

		if (entities_set != null)
			return entities_set;

		var_entity.writeLock();	
		try {	
			entities_set = var_entity.getStatisticsEntitiesSet();
			if (entities_set == null) {
				entities_set = new StatisticsEntitiesSet();
				var_entity.setStatisticsEntitiesSet(entities_set);
			}
		} finally {
			var_entity.writeUnlock();
		}
		
		statistics_thread.addEntitiesSet(path, entities_set);

		return entities_set;
	}

	protected void close(){
		if (debug_statistics_settings != null)
			debug_statistics_settings.close();
		if (statistics_configuration != null)
			statistics_configuration.close();
		if (statistics_thread != null)
			statistics_thread.close();
		if (debug_statistics_thread != null)
			debug_statistics_thread.close();
	}

	/**
	 * Each write method follows the same scheme: under the set's read lock, if the set is empty
	 * the lock is upgraded (read released, write taken, size rechecked) and one entity per
	 * aggregation is created, seeded with this value, indexed and given a debug entity if a
	 * setting matches. Otherwise every existing entity is updated. Every entity in a set shares
	 * one concrete type, so a variable must always be written through the same typed method or the
	 * cast in the update loop fails.
	 */
	@Override
	public void writeValueDouble( double value, StatisticsVariableEntity var_entity ){

		String relative_path = var_entity.getRelativePath();
		StatisticsEntitiesSet entities_set = getStatisticsEntitiesSet(relative_path, var_entity);
		boolean empty = true;

		entities_set.readLock();
		try {
			// The read lock has to be dropped before taking the write lock, so the size must be
			// checked again once the write lock is held.
			if (entities_set.size() == 0) {
				entities_set.readUnlock();
				entities_set.writeLock();
				try {
					if (entities_set.size() == 0) {
						StatisticsParameters[] procs = getProcessing(var_entity);
						// Keeps everything up to and including the last '/'. For relative
						// "/net/rx", home "/apps/foo/" and an aggregation named "avg", the entity
						// path is "/apps/foo" + "/net/" + "avg" = "/apps/foo/net/avg".
						String entity_group_path = relative_path.substring(0, 
								relative_path.lastIndexOf("/") + 1);				
						for (StatisticsParameters proc: procs) {
							String entity_path = home_path_wo_slash 
										+ entity_group_path 
										+ proc.getName() ;

							StatisticsEntityDouble double_entity = new StatisticsEntityDouble(
												entity_path, 
												proc.getProcessing(),
												proc.getPreProcessing(),
												lc);
							// The creating write already applies this value, so empty stays true
							// and the update loop below is skipped, which keeps the value from
							// being processed twice.
							double_entity.setCurrentValue( value );
							double_entity.processValue();
							entities_set.add(double_entity);
							addStatisticsEntity(entity_path, double_entity);
							addDebugStatisticsEntity(double_entity);
							setDebugValueDouble(double_entity, value);
						}
					} else {
						// Another thread filled the set between the two locks, so this value still
						// has to be applied through the update loop.
						empty = false;
					}
				} finally {
					entities_set.readLock(); // to ensure balanced unlock after the finally clause
					entities_set.writeUnlock();
				}
			} else {
				empty = false;
			}

			if (!empty) { 
				// Iterated under the set's read lock, so the set cannot gain entities meanwhile;
				// each entity has its own lock for the value update.
				for (StatisticsEntity entity : entities_set) {
					StatisticsEntityDouble double_entity = (StatisticsEntityDouble) entity;
					double_entity.lock();
					double_entity.setCurrentValue( value );
					double_entity.processValue();
					double_entity.unlock();

					// The debug entity is updated after the entity's own lock is released and is
					// guarded by its own lock.
					setDebugValueDouble(double_entity, value);
				}
			}
		} finally {
			entities_set.readUnlock();
		}
	}

	/**
	 * Mirrors the raw value into the attached debug entity, if any. The cast holds because
	 * createDebugStatisticsEntity picks the debug subclass from the entity's type.
	 */
	private void setDebugValueDouble(StatisticsEntityDouble entity, double value) {
		DebugStatisticsEntity debug_statistics_entity = entity.getDebugStatisticsEntity();
		if (debug_statistics_entity != null) {
			DebugStatisticsEntityDouble debug_statistics_entity_double = (DebugStatisticsEntityDouble) debug_statistics_entity;
			debug_statistics_entity_double.lock();
			debug_statistics_entity_double.setCurrentValue(value);
			debug_statistics_entity_double.processValue();
			debug_statistics_entity_double.unlock();
		}
	}

	@Override
	public void writeValueDword(long value, StatisticsVariableEntity var_entity){
		String relative_path = var_entity.getRelativePath();
		StatisticsEntitiesSet entities_set = getStatisticsEntitiesSet(relative_path, var_entity);

		boolean empty = true;
		entities_set.readLock();
		try {
			if (entities_set.size() == 0) {
				entities_set.readUnlock();
				entities_set.writeLock();
				try {
					if (entities_set.size() == 0) {
						StatisticsParameters[] procs = getProcessing ( var_entity );
						String entity_group_path = relative_path.substring(0, 
								relative_path.lastIndexOf("/") + 1);				
						for (StatisticsParameters proc: procs) {
							String entity_path = home_path_wo_slash 
										+ entity_group_path 
										+ proc.getName() ;
							StatisticsEntityDword dword_entity = new StatisticsEntityDword(
												entity_path, 
												proc.getProcessing(),
												proc.getPreProcessing(),
												lc);
							dword_entity.setCurrentValue( value );
							dword_entity.processValue();
							entities_set.add(dword_entity);
							addStatisticsEntity(entity_path, dword_entity);
							addDebugStatisticsEntity(dword_entity);
							setDebugValueDword(dword_entity, value);
						}
					} else {
						empty = false;
					}
				} finally {
					entities_set.readLock(); // to ensure balanced unlock after the finally clause
					entities_set.writeUnlock();
				}
			} else {
				empty = false;
			}

			if (!empty) {
				for (StatisticsEntity entity : entities_set) {
					StatisticsEntityDword dword_entity = (StatisticsEntityDword) entity;
					dword_entity.lock();
					dword_entity.setCurrentValue( value );
					dword_entity.processValue();
					dword_entity.unlock();

					setDebugValueDword(dword_entity, value);
				}
		}
	} finally {
			entities_set.readUnlock();
		}
	}

	/**
	 * Mirrors the value into the attached dword debug entity under that entity's own lock.
	 */
	private void setDebugValueDword(StatisticsEntityDword entity, long value) {
		DebugStatisticsEntity debug_statistics_entity = entity.getDebugStatisticsEntity();
		if (debug_statistics_entity != null) {
			DebugStatisticsEntityDword debug_statistics_entity_dword = (DebugStatisticsEntityDword) debug_statistics_entity;
			debug_statistics_entity_dword.lock();
			debug_statistics_entity_dword.setCurrentValue(value);
			debug_statistics_entity_dword.processValue();
			debug_statistics_entity_dword.unlock();
		}
	}

	@Override
	public void writeValueDword64(long value, StatisticsVariableEntity var_entity){
		String relative_path = var_entity.getRelativePath();
		StatisticsEntitiesSet entities_set = getStatisticsEntitiesSet(relative_path, var_entity);

		boolean empty = true;
		entities_set.readLock();
		try {
			if (entities_set.size() == 0) {
				entities_set.readUnlock();
				entities_set.writeLock();
				try {
					if (entities_set.size() == 0) {
						StatisticsParameters[] procs = getProcessing ( var_entity );
						String entity_group_path = relative_path.substring(0, 
								relative_path.lastIndexOf("/") + 1);				
						for (StatisticsParameters proc: procs) {
							String entity_path = home_path_wo_slash 
										+ entity_group_path 
										+ proc.getName() ;
							StatisticsEntityDword64 dword64_entity = 
								new StatisticsEntityDword64(
												entity_path, 
												proc.getProcessing(),
												proc.getPreProcessing(),
												lc);
							dword64_entity.setCurrentValue( value );
							dword64_entity.processValue();
							entities_set.add(dword64_entity);
							addStatisticsEntity(entity_path, dword64_entity);
							addDebugStatisticsEntity(dword64_entity);

							setDebugValueDword64(dword64_entity, value);
						}
					} else {
						empty = false;
					}
				} finally {
					entities_set.readLock(); // to ensure balanced unlock after the finally clause
					entities_set.writeUnlock();
				}
			} else {
				empty = false;
			}
			
			if (!empty) {
				for (StatisticsEntity entity : entities_set) {
					StatisticsEntityDword64 dword64_entity = (StatisticsEntityDword64) entity;
					dword64_entity.lock();
					dword64_entity.setCurrentValue( value );
					dword64_entity.processValue();
					dword64_entity.unlock();

					setDebugValueDword64(dword64_entity, value);
				}
			}
		} finally {
			entities_set.readUnlock();
		}
	}


	/**
	 * Mirrors the value into the attached dword64 debug entity under that entity's own lock.
	 */
	private void setDebugValueDword64(StatisticsEntityDword64 entity, long value) {
		DebugStatisticsEntity debug_statistics_entity = entity.getDebugStatisticsEntity();
		if (debug_statistics_entity != null) {
			DebugStatisticsEntityDword64 debug_statistics_entity_dword64 = (DebugStatisticsEntityDword64) debug_statistics_entity;
			debug_statistics_entity_dword64.lock();
			debug_statistics_entity_dword64.setCurrentValue(value);
			debug_statistics_entity_dword64.processValue();
			debug_statistics_entity_dword64.unlock();
		}
	}

	@Override
	public void writeValueInt(int value, StatisticsVariableEntity var_entity){
		// Derives the relative path by cutting the home prefix off the MIB path:
		// "/apps/foo/net/rx" minus "/apps/foo" (9 characters) gives "/net/rx".
		String relative_path = var_entity.getMIBPath().substring(home_path_wo_slash.length());
		StatisticsEntitiesSet entities_set = getStatisticsEntitiesSet(relative_path, var_entity);

		boolean empty = true;
		entities_set.readLock();
		try {
			if (entities_set.size() == 0) {
				entities_set.readUnlock();
				entities_set.writeLock();
				try {
					if (entities_set.size() == 0) {
						StatisticsParameters[] procs = getProcessing ( var_entity );
						String entity_group_path = relative_path.substring(0, 
								relative_path.lastIndexOf("/") + 1);				
						for (StatisticsParameters proc: procs) {
							String entity_path = home_path_wo_slash 
										+ entity_group_path 
										+ proc.getName() ;
							StatisticsEntityInteger integer_entity = new StatisticsEntityInteger(
												entity_path, 
												proc.getProcessing(),
												proc.getPreProcessing(),
												lc);
							integer_entity.setCurrentValue( value );
							integer_entity.processValue();
							entities_set.add(integer_entity);
							addDebugStatisticsEntity(integer_entity);
							addStatisticsEntity(entity_path, integer_entity);

							setDebugValueInteger(integer_entity, value);
						}
					} else {
						empty = false;
					}
				} finally {
					entities_set.readLock(); // to ensure balanced unlock after the finally clause
					entities_set.writeUnlock();
				}
			} else {
				empty = false;
			}

			if (!empty) {
				for (StatisticsEntity entity : entities_set) {
					StatisticsEntityInteger integer_entity = (StatisticsEntityInteger) entity;
					integer_entity.lock();
					integer_entity.setCurrentValue( value );
					integer_entity.processValue();
					integer_entity.unlock();

					setDebugValueInteger(integer_entity, value);
				}
			}
		} finally {
			entities_set.readUnlock();
		}
	}

	/**
	 * Mirrors the value into the attached integer debug entity under that entity's own lock.
	 */
	private void setDebugValueInteger(StatisticsEntityInteger entity, int value) {
		DebugStatisticsEntity debug_statistics_entity = entity.getDebugStatisticsEntity();
		if (debug_statistics_entity != null) {
			DebugStatisticsEntityInteger debug_statistics_entity_integer = (DebugStatisticsEntityInteger) debug_statistics_entity;
			debug_statistics_entity_integer.lock();
			debug_statistics_entity_integer.setCurrentValue(value);
			debug_statistics_entity_integer.processValue();
			debug_statistics_entity_integer.unlock();
		}
	}

	@Override
	public void writeValueInt64(long value, StatisticsVariableEntity var_entity){
		String relative_path = var_entity.getMIBPath().substring(home_path_wo_slash.length());
		StatisticsEntitiesSet entities_set = getStatisticsEntitiesSet(relative_path, var_entity);

		boolean empty = true;
		entities_set.readLock();
		try {
			if (entities_set.size() == 0) {
				entities_set.readUnlock();
				entities_set.writeLock();
				try {
					if (entities_set.size() == 0) {
						StatisticsParameters[] procs = getProcessing ( var_entity );
						String entity_group_path = relative_path.substring(0, 
								relative_path.lastIndexOf("/") + 1);				
						for (StatisticsParameters proc: procs) {
							String entity_path = home_path_wo_slash 
										+ entity_group_path 
										+ proc.getName() ;
							StatisticsEntityInteger64 integer64_entity = 
								new StatisticsEntityInteger64(
												entity_path, 
												proc.getProcessing(),
												proc.getPreProcessing(),
												lc);
							integer64_entity.setCurrentValue( value );
							integer64_entity.processValue();
							entities_set.add(integer64_entity);
							addStatisticsEntity(entity_path, integer64_entity);

							addDebugStatisticsEntity(integer64_entity);
							setDebugValueInteger64(integer64_entity, value);
						}
					} else {
						empty = false;
					}
				} finally {
					entities_set.readLock(); // to ensure balanced unlock after the finally clause
					entities_set.writeUnlock();
				}
			} else {
				empty = false;
			}

			if (!empty) {
				for (StatisticsEntity entity : entities_set) {
					StatisticsEntityInteger64 integer64_entity = (StatisticsEntityInteger64) entity;
					integer64_entity.lock();
					integer64_entity.setCurrentValue( value );
					integer64_entity.processValue();
					integer64_entity.unlock();

					setDebugValueInteger64(integer64_entity, value);
				}
			}
		} finally {
			entities_set.readUnlock();
		}
	}

	/**
	 * Mirrors the value into the attached int64 debug entity under that entity's own lock.
	 */
	private void setDebugValueInteger64(StatisticsEntityInteger64 entity, long value) {
		DebugStatisticsEntity debug_statistics_entity = entity.getDebugStatisticsEntity();
		if (debug_statistics_entity != null) { 
			DebugStatisticsEntityInteger64 debug_statistics_entity_integer64 = (DebugStatisticsEntityInteger64) debug_statistics_entity;
			debug_statistics_entity_integer64.lock();
			debug_statistics_entity_integer64.setCurrentValue(value);
			debug_statistics_entity_integer64.processValue();
			debug_statistics_entity_integer64.unlock();
		}
	}

	/**
	 * A second entity with the same path replaces the first in the index; exceptions from put are
	 * swallowed.
	 */
	private void addStatisticsEntity(String path, StatisticsEntity entity){
		statistics_entities_write_lock.lock();
		try{
			this.statistics_entities.put( path, entity );
		}catch(Throwable ex){
		}finally{
			statistics_entities_write_lock.unlock();
		}
	}

	protected StatisticsEntity getStatisticsEntity(String path){
		StatisticsEntity result = null;
		statistics_entities_read_lock.lock();
		try{
			result = this.statistics_entities.get(path);
		}catch(Throwable ex){		
		}finally{
			statistics_entities_read_lock.unlock();
		}
		return result;
	}
	
	/**
	 * Removes every key that begins with the given string, so "/apps/foo/net" removes
	 * "/apps/foo/net/avg". An iterator is used so that entries can be removed while iterating.
	 */
	private void removeStatisticsEntityByPath(String path){
		String pth = null;
		statistics_entities_write_lock.lock();
		try{
			Iterator<String> it = this.statistics_entities.keySet().iterator();
			while(it.hasNext()){
				pth = it.next();
				if(pth.startsWith(path))
					it.remove();
			}
		}finally{
			statistics_entities_write_lock.unlock();
		}
	}

	/**
	 * Builds the debug counterpart whose class matches the entity's value type, passing the
	 * setting's name and its statistics, rate and window intervals. Returns null for any other
	 * type.
	 */
	private DebugStatisticsEntity createDebugStatisticsEntity( DebugStatisticsSetting setting,  StatisticsEntity entity ){

		String name =  setting.getName() ;
		DebugStatisticsEntity debug_statistics_entity = null;
		int si = setting.getStatisticsInterval();
		int ri = setting.getRateInterval();
		int wi = setting.getWindowInterval();
		String path = entity.getPath();

		switch(entity.getType()){
			case StatisticsParameters.stat_entity_type_double:
				debug_statistics_entity = new DebugStatisticsEntityDouble(path, debug_statistics_settings,
						(StatisticsEntityImpl)entity, name, si, ri, wi );
				break;
			case StatisticsParameters.stat_entity_type_dword:
				 debug_statistics_entity = new DebugStatisticsEntityDword(path, debug_statistics_settings,
						(StatisticsEntityImpl)entity, name, si, ri, wi );
				 break;
			case StatisticsParameters.stat_entity_type_dword64:
				debug_statistics_entity = new DebugStatisticsEntityDword64(path, debug_statistics_settings,
						(StatisticsEntityImpl)entity, name, si, ri, wi );
				 break;
			case StatisticsParameters.stat_entity_type_integer:
				 debug_statistics_entity = new DebugStatisticsEntityInteger(path, debug_statistics_settings,
						(StatisticsEntityImpl)entity, name, si, ri, wi );
				 break;
			case StatisticsParameters.stat_entity_type_integer64:
				 debug_statistics_entity = new DebugStatisticsEntityInteger64(path, debug_statistics_settings,
						(StatisticsEntityImpl)entity, name, si, ri, wi );
				 break;
			default:
				 break;
			}
		return debug_statistics_entity;
	}

	private Pattern getRegexp(String pattern){
		Pattern res = null;

		if(pattern.indexOf("*") >= 0){
			reg_exps_read_lock.lock();
			try{
				res = reg_exps.get(pattern);		
				if(res == null){
					reg_exps_read_lock.unlock();

					reg_exps_write_lock.lock();
					try{
						res = reg_exps.get(pattern);		
						if(res == null){
							String reg_exp = Utils.replaceAll(pattern, "*", symbols_pattern );
							res = Pattern.compile(reg_exp);
							reg_exps.put(pattern, res);
						}
					}catch(Throwable ex){
					}finally{
						// Takes the read lock back before releasing the write lock, so the outer
						// finally's read unlock stays balanced.
						reg_exps_read_lock.lock();
						reg_exps_write_lock.unlock();
					}
				}

			}catch(Throwable ex){
			}finally{
				reg_exps_read_lock.unlock();
			}
		}
		return res;
	}


	/**
	 * Drops a compiled pattern so that findMatchPattern no longer matches paths against it.
	 */
	private void removePattern(String pattern){
		reg_exps_write_lock.lock();
		try{
			reg_exps.remove(pattern);
		}catch(Throwable ex){
		}finally{
			reg_exps_write_lock.unlock();
		}
	}

	/**
	 * Resolves a setting path into the entity paths it covers: a literal path gives a set holding
	 * just itself, and a wildcard gives every indexed entity path its regex fully matches. Callers
	 * hold statistics_entities_read_lock, which guards the iteration over statistics_entities
	 * here.
	 */
	private Set<String> getPathSet(String pattern){
		Set<String> res = pattern_paths.get(pattern);

		if(res == null){	

			res = new HashSet<String>();

			// Compiling the pattern here also caches it in reg_exps, which is what lets
			// findMatchPattern match later entities against this wildcard.
			Pattern reg_exp = getRegexp(pattern);

			if(reg_exp == null){
				res.add(pattern);
			}else{		

				Set<Map.Entry<String, StatisticsEntity>> entries = statistics_entities.entrySet();
				for(Map.Entry<String, StatisticsEntity> entry: entries){
					String path = entry.getKey();


					if(reg_exp.matcher(path).matches())
						res.add(path);
				}
			
				String self_name = null; 			
				Set<String> conflict_settings = new HashSet<String>();
				// For each matched path, the first cached pattern that also matches it shows which
				// setting currently owns that path: this setting itself, or a different wildcard
				// setting.
				for(String cur_path: res){
					String match_pattern = findMatchPattern(cur_path);
					if(match_pattern != null){
						debug_statistics_entities_read_lock.lock();
						try{
							DebugStatisticsSetting debug_statistics_setting = debug_statistics_entities.get(match_pattern);

							if(debug_statistics_setting != null){
								String setting_name = debug_statistics_setting.getName();
								if(!match_pattern.equals(pattern))
									conflict_settings.add(setting_name);
								else
									self_name = setting_name;
							}
						}catch(Throwable ex){
						}finally{
							debug_statistics_entities_read_lock.unlock();
						}

					}
				}

				// A conflict is only reported when this pattern owns at least one path and other
				// settings own others. The result is then null, which ends the caller's work
				// inside its catch-all handler, so no debug entity is attached. An alarm is raised
				// for each conflicting setting name.
				if(self_name != null && conflict_settings.size() > 0){					
					//raising alarm
					res = null;
					Agent_ATLAS_a alarms = atlas_container.getCoreAlarms();
					if(alarms != null){
						for(String name: conflict_settings)
							alarms.raiseDebugStatisticsSettingConflict(self_name, name, self_name);
					}
				}
			}
		}

		return res;
	}

	/**
	 * Returns the key of the first cached wildcard whose regex fully matches the path, or null.
	 * With several matching patterns the winner depends on HashMap iteration order.
	 */
	private String findMatchPattern(String path){
		String res = null;
		reg_exps_read_lock.lock();
		try{
			Set<Map.Entry<String, Pattern>> entries = reg_exps.entrySet();
			for(Map.Entry<String, Pattern> entry: entries){
				Pattern pattern = entry.getValue();
				if(pattern.matcher(path).matches()){
					res = entry.getKey();		
					break;
				}
			}

		}catch(Throwable ex){
		}finally{
			reg_exps_read_lock.unlock();
		}
		return res;
	}

	/**
	 * Called while the entity is created. An exact-path setting takes precedence over a wildcard
	 * one, and if no setting matches, the entity gets no debug entity.
	 */
	private void addDebugStatisticsEntity(StatisticsEntity statistics_entity){

		String path = statistics_entity.getPath();

		debug_statistics_entities_read_lock.lock();
		try{
			DebugStatisticsSetting debug_statistics_setting = debug_statistics_entities.get(path);
			if(debug_statistics_setting == null){
				String pattern  = findMatchPattern(path);

				if(pattern != null){
					debug_statistics_setting = debug_statistics_entities.get(pattern);
				}
			}

			if(debug_statistics_setting != null){
				DebugStatisticsEntity debug_statistics_entity = createDebugStatisticsEntity( debug_statistics_setting, statistics_entity ) ;
				if(debug_statistics_entity != null){
					statistics_entity.setDebugStatisticsEntity( debug_statistics_entity ) ;
					// Creates the debug thread on demand, so the thread exists only once some
					// entity has a matching setting.
					getDebugStatisticsThread().addEntity( debug_statistics_entity );
				}
			}

		}catch(Throwable ex){
		}finally{
			debug_statistics_entities_read_lock.unlock();
		}
	}

	/**
	 * Stores the setting first, so entities created from now on pick it up in
	 * addDebugStatisticsEntity, and then attaches a debug entity to every already indexed entity
	 * the setting's path covers.
	 */
	@Override
	public void onNewSetting( DebugStatisticsSetting setting ){
		String path = setting.getVariablePath();
		
		debug_statistics_entities_write_lock.lock();
		try{
			// A new setting for the same path replaces the old one in the map.
			debug_statistics_entities.put( path, setting );
		}catch(Throwable ex){
		}finally{
			debug_statistics_entities_write_lock.unlock();
		}

		statistics_entities_read_lock.lock();
		try{
			Set<String> paths = getPathSet(path);
			for( String cur_path: paths) {
				StatisticsEntity entity = statistics_entities.get(cur_path);
				if (entity != null) {
					entity.lock();
					try {
						DebugStatisticsEntity debug_statistics_entity = createDebugStatisticsEntity( setting, entity) ;
						entity.setDebugStatisticsEntity( debug_statistics_entity ) ;
						getDebugStatisticsThread().addEntity(debug_statistics_entity);
					}catch(Throwable ex){
					}finally{
						entity.unlock();
					}
				}
			}

		}catch(Throwable ex){
		}finally{
			statistics_entities_read_lock.unlock();
		}
	}

	@Override
	public void onRemoveSetting(String path){
		debug_statistics_entities_write_lock.lock();
		try{
			debug_statistics_entities.remove(path);
			removePattern(path);
		}catch(Throwable ex){
		}finally{
			debug_statistics_entities_write_lock.unlock();
		}

		statistics_entities_read_lock.lock();
		try{
			Set<String> paths = getPathSet(path);
			for( String cur_path: paths){
				StatisticsEntity entity = statistics_entities.get(cur_path);
				if(entity != null){
					entity.lock();
					try{
						DebugStatisticsEntity debug_statistics_entity = entity.getDebugStatisticsEntity();
						if(debug_statistics_entity != null){
							debug_statistics_entity.lock();
							try{
								debug_statistics_entity.remove();
							}catch(Throwable ex){
							}finally{
								debug_statistics_entity.unlock();
							}

							entity.setDebugStatisticsEntity( null ) ;

							String entity_path = debug_statistics_entity.getPath();
							getDebugStatisticsThread().removeEntity(entity_path);
						}
					}catch(Throwable ex){
					}finally{
						entity.unlock();
					}
				}
			}

			// Once no settings remain, the debug thread is closed and cleared;
			// getDebugStatisticsThread would create a fresh one if a setting arrives later.
			if( debug_statistics_entities.isEmpty() && debug_statistics_thread != null){
				debug_statistics_thread.close();
				debug_statistics_thread  = null;
			}

		}catch(Throwable ex){
		}finally{
			statistics_entities_read_lock.unlock();
		}
	}

	/**
	 * Holds the setting map's write lock while forwarding, so this removal does not interleave
	 * with setting updates that also take that lock.
	 */
	private void removeDebugStatisticsEntityByPath(String path){
		debug_statistics_entities_write_lock.lock();
		try{
			if(debug_statistics_thread != null)
				debug_statistics_thread.removeEntityByPath(path);
		}finally{
			debug_statistics_entities_write_lock.unlock();
		}
	}

	@Override
	public void onEnable(){
		if(debug_statistics_thread != null)
			debug_statistics_thread.onEnable();
	}

	@Override
	public void onResetValue( String path ) {
		if ( debug_statistics_thread != null)
			debug_statistics_thread.onResetValue(path); 
	}

	/**
	 * Forwards the interval to the statistics thread, which drives periodic aggregation for all
	 * registered entity sets.
	 */
	@Override
	public void setStatisticsInterval(int interval){
		statistics_thread.setStatisticsInterval(interval);
	}

	@Override
	public StatisticsVariableEntity[] createLinkedEntities(StatisticsVariableEntity stat_var_entity){
	
		String[] linked_names = statistics_configuration.getLinkPaths(stat_var_entity);
		StatisticsVariableEntity[]  res = linked_names.length > 0 ? new StatisticsVariableEntity[linked_names.length] : new StatisticsVariableEntity[0]; 
		String name = "";
		String relative_path = "";
		String full_path = "";
		int i = 0;

		for (String curr_link : linked_names) {
			int k = curr_link.lastIndexOf('/');
			name = k > 0 ? curr_link.substring(k+1) : curr_link;
			relative_path = "";
			if (k > 0) {
				relative_path = curr_link.substring(0, k+1);
			}
			else {
				relative_path = stat_var_entity.getRelativePath();
				// Example: relative "/net/if/i@3/rx" has "i@" at 8; searching back from 6 finds
				// '/' at 4, giving "/net/". A bare link "rate" with home "/apps/foo/" then
				// resolves to "/apps/foo/net/rate".
				k = relative_path.indexOf("i@");
				if (k > 0) {
					k = relative_path.lastIndexOf('/', k-2);
					relative_path = relative_path.substring(0, k+1);
				}
				else {
					// Without an instance segment, "/net/rx" is cut back to its directory "/net/",
					// while a path already ending in '/' is kept as it is.
					if (relative_path.charAt(relative_path.length()-1) != '/')
						relative_path = relative_path.substring(0, relative_path.lastIndexOf('/') + 1);

				}
			}

			// Drops the home path's trailing slash before appending a relative path that starts
			// with '/'.
			full_path = stat_var_entity.getHomePath().substring(0, stat_var_entity.getHomePath().length()-1) + relative_path;
			res[i] = stat_var_entity.getConnectionEntityCache().getStatisticsVariable(name, full_path + name, full_path);
			stat_var_entity.addLinkedEntity(res[i]);

			i++;
		}

		return res;
	} 

	@Override
	public void addStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
		statistics_thread.addStatisticsPreProcessListener(listener);
	}

	@Override
	public void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
		statistics_thread.removeStatisticsPreProcessListener(listener);
	}

	/**
	 * Keeps the leading slash: home "/apps/foo/" and path "/apps/foo/net/rx" give "/net/rx". Paths
	 * outside the home are returned unchanged.
	 */
	private String makeRelativePath(String path) {
		if (!path.startsWith(home_path))
			return path;

		return path.substring(home_path.length()-1);
	}

	/**
	 * The full path goes to the statistics thread, the entity index and the debug thread, while
	 * the configuration cache is cleared by the relative path.
	 */
	@Override
	public void removePath(String path) {
		String relativePath = makeRelativePath(path);

		statistics_thread.removePath(path, relativePath);
		removeStatisticsEntityByPath(path);
		removeDebugStatisticsEntityByPath(path);
		statistics_configuration.clearCacheByPath(relativePath);
	}
}
