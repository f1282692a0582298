/*
 * Holds a table record index as named key parts, each pairing a value with the MIB type it was set
 * as, stored in a hash map keyed by part name. The typed setters record the type explicitly, while
 * setKey infers it from the value's runtime class; getKey and getKeyType then look parts up by
 * name.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.mib.TableIndex;
import com.bralatec.atlas.sdk.iface.mib.Type;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

final class TableIndexImpl implements TableIndex {
    /**
     * Pairs a key value with its type; primitive keys are boxed, so a long key is kept as a Long.
     */
    public class Index {
        public Index(Object v, Type t) {
            type = t;
            val = v;
        }

        Type getType() { return type; };

        Object getValue() { return val; };

        private Type type;
        private Object val;
    }

    /**
     * One entry per key name; setting a name again replaces its earlier value and type.
     */
    private Map<String, Index> m_index = new HashMap<String, Index>();

    public TableIndexImpl() {};

    public TableIndexImpl(String name, Object key ) throws AtlasException {
        setKey(name, key);
    }

    public void setDwordKey(String name, long key ) {
        m_index.put(name, new Index(key, Type.typeDword));
    }

    public void setDword64Key(String name, long key ) {
        m_index.put(name, new Index(key, Type.typeDword64));
    }

    public void setIntKey(String name, int key ) {
        m_index.put(name, new Index(key, Type.typeInteger));
    }

    public void setInt64Key(String name, long key ) {
        m_index.put(name, new Index(key, Type.typeInteger64));
    }

    public void setStringKey(String name, String key ) {
        m_index.put(name, new Index(key, Type.typeString));
    }

    public void setQNameKey(String name, QName key) {
        m_index.put(name, new Index(key, Type.typeQName));
    }

    public void setEnumKey(String name, Object key) {
        m_index.put(name, new Index(key, Type.typeEnum));
    }

    /**
     * Picks the type from the runtime class: a Long is stored as a dword, not a 64-bit type, and
     * an Integer as an int.
     */
    public void setKey(String name, Object key ) {
        if ( key instanceof String ) {
            setStringKey(name, (String)key);
        } else if ( key instanceof Long ) {
            setDwordKey(name, ((Long)key).longValue());
        } else {
            if ( key instanceof Integer ) {
                setIntKey(name, ((Integer)key).intValue());
            }
        }
    }

    public void removeKey(String name) {
        m_index.remove(name);
    }
    
    /**
     * Returns null when no part has this name; getKeyType does the same.
     */
    public Object getKey(String name) {
        Index i = m_index.get(name);
        if ( i != null) return i.getValue(); else return null;
    }

    public Type getKeyType(String name) {
        Index i = m_index.get(name);
        if ( i != null ) return i.getType(); else return null;
    }

    /**
     * Returns the map itself rather than a copy, so callers see later changes and their edits
     * alter this index.
     */
    protected Map<String, Index> getKeys(){
        return m_index;
    }
}
