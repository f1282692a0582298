/*
 * Caches wrapper objects for groups, variables, tables, control switches and their statistics
 * counterparts. Each kind has one HashMap keyed by path and its own read/write lock. Every get
 * method looks up under the read lock and, on a miss, moves to the write lock, looks again, then
 * builds the wrapper and stores it, so all callers asking for one path get the same object. The
 * wrapper is built around an entity that is either passed in or fetched from the container's
 * connection entity cache. Control switches are kept in two maps in step: one by path and one
 * grouped by control path. close releases every cached object and empties all maps.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ContainerEntityCache {

    /**
     * The owning container, handed to every wrapper built here and used to reach the connection
     * entity cache; close sets it to null.
     */
    private GenericContainer container;

    //Коллекция объектов, представляющих группы
    private final Map<String, GroupImpl> groups = new HashMap<String, GroupImpl>();
    /**
     * Every map has its own lock pair, so work on one kind of entity never blocks another kind.
     */
    private final ReentrantReadWriteLock groups_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock groups_read_lock = groups_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock groups_write_lock = groups_rwlock.writeLock();

    //Коллекция объектов, представляющих считывающие переменные
    private final Map<String, VariableImpl> variables = new HashMap<String, VariableImpl>();
    private final ReentrantReadWriteLock variables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock variables_read_lock = variables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock variables_write_lock = variables_rwlock.writeLock();

    //Коллекция объектов, представляющих считывающие таблицы
    private final Map<String, TableImpl> tables = new HashMap<String, TableImpl>();
    private final ReentrantReadWriteLock tables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock tables_read_lock = tables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock tables_write_lock = tables_rwlock.writeLock();

    //Коллекция объектов, представляющих управляющие переключатели
    private final Map<String, SwitchImpl> switchesMap = new HashMap<String, SwitchImpl>();
    private final ReentrantReadWriteLock switchesMap_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock switchesMap_read_lock = switchesMap_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock switchesMap_write_lock = switchesMap_rwlock.writeLock();

    //Коллекция объектов, представляющих статистические переменные
    private final Map<String, StatisticsVariableImpl> statVariables = new HashMap<String, StatisticsVariableImpl>();
    private final ReentrantReadWriteLock statVariables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statVariables_read_lock = statVariables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock statVariables_write_lock = statVariables_rwlock.writeLock();

    //Коллекция объектов, представляющих статистические таблицы
    private final Map<String, StatisticsTableImpl> statTables = new HashMap<String, StatisticsTableImpl>();
    private final ReentrantReadWriteLock statTables_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statTables_read_lock = statTables_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock statTables_write_lock = statTables_rwlock.writeLock();

    //Коллекция объектов, представляющих статистические переключатели
    private final Map<String, StatisticsSwitchImpl> statSwitches = new HashMap<String, StatisticsSwitchImpl>();
    private final ReentrantReadWriteLock statSwitches_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statSwitches_read_lock = statSwitches_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock statSwitches_write_lock = statSwitches_rwlock.writeLock();

    //Мап мапов объектов, представляющих управляющие переключатели
    private final Map<String, Map<String, SwitchImpl>> switches = new HashMap<String, Map<String, SwitchImpl>>();
    private final ReentrantReadWriteLock switches_rwlock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock switches_read_lock = switches_rwlock.readLock();
    private final ReentrantReadWriteLock.WriteLock switches_write_lock = switches_rwlock.writeLock();

    protected ContainerEntityCache(GenericContainer container) {
        this.container = container;
    }

    /**
     * Returns the cached group for path, creating it at most once per path. The key is path alone;
     * name and parent_path are used only when entity is null, to fetch the entity from the
     * connection entity cache. Example: two threads miss on "a/b" at once and both release the
     * read lock. One gets the write lock and stores the group; the other then finds it on the
     * second lookup and returns that same object.
     */
    protected GroupImpl getGroup(String name, String path, String parent_path, GroupEntity entity) {
        GroupImpl res = null;
        groups_read_lock.lock();
        try {
            res = groups.get(path);
            if (res == null) {
                // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, and asking
                // for the write lock while holding the read lock would block forever, so the read
                // lock is dropped first.
                groups_read_lock.unlock();
                groups_write_lock.lock();
                try {
                    // The second lookup is needed because another thread may have stored this path
                    // between the read unlock and the write lock.
                    res = groups.get(path);
                    if (res == null) {
                        if (entity != null)
                            res = new GroupImpl(entity, container);
                        else
                            res = new GroupImpl(container.getConnectionEntityCache().getGroup(name, path, parent_path), container);
                        groups.put(path, res);
                    }
                } finally {
                    // Taking the read lock before releasing the write lock is a downgrade, which
                    // ReentrantReadWriteLock allows. It keeps the outer finally's unlock balanced,
                    // including when building the wrapper throws.
                    groups_read_lock.lock();
                    groups_write_lock.unlock();
                }
            }
        } finally {
            groups_read_lock.unlock();
        }
        return res;
    }

    /**
     * A plain read-locked lookup; returns null for a path that was never cached or was emptied by
     * close.
     */
    protected GroupImpl getGroupNO(String path) { // lookup only, nothing is created
        groups_read_lock.lock();
        try {
            return groups.get(path);
        } finally {
            groups_read_lock.unlock();
        }
    }

    /**
     * Uses the same double-checked pattern as getGroup, but the wrapper is always built from the
     * given entity; name and parent_path are not read.
     */
    protected VariableImpl getVariable(String name, String path, String parent_path, VariableEntity entity) {
        VariableImpl res = null;
        variables_read_lock.lock();
        try {
            res = variables.get(path);
            if (res == null) {
                variables_read_lock.unlock();
                variables_write_lock.lock();
                try {
                    res = variables.get(path);
                    if (res == null) {
                        res = new VariableImpl(entity, container);
                        variables.put(path, res);
                    }
                } finally {
                    variables_read_lock.lock();
                    variables_write_lock.unlock();
                }
            }
        } finally {
            variables_read_lock.unlock();
        }
        return res;
    }

    /**
     * Returns null for a path that was never cached or was emptied by close.
     */
    protected VariableImpl getVariableNO(String path) { // lookup only, nothing is created
        variables_read_lock.lock();
        try {
            return variables.get(path);
        } finally {
            variables_read_lock.unlock();
        }
    }

    /**
     * Like getVariable: the wrapper is built from the given entity, and name and parent_path are
     * not read.
     */
    protected TableImpl getTable(String name, String path, String parent_path, TableEntity entity) {
        TableImpl res = null;
        tables_read_lock.lock();
        try {
            res = tables.get(path);
            if (res == null) {
                tables_read_lock.unlock();
                tables_write_lock.lock();
                try {
                    res = tables.get(path);
                    if (res == null) {
                        res = new TableImpl(entity, container);
                        tables.put(path, res);
                    }
                } finally {
                    tables_read_lock.lock();
                    tables_write_lock.unlock();
                }
            }
        } finally {
            tables_read_lock.unlock();
        }
        return res;
    }

    protected TableImpl getTableNO(String path) { // lookup only, nothing is created
        tables_read_lock.lock();
        try {
            return tables.get(path);
        } finally {
            tables_read_lock.unlock();
        }
    }

    /**
     * Returns the switches registered under control path ctrlPath. On a miss, an empty inner map
     * is stored, so a later getSwitch for that control fills this same map. The snapshot is taken
     * while the read lock is still held, because getSwitch adds to inner maps under the write
     * lock. Example: after switches "c/s1" and "c/s2" are created with control path "c", this
     * returns a map holding those two paths.
     */
    protected Map<String, SwitchImpl> getSwitches(String ctrlPath) {
        Map<String, SwitchImpl> res = null;
        switches_read_lock.lock();
        try {
            res = switches.get(ctrlPath);
            if (res == null) {
                switches_read_lock.unlock();
                switches_write_lock.lock();
                try {
                    res = switches.get(ctrlPath);
                    if (res == null) {
                        res = new HashMap<String, SwitchImpl>();
                        switches.put(ctrlPath, res);
                    }
                } finally {
                    switches_read_lock.lock();
                    switches_write_lock.unlock();
                }
            }
            res = new HashMap<String, SwitchImpl>(res); // a copy is returned, the cached map stays untouched
        } finally {
            switches_read_lock.unlock();
        }
        return res;
    }

    /**
     * Switches are cached by path in switchesMap under their own lock; a new switch is also put
     * into the per-control map in switches under its control path.
     */
    protected SwitchImpl getSwitch(String name, String path, String parent_path, SwitchEntity entity) {
        SwitchImpl res = null;
        switchesMap_read_lock.lock();
        try {
            res = switchesMap.get(path);
            if (res == null) {
                switchesMap_read_lock.unlock();
                switchesMap_write_lock.lock();
                try {
                    res = switchesMap.get(path);
                    if (res == null) {
                        // Only this branch adds to switches, so a switch appears in a control's
                        // inner map only after it is already in switchesMap.
                        res = new SwitchImpl(entity, container);
                        switchesMap.put(path, res);
                        // Read before the switches lock is taken, since the first read goes to the MIB.
                        String ctrl_path = entity.getCtrlPath(container);
                        // Lock order is switchesMap before switches, as in clearSwitches.
                        switches_write_lock.lock();
                        try {
                            // The inner map may already exist, created empty by getSwitches or by
                            // an earlier switch of the same control.
                            Map<String, SwitchImpl> sws = switches.get(ctrl_path);
                            if (sws == null) {
                                sws = new HashMap<String, SwitchImpl>();
                                switches.put(ctrl_path, sws);
                            }
                            // Keyed by switch path; a second switch with the same path never gets
                            // here, because the switchesMap lookup above already returned the
                            // first one.
                            sws.put(path, res);
                        } finally {
                            switches_write_lock.unlock();
                        }
                    }
                } finally {
                    switchesMap_read_lock.lock();
                    switchesMap_write_lock.unlock();
                }
            }
        } finally {
            switchesMap_read_lock.unlock();
        }
        return res;
    }

    protected SwitchImpl getSwitchNO(String path) { // lookup only, nothing is created
        switchesMap_read_lock.lock();
        try {
            return switchesMap.get(path);
        } finally {
            switchesMap_read_lock.unlock();
        }
    }

    /**
     * Statistics wrappers take no entity argument. On a miss, the entity is always fetched from
     * the connection entity cache by name, path and parent_path, while the map key is path alone.
     */
    protected StatisticsVariableImpl getStatisticsVariable(String name, String path, String parent_path) {
        StatisticsVariableImpl res = null;
        statVariables_read_lock.lock();
        try {
            res = statVariables.get(path);
            if (res == null) {
                statVariables_read_lock.unlock();
                statVariables_write_lock.lock();
                try {
                    res = statVariables.get(path);
                    if (res == null) {
                        res = new StatisticsVariableImpl(container.getConnectionEntityCache().getStatisticsVariable(name, path, parent_path), container);
                        statVariables.put(path, res);
                    }
                } finally {
                    statVariables_read_lock.lock();
                    statVariables_write_lock.unlock();
                }
            }
        } finally {
            statVariables_read_lock.unlock();
        }
        return res;
    }

    /**
     * Same pattern as getStatisticsVariable, applied to statistics tables.
     */
    protected StatisticsTableImpl getStatisticsTable(String name, String path, String parent_path) {
        StatisticsTableImpl res = null;
        statTables_read_lock.lock();
        try {
            res = statTables.get(path);
            if (res == null) {
                statTables_read_lock.unlock();
                statTables_write_lock.lock();
                try {
                    res = statTables.get(path);
                    if (res == null) {
                        res = new StatisticsTableImpl(container.getConnectionEntityCache().getStatisticsTable(name, path, parent_path), container);
                        statTables.put(path, res);
                    }
                } finally {
                    statTables_read_lock.lock();
                    statTables_write_lock.unlock();
                }
            }
        } finally {
            statTables_read_lock.unlock();
        }
        return res;
    }

    /**
     * Same pattern as getStatisticsVariable. Unlike control switches, statistics switches are kept
     * in a single map only.
     */
    protected StatisticsSwitchImpl getStatisticsSwitch(String name, String path, String parent_path) {
        StatisticsSwitchImpl res = null;
        statSwitches_read_lock.lock();
        try {
            res = statSwitches.get(path);
            if (res == null) {
                statSwitches_read_lock.unlock();
                statSwitches_write_lock.lock();
                try {
                    res = statSwitches.get(path);
                    if (res == null) {
                        res = new StatisticsSwitchImpl(container.getConnectionEntityCache().getStatisticsSwitch(name, path, parent_path), container);
                        statSwitches.put(path, res);
                    }
                } finally {
                    statSwitches_read_lock.lock();
                    statSwitches_write_lock.unlock();
                }
            }
        } finally {
            statSwitches_read_lock.unlock();
        }
        return res;
    }

    /**
     * Releases every cached object and empties all maps. Each category is cleared under its own
     * write lock, one at a time; only the switches hold both of their maps' write locks together.
     */
    protected void close() {
        clearGroups();
        clearVariables();
        clearTables();
        clearSwitches();
        clearStatVariables();
        clearStatTables();
        clearStatSwitches();
        // Cleared last; the clear methods above never read container.
        container = null;
    }

    /**
     * Each group is released while the write lock is held, so no reader can obtain a group between
     * its release and the map being emptied.
     */
    private void clearGroups() {
        groups_write_lock.lock();
        try {
            if (groups != null) {
                Set<Map.Entry<String, GroupImpl>> group_set = groups.entrySet();
                Iterator<Map.Entry<String, GroupImpl>> group_it = group_set.iterator();
                while (group_it.hasNext()) {
                    // release is called once per cached object, since the map holds each path
                    // once.
                    group_it.next().getValue().release();
                }
                groups.clear();
            }
        } finally {
            groups_write_lock.unlock();
        }
    }

    /**
     * Uses the same release-then-clear pattern as clearGroups, for variables.
     */
    private void clearVariables() {
        variables_write_lock.lock();
        try {
            if (variables != null) {
                Set<Map.Entry<String, VariableImpl>> var_set = variables.entrySet();
                Iterator<Map.Entry<String, VariableImpl>> var_it = var_set.iterator();
                while (var_it.hasNext()) {
                    var_it.next().getValue().release();
                }
                variables.clear();
            }
        } finally {
            variables_write_lock.unlock();
        }
    }

    /**
     * Uses the same release-then-clear pattern as clearGroups, for tables.
     */
    private void clearTables() {
        tables_write_lock.lock();
        try {
            if (tables != null) {
                Set<Map.Entry<String, TableImpl>> table_set = tables.entrySet();
                Iterator<Map.Entry<String, TableImpl>> table_it = table_set.iterator();
                while (table_it.hasNext()) {
                    table_it.next().getValue().release();
                }
                tables.clear();
            }
        } finally {
            tables_write_lock.unlock();
        }
    }

    /**
     * Takes switchesMap's lock before switches' lock, the same order as getSwitch, so the two
     * cannot deadlock each other. Releasing goes through switchesMap only: every SwitchImpl in the
     * inner maps was also put into switchesMap by getSwitch, so each switch is released once
     * before both maps are emptied.
     */
    private void clearSwitches() {
        switchesMap_write_lock.lock();
        switches_write_lock.lock();
        try {
            if (switches != null) {
                Set<Map.Entry<String, SwitchImpl>> switches_set = switchesMap.entrySet();
                Iterator<Map.Entry<String, SwitchImpl>> switches_it = switches_set.iterator();
                while (switches_it.hasNext()) {
                    switches_it.next().getValue().release();
                }
                switches.clear();
                switchesMap.clear();
            }
        } finally {
            // The locks are released in the reverse order of taking them.
            switches_write_lock.unlock();
            switchesMap_write_lock.unlock();
        }
    }

    /**
     * Uses the same release-then-clear pattern as clearGroups, for statistics variables.
     */
    private void clearStatVariables() {
        statVariables_write_lock.lock();
        try {
            if (statVariables != null) {
                Set<Map.Entry<String, StatisticsVariableImpl>> statvar_set = statVariables.entrySet();
                Iterator<Map.Entry<String, StatisticsVariableImpl>> statvar_it = statvar_set.iterator();
                while (statvar_it.hasNext()) {
                    statvar_it.next().getValue().release();
                }
                statVariables.clear();
            }
        } finally {
            statVariables_write_lock.unlock();
        }
    }

    /**
     * Uses the same release-then-clear pattern as clearGroups, for statistics tables.
     */
    private void clearStatTables() {
        statTables_write_lock.lock();
        try {
            if (statTables != null) {
                Set<Map.Entry<String, StatisticsTableImpl>> statTables_set = statTables.entrySet();
                Iterator<Map.Entry<String, StatisticsTableImpl>> statTables_it = statTables_set.iterator();
                while (statTables_it.hasNext()) {
                    statTables_it.next().getValue().release();
                }
                statTables.clear();
            }
        } finally {
            statTables_write_lock.unlock();
        }
    }

    /**
     * Uses the same release-then-clear pattern as clearGroups, for statistics switches.
     */
    private void clearStatSwitches() {
        statSwitches_write_lock.lock();
        try {
            if (statSwitches != null) {
                Set<Map.Entry<String, StatisticsSwitchImpl>> switches_set = statSwitches.entrySet();
                Iterator<Map.Entry<String, StatisticsSwitchImpl>> switches_it = switches_set.iterator();
                while (switches_it.hasNext()) {
                    switches_it.next().getValue().release();
                }
                statSwitches.clear();
            }
        } finally {
            statSwitches_write_lock.unlock();
        }
    }

}
