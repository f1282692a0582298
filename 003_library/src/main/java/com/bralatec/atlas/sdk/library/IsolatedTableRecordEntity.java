/*
 * Table record entity that creates a requested field when it does not exist yet.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Value;

import ru.bralatec.mibsdk.local.LocalClient;

class IsolatedTableRecordEntity extends TableRecordEntity {

    protected IsolatedTableRecordEntity(String name, String path, String parentPath, LocalClient lc, 
            ConnectionEntityCache connection_entity_cache, ValueCache value_cache, String home_path) {
        super(name,path,parentPath,lc,connection_entity_cache,value_cache,home_path);
    }

    /**
     * Returns the existing field, or builds a ValueImpl at the record's MIB base path plus
     * Utils.screenKeyPath(name, true), registers it with putNewField and returns it.
     */
    @Override
    public Value getField(String name, GenericContainer container) {
        ValueImpl result = super.getFieldWithoutCreating(name, container);
        if (result==null) {
            final String path = super.getMibPathBase()+Utils.screenKeyPath(name,true);
            result = new ValueImpl(name,path);
            super.putNewField(result);
        }
        return result;
    }
}
