/*
 * Exposes one statistics table record through its entity: each method first passes the entity to
 * Utils.checkEntity and then forwards the call to it, handing over this wrapper's container for
 * lookups and removal. The copy constructor shares the same entity instead of building a new one.
 * release clears only this wrapper's reference, after the base release has run.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTableRecord;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

class StatisticsTableRecordImpl extends ContainerEntity implements StatisticsTableRecord {

    private StatisticsTableRecordEntity entity;

    protected StatisticsTableRecordImpl(StatisticsTableRecordEntity entity, GenericContainer container) {
        super(container);
        this.entity = entity;
    }

    protected StatisticsTableRecordImpl(StatisticsTableRecordImpl stat_table_rec) {
        super(stat_table_rec);
        this.entity = stat_table_rec.entity;
    }

    public StatisticsVariable getField(String name) {
        Utils.checkEntity(entity);
        return entity.getField(name, getContainer());
    }

    public StatisticsTable getStatisticsTable(String name) {
        Utils.checkEntity(entity);
        return entity.getStatisticsTable(name, getContainer());
    }

    protected String getMIBPath() {
        Utils.checkEntity(entity);
        return entity.getMibPathBase();
    }

    protected String getName() {
        Utils.checkEntity(entity);
        return entity.getNameBase();
    }

    protected void remove() {
        Utils.checkEntity(entity);
        entity.remove(getContainer());
    }

    @Override
    protected void release() {
        super.release();
        // After this, later calls on this wrapper hand null to Utils.checkEntity.
        entity = null;
    }
}
