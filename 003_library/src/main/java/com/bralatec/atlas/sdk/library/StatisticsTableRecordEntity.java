/*
 * Represents one table record and caches its statistics variables by name under a read/write lock,
 * giving each caller a new StatisticsVariableImpl bound to its container. A variable created on
 * first use gets the record path plus the screened name as its path. At that point the container's
 * statistics manager is asked to create the variable's linked entities. remove() marks every
 * linked statistics entity of the variables as removed, then has the manager drop the record's
 * path.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsTableRecordEntity extends BaseEntity {

    private final Map<String, StatisticsVariableEntity> variables = new HashMap<String, StatisticsVariableEntity>();
    private final ReentrantReadWriteLock variables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock variables_read_lock = variables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock variables_write_lock = variables_rwlock.writeLock();
    private static final String TABLE_RECORD = "TableRecord";

    protected StatisticsTableRecordEntity(String name, String path, String parentPath,
                                 LocalClient lc, ConnectionEntityCache connection_entity_cache, String home_path) {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
    }

    /**
     * Uses the same double-checked pattern as the table's record cache: the read lock is released
     * before the write lock is taken, and taken again before the write lock is freed.
     * createLinkedEntities runs only when the variable is first created, while the write lock is
     * held, so the container must be non-null then.
     */
    public StatisticsVariable getField(String name, GenericContainer container) {
        StatisticsVariableEntity stat_var = null;
        variables_read_lock.lock();
        try {
            stat_var = variables.get(name);
            if(stat_var==null) {
                variables_read_lock.unlock();
                variables_write_lock.lock();
                try {
                    stat_var = variables.get(name);
                    if (stat_var == null) {
                        String path = super.getMibPathBase() + Utils.screenKeyPath(name, true);
                        stat_var = new StatisticsVariableEntity(name, path, super.getMibPathBase(), super.getLocalClient(), super.getConnectionEntityCache(), super.getHomePath());
                        variables.put(name, stat_var);
                        container.getStatisticsManager().createLinkedEntities(stat_var);
                    }
                } finally {
                    // Downgrade to reader thread lock
                    variables_read_lock.lock();
                    variables_write_lock.unlock();
                }
            }
        } finally {
            variables_read_lock.unlock();
        }
        return new StatisticsVariableImpl(stat_var, container);
        }

    public StatisticsTable getStatisticsTable(String name, GenericContainer container) {
        // Appends the nested table name unscreened, with a trailing "/". The table taken from the
        // container's entity cache is then rewrapped for this container.
        String path = getMibPathBase() + name + "/";
        StatisticsTableImpl result = container.getContainerEntityCache().getStatisticsTable(name, path, getMibPathBase());
        return new StatisticsTableImpl(result, container);
    }
    /**
     * Entities are flagged under the read lock only, since the map itself does not change. The
     * manager's removePath call runs after the lock is released.
     */
    protected void remove(GenericContainer container) {
        variables_read_lock.lock();
        try {
            Set<Map.Entry<String, StatisticsVariableEntity>> stat_var_entries = variables.entrySet();
            for (Map.Entry<String, StatisticsVariableEntity> entry : stat_var_entries) {
                if(entry.getValue().getStatisticsEntitiesSet()!=null){
                    for(StatisticsEntity entity : entry.getValue().getStatisticsEntitiesSet()){
                        entity.setRemoved(true);
                    }
                }
            }
        } finally {
            variables_read_lock.unlock();
        }
        container.getStatisticsManager().removePath(getMibPathBase());
    }
    @Override
    protected void release(){
        super.release();
        variables_write_lock.lock();
        try {
            if(variables != null){
                Set<Map.Entry<String, StatisticsVariableEntity>> stat_var_entries = variables.entrySet();
                for(Map.Entry<String, StatisticsVariableEntity> entry : stat_var_entries){
                    entry.getValue().release();
                }
                variables.clear();
            }
        } finally {
            variables_write_lock.unlock();
        }
    }
   @Override
    protected String getEntityTypeString(){
        return TABLE_RECORD;
    }
 }
