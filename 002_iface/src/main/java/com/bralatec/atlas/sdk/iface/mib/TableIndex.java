/*
 * Mutable multi-part key built from named components. Each component is set through a typed setter
 * or the untyped setKey, and read back with getKey and getKeyType. StatisticsTable creates
 * instances and uses them to look up or remove records.
 */
package com.bralatec.atlas.sdk.iface.mib;

import javax.xml.namespace.QName;

public interface TableIndex {

	void setKey(String name, Object key);
	
	void setDwordKey(String name, long key);	
	
	void setDword64Key(String name, long key);
	
	void setIntKey(String name, int key);
	
	void setInt64Key(String name, long key);
	
	void setStringKey(String name, String key);

	void setQNameKey(String name, QName key);	
	
	void setEnumKey(String name, Object key);	
	
	void removeKey(String name);
	
	Object getKey(String name);
	
	Type getKeyType(String name);
}
