/*
 * Binds a shared StatisticsTableEntity to one container and exposes it as a StatisticsTable. Each
 * table operation first passes the entity to Utils.checkEntity, then calls the entity with this
 * object's container, so alarms and record wrappers go to that container. Lookups and removals by
 * QName use the QName's toString() as a string key.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.mib.TableIndex;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTableRecord;

import javax.xml.namespace.QName;

class StatisticsTableImpl extends ContainerEntity implements StatisticsTable  {

    private StatisticsTableEntity entity;
    protected StatisticsTableImpl(StatisticsTableEntity entity, GenericContainer container){
        super(container);
        this.entity = entity;
    }
    /**
     * Copy constructor: shares the same entity and takes the container through the ContainerEntity
     * copy constructor.
     */
    protected StatisticsTableImpl(StatisticsTableImpl stat_table){
        super(stat_table);
        entity = stat_table.entity;
    }
    /**
     * Shares the other table's entity but binds this wrapper to a different container.
     */
    protected StatisticsTableImpl(StatisticsTableImpl stat_table, GenericContainer container){
        super(container);
        entity = stat_table.entity;
    }
    public StatisticsTableRecord getRecordByDwordKey(long key){
        Utils.checkEntity(entity);
        return entity.getRecordByDwordKey(key, super.getContainer());
    }
    public StatisticsTableRecord getRecordByDword64Key(long key){
        Utils.checkEntity(entity);
        return entity.getRecordByDword64Key(key, super.getContainer());
    }
    public StatisticsTableRecord getRecordByIntKey(int key){
        Utils.checkEntity(entity);
        return entity.getRecordByIntKey(key, super.getContainer());
    }
    public StatisticsTableRecord getRecordByInt64Key(long key){
        Utils.checkEntity(entity);
        return entity.getRecordByInt64Key(key, super.getContainer());
    }
    public StatisticsTableRecord getRecordByStringKey(String key){
        Utils.checkEntity(entity);
        return entity.getRecordByStringKey(key, super.getContainer());
    }
    /**
     * QName.toString() gives "{namespace}local", or just the local part when there is no
     * namespace, and that text is used as the string key.
     */
    public StatisticsTableRecord getRecordByQNameKey(QName key){
        Utils.checkEntity(entity);
        return entity.getRecordByStringKey(key.toString(), super.getContainer());
    }
    public StatisticsTableRecord getRecordByEnumKey(Object key){
        Utils.checkEntity(entity);
        return entity.getRecordByEnumKey(key, super.getContainer());
    }
    /**
     * The record must be a StatisticsTableRecordImpl, because the entity casts it to that type.
     */
    public void removeRecord(StatisticsTableRecord record){
        Utils.checkEntity(entity);
        entity.removeRecord(record, super.getContainer());
    }
    public void removeRecordByDwordKey(long key){
        Utils.checkEntity(entity);
        entity.removeRecordByDwordKey(key, super.getContainer());
    }
    public void removeRecordByDword64Key(long key){
        Utils.checkEntity(entity);
        entity.removeRecordByDword64Key(key, super.getContainer());
    }
    public void removeRecordByIntKey(int key){
        Utils.checkEntity(entity);
        entity.removeRecordByIntKey(key, super.getContainer());
    }
    public void removeRecordByInt64Key(long key){
        Utils.checkEntity(entity);
        entity.removeRecordByInt64Key(key, super.getContainer());
    }
    public void removeRecordByEnumKey(Object key){
        Utils.checkEntity(entity);
        entity.removeRecordByEnumKey(key, super.getContainer());
    }
    public void removeRecordByStringKey(String key){
        Utils.checkEntity(entity);
        entity.removeRecordByStringKey(key, super.getContainer());
    }

    public void removeRecordByQNameKey(QName key){
        Utils.checkEntity(entity);
        entity.removeRecordByStringKey(key.toString(), super.getContainer());
    }
    public String getName(){
        Utils.checkEntity(entity);
        return entity.getName();
    }

    public String getMIBPath(){
        Utils.checkEntity(entity);
        return entity.getMIBPath();
    }

    public void clear(){
        Utils.checkEntity(entity);
        entity.clear(super.getContainer());
    }

    /**
     * Clears the entity reference after the base is released, so any later call passes null to
     * Utils.checkEntity.
     */
    @Override
    protected void release(){
        super.release();
        entity = null;
    }
    public StatisticsTableRecord getRecordByTableIndexKey(TableIndex key){
        Utils.checkEntity(entity);
        return entity.getRecordByTableIndexKey(key, super.getContainer());
    }
    public void removeRecordByTableIndexKey(TableIndex key){
        Utils.checkEntity(entity);
        entity.removeRecordByTableIndexKey(key, super.getContainer());
    }
    /**
     * Creating an index does not use the entity, so it is not checked here.
     */
    public TableIndex createTableIndex(){
        return new TableIndexImpl();
    }
    /**
     * If TableIndexImpl rejects the name or key, the error becomes an internal-error alarm when
     * the container has core alarms, and an empty index is returned instead of throwing.
     */
    public TableIndex createTableIndex(String name, Object key) {
        try {
            return new TableIndexImpl(name, key);
        } catch (AtlasException ex) {
            if (super.getContainer() != null && super.getContainer().getCoreAlarms()!=null)
                super.getContainer().getCoreAlarms().raiseInternalError("error createTableIndex : " + ex.getDescription());
          return new TableIndexImpl();
        }
    }
    /**
     * Returns true when the entity reports that the table's MIB group exists.
     */
    public boolean hasValue(){
        Utils.checkEntity(entity);
        return entity.isGroupExist();
    }
}
