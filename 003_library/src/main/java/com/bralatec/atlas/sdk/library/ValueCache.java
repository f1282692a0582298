/*
 * Keeps an in-memory copy of MIB variable values read through a LocalClient, plus the value each
 * path held before its latest change, in two maps that each have their own read-write lock. Reads
 * look a path up under the read lock. On a miss, they fetch the value by finding the entry's type
 * in its parent's listing and calling the matching typed getter. Misses that cannot be read are
 * cached as empty values. Every getter except getValueReload returns a fresh ValueImpl copy bound
 * to the caller's container. The on* handlers move the current entry to the previous-values map
 * and store a parsed or re-read value. Where both locks are held, the values lock is taken first.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Type;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class ValueCache {
	
	/**
	 * Current values keyed by MIB path. No code here removes an entry; a removed variable stays as
	 * an empty ValueImpl.
	 */
	private final Map<String, ValueImpl> values;
	final ReentrantReadWriteLock values_rwlock;
	final ReentrantReadWriteLock.ReadLock values_read_lock;
	final ReentrantReadWriteLock.WriteLock values_write_lock;
	
	/**
	 * The value each path held before its latest change. A path first cached by getValue or
	 * getValueReload gets an empty placeholder here.
	 */
	private final Map<String, ValueImpl> prev_values;
	final ReentrantReadWriteLock prev_values_rwlock;
	final ReentrantReadWriteLock.ReadLock prev_values_read_lock;
	final ReentrantReadWriteLock.WriteLock prev_values_write_lock;
	
	/**
	 * Source of every read; only readValue calls it.
	 */
	LocalClient lc;
	
	/**
	 * Charset name for decoding wide strings. Java's UTF-16 decoder honours a byte-order mark and
	 * reads big-endian when there is none.
	 */
	private final String UTF16 = "UTF-16"; 

	protected ValueCache(LocalClient lc){
		this.values = new HashMap<>();
		this.values_rwlock = new ReentrantReadWriteLock();
		this.values_read_lock = this.values_rwlock.readLock();
		this.values_write_lock = this.values_rwlock.writeLock();
		
		this.prev_values = new HashMap<>();
		this.prev_values_rwlock = new ReentrantReadWriteLock();
		this.prev_values_read_lock = this.prev_values_rwlock.readLock();
		this.prev_values_write_lock = this.prev_values_rwlock.writeLock();
		
		this.lc = lc;
	}
	
	
	
	/**
	 * Forces a re-read under the write lock and returns the cached object itself, not a copy,
	 * without setting a container. For an uncached path the result is cached only when it holds
	 * data, so a failed first read is returned but not remembered. For a cached path the old entry
	 * becomes the previous value only when the read gave a non-null result; otherwise the stale
	 * entry is returned unchanged.
	 */
	protected ValueImpl getValueReload(String path, GenericContainer container){
		ValueImpl value = null;
		this.values_write_lock.lock();
		try{
			value = this.values.get(path);		
			if(value == null){				
				value = createValue_i(path, container);
				if((value != null) && (value.hasValue())){					
					this.values.put(path, value);
					// A first read has no earlier value, so an empty placeholder is recorded as
					// the previous one.
					this.putPrevValue(new ValueImpl(path));
				} 				
			}else {
				ValueImpl nv = createValue_i(path, container);
				if(nv != null){
					this.putPrevValue(value);
					this.values.put(path, nv);
					value = nv;
					
				}
			}
		} finally{
			this.values_write_lock.unlock();
		}
		return value;
	} 
	/**
	 * Returns a copy of the cached value, reading and caching it on a miss. On the miss path an
	 * internal read marks the cached entry imperative and may raise an alarm; internal reads never
	 * emit the read trace.
	 */
	protected ValueImpl getValue(String path, GenericContainer container, boolean internal) {
		ValueImpl value = null;
		
		this.values_read_lock.lock();
		try{
			value = this.values.get(path);		
			if(value == null){
				// A read lock cannot be upgraded to the write lock, so it is released first.
				// Another thread may fill the entry in that gap, hence the second lookup under the
				// write lock.
				this.values_read_lock.unlock();
				this.values_write_lock.lock();
				try{
					value = this.values.get(path);
					if(value == null){
						// getValue_i never returns null, so an unreadable path is cached as an
						// empty value and is not read again here until something replaces it.
						value = getValue_i(path, container);				
						this.values.put(path, value);
						this.putPrevValue(new ValueImpl(path));
					}
					// Runs whenever the first lookup missed, even if another thread filled the
					// entry meanwhile.
					if(internal) value.setImperative(true);
					checkAndMakeAlarm(value, container);
		        } finally {
		        	// Retaking the read lock before dropping the write lock is allowed to the
		        	// write holder. It gives the outer finally a read lock to release and lets no
		        	// writer slip in between.
		        	this.values_read_lock.lock();
		            this.values_write_lock.unlock();
		        }
			}
		}finally{
			this.values_read_lock.unlock();
		}
		// The container is set on this new ValueImpl built from the cached one, not on the cache
		// entry.
		ValueImpl result = new ValueImpl(value);
		if(!internal){
			if((container != null) && (container.getCoreTraces() != null)) {
				container.getCoreTraces().ReadVariable(result.getName(),
						result.getMibPath(),
	                    result.getType().toString(),
	                    result.toString());
			}
		}
		result.setContainer(container);
		return result;
	}

	/**
	 * Same lookup-then-upgrade pattern as getValue, on the previous-values map. A path with no
	 * previous value gets an empty one, stored so later calls find it; no LocalClient read is
	 * made.
	 */
	protected ValueImpl getPrevValue(String path, GenericContainer container){
		ValueImpl value = null;
		prev_values_read_lock.lock();
		try{
			value = this.prev_values.get(path);		
			if(value == null){
				this.prev_values_read_lock.unlock();
				this.prev_values_write_lock.lock();
				try{
					value = this.prev_values.get(path);
					if(value == null){
						value = new ValueImpl(path);
						this.prev_values.put(path, value);
					}
		        } finally {
		        	this.prev_values_read_lock.lock();
		            this.prev_values_write_lock.unlock();
		        }
			}
		} finally {
			this.prev_values_read_lock.unlock();
		}
		ValueImpl result = new ValueImpl(value);
		result.setContainer(container);
		return result;
	}
	

	/**
	 * Batch form of getValue: one result per path, in the same order, so two paths give a
	 * two-element array. Misses are read and cached as in getValue, but with no imperative mark,
	 * alarm, previous placeholder or trace. The read lock is held across the loop and swapped for
	 * the write lock only around each miss.
	 */
	protected ValueImpl[] getValuesBlock(String [] paths, GenericContainer container){
		ValueImpl [] result = null;
		
		this.values_read_lock.lock();
		try{
		
			result = new ValueImpl[paths.length];
			
			for(int i=0; i<paths.length; i++){
				
				String path = paths[i];
				ValueImpl value;
				
				value = this.values.get(path);
				
				if(value == null){
					this.values_read_lock.unlock();
					this.values_write_lock.lock();
					try{
						value = this.values.get(path);
						if(value == null){
							value = getValue_i(path, container);				
							this.values.put(path, value);
						}
			        } finally {
			        	this.values_read_lock.lock();
			            this.values_write_lock.unlock();
			        }
				}
				
				value = new ValueImpl(value);
				value.setContainer(container);
				result[i]=value;
			}
		}finally{
			this.values_read_lock.unlock();
		}
		return result;
	}
	
	
	
	/**
	 * Batch form of getPrevValue, in path order, storing an empty previous value for each path
	 * that has none.
	 */
	protected ValueImpl [] getPrevValuesBlock(String [] paths, GenericContainer container){
		ValueImpl [] result = null;
		
		prev_values_read_lock.lock();
		try{
		
			result = new ValueImpl[paths.length];
			
			for(int i=0; i<paths.length; i++){
				
				String path = paths[i];
				ValueImpl value;
				
				value = this.prev_values.get(path);
				
				if(value == null){
				
					this.prev_values_read_lock.unlock();
					this.prev_values_write_lock.lock();
				try{
					value = this.prev_values.get(path);
					if(value == null){
						value = new ValueImpl(path);
						this.prev_values.put(path, value);
					}
		        } finally{
		        	this.prev_values_read_lock.lock();
		            this.prev_values_write_lock.unlock();
		        }
				}
				
				value = new ValueImpl(value);
				value.setContainer(container);
				result[i]=value;
			}
		} finally {
			this.prev_values_read_lock.unlock();
		}
		return result;
	}
	
	
	/**
	 * Raises an alarm only for an imperative value that came back without data, and only when a
	 * container with an alarm sink is present.
	 */
	private void checkAndMakeAlarm(ValueImpl val, GenericContainer container){
		if((container != null) && !val.hasValue() && val.isImperative() &&
				(container.getCoreAlarms() != null)){
			container.getCoreAlarms().raiseImperativeVarReadFailed(val.getMibPath(), container.getName());
		}
	}
	
	/**
	 * Three outcomes. Res is returned when readValue returns true, which includes an empty parent
	 * listing where nothing was read. Res is also returned as built when the read throws, after an
	 * internal-error alarm or a FINEST log. Null is returned when readValue returns false.
	 */
	private ValueImpl createValue_i(String path, GenericContainer container){
		ValueImpl res = new ValueImpl(path);
		try{
			if(this.readValue(res)){
				return res;
			}
		} catch(AtlasInternalExceptionImpl ex){
			if((container != null) && (container.getCoreAlarms() != null)){
				container.getCoreAlarms().raiseInternalError(ex.getDescription());	            
			}
			return res;
		} catch(MibException ex){	           
			Logger.getLogger(ValueCache.class.getName()).log(Level.FINEST, "Error ValueCache read {0}; {1}", 
					new Object[]{path,  ex.getErrorDescription()});
			return res;
		}
		return null;
	}
	
	/**
	 * Turns the null outcome of createValue_i into an empty ValueImpl, so callers always have a
	 * non-null entry to cache.
	 */
	private ValueImpl getValue_i(String path, GenericContainer container) {
		ValueImpl res = createValue_i(path, container);
		if(res == null){
			res = new ValueImpl(path);
		}
		return res;
	}	
	
	/**
	 * Finds the variable's name in its parent's entry list to learn its type code, then calls the
	 * LocalClient getter and ValueImpl setter of the matching kind. Returns false when the name is
	 * absent, the code is 1 or the code is unknown. An empty parent listing returns true without
	 * setting anything. A path lacking a parent or name throws AtlasInternalExceptionImpl.
	 */
	private boolean readValue(ValueImpl value) throws MibException, AtlasInternalExceptionImpl {
		String path = value.getMibPath();
	    String parent_path = value.getParentPath();
	    String name = value.getName();
	    boolean ret = true;
	    
	    if((parent_path != null) && (name != null)) {
	        List<Item> mibList = lc.getEntryList(parent_path);
	        if(!mibList.isEmpty()){
	            // -1 stays when no entry has that name; the first matching name wins.
	            int type = -1;
	            for(Item item : mibList) {
	                if(item.getName().equals(name)) {
	                    type = item.getType();
	                    break;
	                }
	            }
	            // not found, or type 1, which is not read as a value
	            if(type <= -1 || type == 1){
	                return false;
	            }
	            switch(type) {
	                case 2:
	                {
	                    value.setStringValue(lc.getStringValue(path, null));
	                    break;
	                }
	                case 5: 

	                {
	                    value.setDwordValue(lc.getDwordValue(path, null));
	                    break;
	                }
	                case 6: 

	                {
	                    value.setDword64Value(lc.getDword64Value(path, null));
	                    break;
	                }
	                case 8: 

	                {
	                    value.setIntValue(lc.getIntValue(path, null));
	                    break;
	                }
	                case 9: 

	                {
	                    value.setIntValue(lc.getLongValue(path, null));
	                    break;
	                }
	                case 10: 

	                {
	                    value.setInt64Value(lc.getInt64Value(path, null));
	                    break;
	                }
	                case 12: 

	                {
	                    value.setDoubleValue(lc.getDoubleValue(path, null));
	                    break;
	                }
	                case 13: 

	                {
	                    value.setBoolValue(lc.getBoolValue(path, null));
	                    break;
	                }
	                case 14: 

	                {
	                	value.setTimeValue(AtlasDateTime.parseTime(lc.getTimeValue(path, null)));
                    	break;
	                }
	                case 15: 

	                {
	                	value.setDateValue(AtlasDateTime.parseDate(lc.getDateValue(path, null)));
	                	break;
	                }
	                case 16: 

	                {
	                	value.setDateTimeValue(AtlasDateTime.parseDateTime(lc.getDateTimeValue(path, null)));
	                	break;
	                }
	                case 17: 

	                {
	                    value.setPasswordValue(lc.getPasswordValue(path, null));
	                    break;
	                }
	                case 18: // WideString

	                {
	                	byte[] bytes = lc.getCustomValue(path, 18, null);
	                	// Trailing zero code units (two zero bytes each) are padding, not text, and
	                	// are cut before decoding. For example, 4 bytes ending in two zeros decode
	                	// only the first 2; all zeros give an empty string.
	                	int pos = bytes.length;
	                	// pos > 1 keeps pos - 2 in range. With an odd length, such as 3 bytes
	                	// ending in two zeros, pos stops at 1 and that single byte is decoded.
	                	while(pos > 1 && bytes[pos - 1] == 0 && bytes[pos - 2] == 0){
	                		pos -= 2;
	                	}
	                	if(pos == 0){
	                		value.setWideStringValue("");
	                	} else {
	                    	try {
								value.setWideStringValue(new String(bytes, 0, pos, UTF16));
							} catch (UnsupportedEncodingException e) {
								// The checked encoding error is rethrown as the MibException that
								// readValue declares.
								throw new MibException(2, e);
							}
	                	}
	                    
	                    break;
	                }
	                case 19: // OctetString

	                {
	                    value.setOctetStringValue(lc.getCustomValue(path, 19, null));
	                    break;
	                }
	                
	                default:
	                    // An unknown type code marks the value typeUnknown and returns false, so
	                    // createValue_i yields null for it.
	                    Logger.getLogger(ValueCache.class.getName()).log(Level.SEVERE, "Variable {0}: Unknown variable type.", path);
	                    value.setType(Type.typeUnknown);
	                    ret =  false;
	                    break;
	            }
	        } else {
	            return ret;
	        }
	    } else {
	        throw new AtlasInternalExceptionImpl(0, "Invalid value mib path.");
	    }
	    return ret;
	}
	
	/**
	 * Only paths already cached are updated; others are read fresh on their next getValue. The new
	 * value is parsed before either map changes. Text that fails to parse, such as a
	 * NumberFormatException from bad digits, therefore leaves both maps as they were.
	 */
	protected void onSetValue(String path, String str_value, Type type) throws MibException{
		ValueImpl cached_value = null;
		this.values_read_lock.lock();
		try{
			cached_value = this.values.get(path);
		} finally {
			this.values_read_lock.unlock();
		}

		if(cached_value != null){
			String value = Utils.trimQuotes(str_value);
			// A QName entry reported with the string type keeps its QName type.
			ValueImpl new_value = (type == Type.typeString && cached_value.getType() == Type.typeQName)?
					createValueFromString(path, Type.typeQName, value):createValueFromString(path, type, value);
			this.putPrevValue(cached_value);
			this.putValue(new_value);
		}
	}
	
	/**
	 * Handled like a set, so creating a path that is not cached changes nothing.
	 */
	protected void onCreateValue(String path, String str_value, Type type)  throws MibException{
		this.onSetValue(path, str_value, type);
	}	
	
	/**
	 * A cached variable that is removed stays as an empty entry, and its last value moves to the
	 * previous-values map. Uncached paths are ignored.
	 */
	protected void onRemoveValue(String path){
		ValueImpl cached_value = null;
		this.values_read_lock.lock();
		try{
			cached_value = this.values.get(path);
		} finally {
			this.values_read_lock.unlock();
		}
		if(cached_value != null){
			this.putPrevValue(cached_value);
			this.putValue(new ValueImpl(path));
		}
	}
	
	/**
	 * The old path is emptied as in onRemoveValue. The new path is always cached afterwards: its
	 * earlier cached value, or an empty one, becomes its previous value, and a fresh LocalClient
	 * read becomes its current one.
	 */
	protected void onRenameValue(String path, String new_path) {
		ValueImpl cached_value = null;
		this.values_read_lock.lock();
		try{
			cached_value = this.values.get(path);
		} finally {
			this.values_read_lock.unlock();
		}
		
		if(cached_value != null){
			this.putPrevValue(cached_value);
			this.putValue(new ValueImpl(path));
		}
		
		ValueImpl renamed_cached_value = null;
		this.values_read_lock.lock();
		try{
			renamed_cached_value = this.values.get(new_path);
		} finally {
			this.values_read_lock.unlock();
		}
		
		if(renamed_cached_value == null){
			renamed_cached_value = new ValueImpl(new_path);
		}
		
		ValueImpl new_value = new ValueImpl(new_path);
		try {
			// The boolean result is ignored and read errors are only logged, so new_value is
			// stored even when the read found nothing.
			this.readValue(new_value);
		} catch (MibException ex) {
			Logger.getLogger(ValueCache.class.getName())
			   .log(Level.SEVERE,
					   String.format("ValueCache::onRenameValue: Error on read variable %s. MibException %s",
							   new_path, ex.getErrorDescription()));
		} catch (AtlasInternalExceptionImpl ex) {
			Logger.getLogger(ValueCache.class.getName())
			   .log(Level.SEVERE, "{0};{1}", new Object[]{ex.getDescription(), ex.getMessage()});;
		}		
		this.putPrevValue(renamed_cached_value);
		this.putValue(new_value);
	}
	
	/**
	 * Keyed by the value's own MIB path, so each stored ValueImpl must carry the path it belongs
	 * to.
	 */
	private void putValue(ValueImpl value){
		this.values_write_lock.lock();
		try{
			this.values.put(value.getMibPath(), value);
		} finally {
			this.values_write_lock.unlock();
		}
	}
	
	/**
	 * Same keying for the previous-values map. getValue and getValueReload call this while holding
	 * the values write lock, which sets the lock order.
	 */
	private void putPrevValue(ValueImpl prev_value){
		this.prev_values_write_lock.lock();
		try{
			this.prev_values.put(prev_value.getMibPath(), prev_value);
		} finally {
			this.prev_values_write_lock.unlock();
		}
	}
	
	/**
	 * Parses the text of a change notification into a ValueImpl of the given type. An unhandled
	 * type is logged, and the result is returned with nothing set.
	 */
	private ValueImpl createValueFromString(String path, Type type, String value) throws MibException {
		ValueImpl result = new ValueImpl(path);
		switch(type){
		 case typeBoolean:
			 // Only the exact, case-sensitive text True gives true; anything else, including true,
			 // gives false.
			 result.setBoolValue(value.equals("True"));
	         break;
	     case typePassword:
	    	 result.setPasswordValue(value);
	         break;
	     case typeString:
	    	 result.setStringValue(value);
	         break;
	     case typeWideString:
	    	 {
	    		// The text is a run of \xHH escapes. Splitting on a literal backslash-x leaves
	    		// whatever precedes the first escape in element 0, which is skipped. For example,
	    		// \x00\x41\x00\x00 gives five parts and four bytes 00 41 00 00. The trailing zero
	    		// pair is cut, leaving 2 bytes that decode to A. Text with no escape gives zero
	    		// bytes and an empty string.
	    		String[] bytes = value.split("\\\\x");
	    		byte[] ocs = new byte[bytes.length - 1];
	    		for(int i = 0; i < ocs.length; i++){
	    			// Each hex pair is narrowed to a byte, so ff becomes -1.
	    			ocs[i] = (byte) Integer.parseInt(bytes[i + 1], 16);
	    		}
	    		int pos = ocs.length;
	        	while(pos > 1 && ocs[pos - 1] == 0 && ocs[pos - 2] == 0){
	        		pos -= 2;
	        	}
	        	if(pos == 0){
	        		result.setWideStringValue("");
	        	} else {
	            	try {
						result.setWideStringValue(new String(ocs, 0, pos, UTF16));
					} catch (UnsupportedEncodingException e) {
						throw new MibException(2, e);
					}
	        	}   
	    	 }
	         
	         break;
	     case typeDouble:
	         result.setDoubleValue(Double.parseDouble(value));
	         break;
	     case typeDword:
	    	 // Both the Dword and Dword64 cases parse the text as a signed long.
	    	 result.setDwordValue(Long.parseLong(value));
	            break;
	     case typeDword64:
	    	 result.setDword64Value(Long.parseLong(value));
	         break;
	     case typeInteger:
	    	 result.setIntValue(Integer.parseInt(value));
	         break;
	     case typeInteger64:
	    	 result.setInt64Value(Long.parseLong(value));
	         break;
	     case typeTime:
	    	 result.setTimeValue(AtlasDateTime.parseTime(value));
	         break;
	     case typeDate:
	    	 result.setDateValue(AtlasDateTime.parseDate(value));
	         break;
	     case typeDateTime:
	    	 result.setDateTimeValue(AtlasDateTime.parseDateTime(value));
	         break;
	     case typeOctetString:
	    	 {
	    		// Same escape parsing as the wide-string case, but the bytes are kept as they are,
	    		// trailing zeros included.
	    		String[] bytes = value.split("\\\\x");
	    		byte[] ocs = new byte[bytes.length - 1];
	    		for(int i = 0; i < ocs.length; i++){
	    			ocs[i] = (byte) Integer.parseInt(bytes[i + 1], 16);
	    		}
	    		result.setOctetStringValue(ocs);
	    	 }
	    	 break;
	     // QName text is stored through the string setter.
	     case typeQName:
	    	 result.setStringValue(value);
	    	 break;
	     default:
	    	 Logger.getLogger(ValueCache.class.getName()).log(Level.SEVERE, "Variable {0}: Unknown variable type.", path);
	         break;
		}		
		return result;
	}	
	
}
