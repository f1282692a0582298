/*
 * A statistics table whose records are keyed by several named keys taken from a TableIndex, in the
 * order given to loadKeys. Each key value is turned into text, screened, and joined as
 * "i@part1@part2...". That name is then passed to the base table's getRecord and removeRecord. The
 * dword, int and enum getters and every single-key remover only raise an invalid-operation alarm,
 * while lookup by string key is inherited unchanged.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.TableIndex;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTableRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsTableMKEntity extends StatisticsTableEntity {

    private static final String typeName = "type";
    /**
     * A key with this name takes its value from the container's top business process context
     * variable instead of from the TableIndex.
     */
    protected static final String contextVar_TopBusinessProcess = "TopBusinessProcessName";
    protected static final String contextVar_Type = "ContextVar";
    private List<String> m_keys = new ArrayList<String>();
    protected StatisticsTableMKEntity(String name, String path, String parentPath,
                                     LocalClient lc, ConnectionEntityCache connection_entity_cache, String home_path) {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
    }

    protected void loadKeys(List<String> names, List<String> types){
        // Keeps the caller's list itself rather than a copy.
        m_keys = names;
    }
    
    public StatisticsTableRecord getRecordByDwordKey(long key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.getRecordByDwordKey", container.getName(), container.getType().toString());
        return null;
    }

    public StatisticsTableRecord getRecordByDword64Key(long key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.getRecordByDword64Key", container.getName(), container.getType().toString());
        return null;
    }

    public StatisticsTableRecord getRecordByIntKey(int key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.getRecordByIntKey", container.getName(), container.getType().toString());
        return null;
    }

    public StatisticsTableRecord getRecordByInt64Key(long key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.getRecordByInt64Key", container.getName(), container.getType().toString());
        return null;
    }

    public StatisticsTableRecord getRecordByEnumKey(Object key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.getRecordByEnumKey", container.getName(), container.getType().toString());
        return null;
    }
    /**
     * Builds the record name key by key, in m_keys order. For keys ["region","id"] with region =
     * "north" (a string) and id = 5, the parts are "north" and "5", giving "i@north@5" when
     * screening leaves them unchanged. A key absent from the index is skipped and its name added
     * to missedKeys, so with only id set the name is "i@5" and "region " is reported to the core
     * traces. With no parts at all the result is the empty string.
     */
    private String getRecordNameForTableIndex(TableIndex key, GenericContainer container){
        String recName = "i";
        String missedKeys = "";
        String currKeyName;
        for(Iterator<String> iterator = m_keys.iterator(); iterator.hasNext(); ) {
            currKeyName = iterator.next();
            if(currKeyName.equals(contextVar_TopBusinessProcess)){
                // The container must be non-null here. An empty top business process name counts
                // as a missed key.
                if (container.getStringContextVar(BaseContainer.ContextVar.contextVar_topBPName).isEmpty()){
                    missedKeys = missedKeys + currKeyName + " ";
                }else{
                    String key_part;
                    key_part =  container.getStringContextVar(BaseContainer.ContextVar.contextVar_topBPName);
                    key_part = Utils.screenKeyPath(key_part);
                    recName=recName+"@"+key_part;
                }
            } else {
                if (key.getKey(currKeyName) != null) {
                    String key_part;
                    switch (key.getKeyType(currKeyName)) {
                        case typeEnum:
                            // Enum values use the constant's name() text, or "Unknown" with an
                            // alarm when that fails. Types other than enum and string use
                            // toString().
                            key_part = super.getEnumPartRecName(key.getKey(currKeyName), container);
                            break;
                        case typeString:
                            key_part = (String)key.getKey(currKeyName);
                            break;
                        default:
                            key_part = key.getKey(currKeyName).toString();
                    }

                    // Each part is screened on its own, which is why the full name is later passed
                    // on with convertToScreen false.
                    key_part = Utils.screenKeyPath(key_part);
                    recName=recName+"@"+key_part;
                } else {
                    missedKeys = missedKeys + currKeyName + " ";
                }
            }
        }
        // Core traces are read only when a key was missed, and used only if the container provides
        // them.
        if (!missedKeys.isEmpty() && container.getCoreTraces()!= null){
            container.getCoreTraces().InvalidStatTableIndex(this.getName(),missedKeys);
        }
        if (recName.equals("i")) return("");
        else
        return recName;
   }
    public StatisticsTableRecord getRecordByTableIndexKey(TableIndex key, GenericContainer container) {
        String recName = getRecordNameForTableIndex(key, container);
        // A missing record is created and cached under the built name, as in the single-key table.
        return super.getRecord(recName, container, false);
    } 
    public void removeRecordByDwordKey(long key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByDwordKey", container.getName(), container.getType().toString());
    }

    public void removeRecordByDword64Key(long key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByDword64Key", container.getName(), container.getType().toString());
    }

    public void removeRecordByIntKey(int key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByIntKey", container.getName(), container.getType().toString());
    }

    public void removeRecordByInt64Key(long key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByInt64Key", container.getName(), container.getType().toString());
    }

    public void removeRecordByEnumKey(Object key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByEnumKey", container.getName(), container.getType().toString());
    }

    public void removeRecordByStringKey(String key, GenericContainer container) {
        if(container != null && container.getCoreAlarms() != null) container.getCoreAlarms().raiseInvalidOperation("StatisticsTable.removeRecordByStringKey", container.getName(), container.getType().toString());
    }

    public void removeRecordByTableIndexKey(TableIndex key, GenericContainer container) {
        // Removes a record only if it is already cached under the built name; an unknown name does
        // nothing.
        String recName = getRecordNameForTableIndex(key, container);
        super.removeRecord(recName, container);
    }
}
