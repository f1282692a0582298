/*
 * Receives MIB change notifications for one application home path and pushes each change into the
 * value cache, the entity cache, switch, variable, group and table entities, the log-level and
 * debug option handlers, and the statistics manager. The constructor binds this listener to the
 * path and close unbinds it. onChanging runs before a change and answers false for removals or
 * renames of paths that the imperative checker of the home path's container flags. onChange then
 * sends each event to a handler for that event, skipping paths that contain the home path followed
 * by '@' and the @libs subtree. Table records whose imperative check fails are held in new_records
 * and checked again when a group appears inside them.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.NotifyDescriptor;
import ru.bralatec.mibsdk.local.SmartNotification;
import ru.bralatec.mibsdk.local.SmartNotificationListener;

class NotificationsHandler extends SmartNotificationListener {
    /**
     * Descriptor returned by bindNotify; close hands it back to unbindNotify.
     */
    private NotifyDescriptor notifyDesc = null;
    private SmartNotification smartNotifications = null;
    private LocalClient localClient = null;
    private ValueCache valueCache;
    private ConnectionEntityCache entityCache;
    private String libsPath;
    /**
     * Optional; stays null until setStatisticsManager is called, and every use below tests for
     * null first.
     */
    private StatisticsManager statisticsManager = null;
    private ContainerEnvironment fe;
    private String homePath;

    /**
     * Binding is the last step, after every field the callbacks read has been assigned.
     */
    protected NotificationsHandler(String path, SmartNotification smartNotification, LocalClient localClient,
                                   ValueCache valueCache, ConnectionEntityCache entityCache, ContainerEnvironment fe) {
        this.fe = fe;
        this.smartNotifications = smartNotification;
        this.localClient = localClient;
        this.valueCache = valueCache;
        this.entityCache = entityCache;
        this.homePath = path;
        this.libsPath = path + "@libs" + "/";
        bindSmartNotifications(path);
    }

    /**
     * A bind failure is only logged, and notifyDesc then stays null.
     */
    private void bindSmartNotifications(String path) {
        try {
            // 255: every event kind handled in onChange
            notifyDesc = smartNotifications.bindNotify(path, 255, this, 0);
        } catch (MibException ex) {
            Logger.getLogger(NotificationsHandler.class.getName()).log(Level.SEVERE, String.format("Cannot bind notifications for path %s; %s", path, ex.getMessage()));
        }
    }

    protected void setStatisticsManager(StatisticsManager statistics_manager) {
        statisticsManager = statistics_manager;
    }

    private boolean libsGroup(String path) {
        // A prefix test: true only when path starts with libsPath.
        return path.indexOf(libsPath) == 0;
    }

    public boolean onChanging(int event, String path, short type, String value, long user_data) {
        // Library paths are never checked and always get true.
        if (libsGroup(path)) return true;
        switch (event) {
            case 4: // value removed
            case 8: // value renamed
                // Only paths under the home path and outside its '@' areas are checked; the first
                // container that the set for homePath yields supplies the imperative checker.
                if (path.indexOf(homePath) == 0) {
                    if (path.indexOf(homePath + '@') < 0) {
                        Set<GenericContainer> containers = GenericContainer.get(homePath);
                        if (containers.size() > 0) {
                            GenericContainer container = containers.iterator().next();
                            // The value is read through the value cache before the imperative
                            // check; an empty container set skips both the read and the check.
                            valueCache.getValue(path, container, true);
                            if (container.getImperativeChecker().isImperative(path)) return false;
                        }
                    }
                }
                break;
            case 32: // group removed
            case 64: // group renamed
                // Group removals and renames get the same test, without the value read.
                if (path.indexOf(homePath) == 0) {
                    if (path.indexOf(homePath + '@') < 0) {
                        Set<GenericContainer> containers = GenericContainer.get(homePath);
                        GenericContainer container = null;
                        if (containers.size() > 0) {
                            container = containers.iterator().next();
                            if (container.getImperativeChecker().isImperative(path)) return false;
                        }
                    }
                }
                break;
        }
        // Other events, paths outside the home path and paths not flagged as imperative all yield
        // true.
        return true;
    }

    /**
     * Depth-first walk: each subgroup path is the parent path plus the name and '/', so "/app/g/"
     * with subgroup "s" recurses into "/app/g/s/". A group's variables are loaded only after all
     * its subgroups, and a null group ends the recursion.
     */
    private void readGroup(GroupEntity group, GenericContainer container) {
        if (group != null) {
            String groupPath = group.getMIBPath();
            String[] groups = group.readGroupNames(container);
            for (String subGroupName : groups) {
                String path = groupPath + subGroupName + '/';
                GroupEntity subGroup = entityCache.getGroup(subGroupName, path, groupPath);
                readGroup(subGroup, container);
            }
            List<String> vars = group.readVariableNames(container);
            for (String varName : vars) {
                valueCache.getValue(groupPath + varName, container, true);
            }
        }
    }

    public void onChange(int event, String path, short type, String value, long user_data) {
        try {
            // Paths that contain homePath+'@' anywhere, and the libs subtree, are ignored; event
            // codes not listed below fall through with no effect.
            if ((path.indexOf(homePath + '@') < 0)
                    && !libsGroup(path)) {
                // The zero terminator is stripped from the raw value before any handler sees it.
                String str_value = Utils.chopZeroTerminator(value);
                switch (event) {
                    case 2:
                        onCreateValue(path, str_value, type);
                        break;
                    case 1:
                        onSetValue(path, str_value, type);
                        break;
                    case 4:
                        onRemoveValue(path);
                        break;
                    case 8:
                        onRenameValue(path, str_value);
                        break;
                    case 128:
                        onGroup(path, type);
                        break;
                    case 16:
                        onCreateGroup(path, false);
                        break;
                    case 32:
                        onRemoveGroup(path);
                        break;
                    case 64:
                        onRenameGroup(path, str_value);
                        break;
                }
            }
        } catch (Throwable ex) {
            String stack = Utils.getExMsg(ex);
            Logger.getLogger(NotificationsHandler.class.getName()).log(Level.SEVERE, String.format("On handle notification in notification handler catched exception: %s", stack));
        }
    }


    /**
     * A failed unbind is logged and does not stop super.delete() or the clearing of the
     * references.
     */
    protected void close() {
        try {
            if (smartNotifications != null)
                smartNotifications.unbindNotify(notifyDesc);
        } catch (MibException ex) {
            Logger.getLogger(NotificationsHandler.class.getName()).log(Level.SEVERE, String.format("Cannot unbind notifications ; %s", ex.getMessage()));
        }
        super.delete();
        smartNotifications = null;
        notifyDesc = null;
        smartNotifications = null;
        fe = null;
    }


    private void onCreateValue(String path, String value, short type) throws MibException {
        // Order: the value cache learns of the value first, then the log-level cache, then the
        // switches. When switches exist for the path, only they are notified and the method
        // returns.
        valueCache.onCreateValue(path, value, Utils.convertType(type));
        String _value = Utils.trimQuotes(value);
        changeLogLevel(path, _value);
        Map<String, SwitchEntity> switches
                = entityCache.getSwitchesNO(path);
        if (switches != null) {
            Set<Map.Entry<String, SwitchEntity>> entity_set = switches.entrySet();
            Iterator<Map.Entry<String, SwitchEntity>> it = entity_set.iterator();
            while (it.hasNext()) {
                it.next().getValue().onChangeSwitchState(Utils.trimQuotes(value));
            }
            return;
        }
        // For "/app/t/i@3/x", groupPath is "/app/t/i@3/" and name is "i@3", so values inside table
        // records return here; for "/app/g/x", name is "g" and processing goes on.
        int endOfPath = path.lastIndexOf("/") + 1;
        String groupPath = path.substring(0, endOfPath);
        int startOfGroupName = groupPath.lastIndexOf("/", groupPath.length() - 2) + 1;
        String name = path.substring(startOfGroupName, groupPath.length() - 1);
        if (name.indexOf("i@") == 0) return;
        // name is now the value name and groupPath its parent, "x" and "/app/g/" in the second
        // example.
        endOfPath = path.lastIndexOf("/") + 1;
        name = path.substring(endOfPath);
        groupPath = path.substring(0, endOfPath);
        VariableEntity var = entityCache.getVariable(name, path, groupPath);
        // The variable is notified only under the home path and only when a container is
        // registered for it.
        if (var != null)
            if (path.indexOf(homePath) == 0) {
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0) {
                    GenericContainer c = containers.iterator().next();
                    var.onChange(c.getImperativeChecker());
                }
            }
    }

    private void onRemoveValue(String path) {
        // Imperative subpaths under the removed value are dropped before the value cache forgets
        // the value.
        if (path.indexOf(homePath) == 0) {
            Set<GenericContainer> containers = GenericContainer.get(homePath);
            if (containers.size() > 0)
                containers.iterator().next().getImperativeChecker().removeSubPaths(path);
        }
        valueCache.onRemoveValue(path);
        Map<String, SwitchEntity> switches
                = entityCache.getSwitchesNO(path);
        // Switches controlled by this value lose their control, and the variable step below is
        // then skipped.
        if (switches != null) {
            Set<Map.Entry<String, SwitchEntity>> entity_set = switches.entrySet();
            Iterator<Map.Entry<String, SwitchEntity>> it = entity_set.iterator();
            while (it.hasNext()) {
                it.next().getValue().onRemoveSwitchCtrl();
            }
            return;
        }
        // Same record test as in onCreateValue: a value whose parent group name starts with "i@"
        // is not passed to a variable entity.
        int endOfPath = path.lastIndexOf("/") + 1;
        String groupPath = path.substring(0, endOfPath);
        int startOfGroupName = groupPath.lastIndexOf("/", groupPath.length() - 2) + 1;
        String name = path.substring(startOfGroupName, groupPath.length() - 1);
        if (name.indexOf("i@") == 0) return;
        VariableEntity var = entityCache.getVariableNO(path);
        if (var != null)
            if (path.indexOf(homePath) == 0) {
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0) {
                    GenericContainer c = containers.iterator().next();
                    var.onChange(c.getImperativeChecker());
                }
            }
    }

    private void onRenameValue(String path, String new_name) {
        int last_index = path.lastIndexOf("/") + 1;
        // Quotes around the new name are trimmed, so "/app/g/x" renamed to y gives "/app/g/y".
        String new_path = path.substring(0, last_index) + Utils.trimQuotes(new_name);
        // Checker subpaths move to the new path before the value cache is updated.
        if (path.indexOf(homePath) == 0) {
            Set<GenericContainer> containers = GenericContainer.get(homePath);
            if (containers.size() > 0)
                containers.iterator().next().getImperativeChecker().renameSubPaths(path, new_path);
        }
        valueCache.onRenameValue(path, new_path);
        Map<String, SwitchEntity> switches = entityCache.getSwitchesNO(path);
        // Switches on the old path are tested first; if any exist they get onRemoveSwitchCtrl and
        // the method ends. Only otherwise are switches on the new path given onCreateSwitchCtrl.
        if (switches != null) {
            Set<Map.Entry<String, SwitchEntity>> entity_set = switches.entrySet();
            Iterator<Map.Entry<String, SwitchEntity>> it = entity_set.iterator();
            while (it.hasNext()) {
                it.next().getValue().onRemoveSwitchCtrl();
            }
            return;
        }
        switches = entityCache.getSwitchesNO(new_path);
        if (switches != null) {
            Set<Map.Entry<String, SwitchEntity>> entity_set = switches.entrySet();
            Iterator<Map.Entry<String, SwitchEntity>> it = entity_set.iterator();
            while (it.hasNext()) {
                it.next().getValue().onCreateSwitchCtrl();
            }
            return;
        }

        int endOfPath = path.lastIndexOf("/") + 1;
        String groupPath = path.substring(0, endOfPath);
        int startOfGroupName = groupPath.lastIndexOf("/", groupPath.length() - 2) + 1;
        String name = path.substring(startOfGroupName, groupPath.length() - 1);
        if (name.indexOf("i@") == 0) return;
        // The old and the new variable entity, when cached, are both told of the change; the
        // home-path test uses the old path, which has the same parent as the new one.
        VariableEntity var = entityCache.getVariableNO(path);
        if (var != null)
            if (path.indexOf(homePath) == 0) {
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0) {
                    GenericContainer c = containers.iterator().next();
                    var.onChange(c.getImperativeChecker());
                }
            }
        VariableEntity new_var = entityCache.getVariableNO(new_path);
        if (new_var != null)
            if (path.indexOf(homePath) == 0) {
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0) {
                    GenericContainer c = containers.iterator().next();
                    new_var.onChange(c.getImperativeChecker());
                }
            }
    }

    private void changeLogLevel(String path, String value) {
        // Only paths ending in "LogLevel" are recorded, and any error while parsing or adding the
        // level is swallowed.
        if (path.endsWith("LogLevel"))
            try {
                fe.getLogLevelCache().addValue(path, TraceImpl.V3LogLevel.value(value));
            } catch (Throwable ex) {
            }
    }

    private void onSetValue(String path, String value, short type) throws MibException {
        valueCache.onSetValue(path, value, Utils.convertType(type));
        String _value = Utils.trimQuotes(value);
        changeLogLevel(path, _value);
        // Every set value goes to the log-level and debug option handlers, with the unquoted value
        // and the raw type.
        AtlasLogLevelCache.onSetValue(entityCache.getLocalClient(), path, _value, type);
        DebugOptions.onSetValue(entityCache.getLocalClient(), path, _value, type);
        // A StatisticsInterval value that is not an integer leaves the interval unchanged.
        if (statisticsManager != null && path.endsWith("/Configuration/StatisticsInterval")) {
            try {
                statisticsManager.setStatisticsInterval(Integer.parseInt(_value));
            } catch (Throwable ex) {
            }
        }
        try {
            // A value that parses to zero resets the path's statistics: with type 12, "0.4"
            // truncates to 0 and triggers a reset, while non-numeric text throws and is ignored.
            long lvalue = 0;
            // type 12 holds a floating point value
            if (type == 12) lvalue = (long) Double.parseDouble(_value);
            else lvalue = Long.parseLong(_value);
            if (lvalue == 0 && statisticsManager != null) statisticsManager.onResetValue(path);
        } catch (Throwable ex) {
        }
        Map<String, SwitchEntity> switches
                = entityCache.getSwitchesNO(path);
        // As on creation, switches take the unquoted value and end the method when present.
        if (switches != null) {
            Set<Map.Entry<String, SwitchEntity>> entity_set = switches.entrySet();
            Iterator<Map.Entry<String, SwitchEntity>> it = entity_set.iterator();
            while (it.hasNext()) {
                it.next().getValue().onChangeSwitchState(_value);
            }
            return;
        }
        // Unlike creation and removal, no record check is made here; any cached variable entity
        // under the home path is notified.
        VariableEntity var = entityCache.getVariableNO(path);
        if (var != null)
            if (path.indexOf(homePath) == 0) {
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0) {
                    GenericContainer c = containers.iterator().next();
                    var.onChange(c.getImperativeChecker());
                }
            }
    }

    /**
     * Imperative sets per group path, filled on the first request and then reused from the map.
     */
    private final Map<String, Set<String>> group_imperatives = new HashMap<>();

    private Set<String> getImperatives(GenericContainer container, String group_path) {
        // A null set from the checker counts as missing, so that path is asked again on each call.
        Set<String> res = group_imperatives.get(group_path);
        if (res == null) {
            res = container.getImperativeChecker().getImperatives(group_path);
            group_imperatives.put(group_path, res);
        }
        return res;
    }

    private void onUpdateTableRecord(String record_path) {
        // Paths too short for the index arithmetic, such as an empty one, throw
        // StringIndexOutOfBoundsException and are ignored.
        try {
            // record_path ends in '/': for "/app/t/i@3/", groupPath is "/app/t/" and name is
            // "i@3". Paths whose last segment does not start with "i@" are ignored.
            int endOfPath = record_path.lastIndexOf("/", record_path.length() - 2) + 1;
            String groupPath = record_path.substring(0, endOfPath);
            String name = record_path.substring(endOfPath, record_path.length() - 1);
            if (name.indexOf("i@") == 0) {
                AtlasLogLevelCache.onGroup(entityCache.getLocalClient(), record_path);
                DebugOptions.onGroup(entityCache.getLocalClient(), record_path);
                TableEntity table = entityCache.getTableNO(groupPath);
                if (table != null)
                    if (record_path.indexOf(homePath) == 0) {
                        Set<GenericContainer> containers = GenericContainer.get(homePath);
                        if (containers.size() > 0) {
                            GenericContainer c = containers.iterator().next();
                            // A record that passes its imperative update leaves new_records and
                            // one that fails is added, so a later group creation retries it; with
                            // no container the record is dropped from the set.
                            if (table.onUpdateRecord(name, getImperatives(c, record_path)))
                                new_records.remove(record_path);
                            else new_records.add(record_path);
                        } else new_records.remove(record_path);
                    }
            }
        } catch (StringIndexOutOfBoundsException ex) {
        }
    }

    private void onGroup(String path, short type) {
        onUpdateTableRecord(path);
    }

    /**
     * Record paths whose imperative check failed on creation or update; onCreateGroup retries a
     * record when a group appears inside it.
     */
    private final Set<String> new_records = new HashSet<String>();

    /**
     * When rename is true the record is added without the imperative check, because onRenameGroup
     * has already moved the checker paths.
     */
    private void onCreateGroup(String path, boolean rename) {
        try {
            TableEntity table;
            // Same split as in onUpdateTableRecord: groupPath is the parent and name the last
            // segment.
            int endOfPath = path.lastIndexOf("/", path.length() - 2) + 1;
            String groupPath = path.substring(0, endOfPath);
            String name = path.substring(endOfPath, path.length() - 1);
            if (name.indexOf("i@") == 0) {
                table = entityCache.getTableNO(groupPath);
                if (table != null) {
                    if (path.indexOf(homePath) == 0) {
                        if (rename)
                            table.onAddRecord(name);
                        else {
                            Set<GenericContainer> containers = GenericContainer.get(homePath);
                            if (containers.size() > 0) {
                                GenericContainer c = containers.iterator().next();
                                // A record that fails the check is kept in new_records; with no
                                // container, nothing is recorded.
                                if (!table.onAddRecordWithImperativeCheck(name, c.getImperativeChecker()))
                                    new_records.add(path);
                                else
                                    new_records.remove(path);
                            }
                        }
                    }
                }
                return;
            }
            // A non-record group that is itself a table is marked as existing, and its parent is
            // re-evaluated as a record.
            table = entityCache.getTableNO(path);
            if (table != null) {
                table.isExist(true);
                onUpdateTableRecord(groupPath);
            }
            // A parent record that failed its check earlier is checked again now that it has a new
            // subgroup.
            if (new_records.contains(groupPath)) onUpdateTableRecord(groupPath);
            GroupEntity group = entityCache.getGroupNO(groupPath);
            if (group != null)
                if (path.indexOf(homePath) == 0) {
                    Set<GenericContainer> containers = GenericContainer.get(homePath);
                    if (containers.size() > 0) {
                        GenericContainer c = containers.iterator().next();
                        group.onAddGroup(name, c.getImperativeChecker());
                    }
                }
        } catch (StringIndexOutOfBoundsException ex) {
        }
    }

    private void onRemoveGroup(String path) {
        try {
            TableEntity table;
            int endOfPath = path.lastIndexOf("/", path.length() - 2) + 1;
            String groupPath = path.substring(0, endOfPath);
            String name = path.substring(endOfPath, path.length() - 1);
            ImperativeChecker ic = null;
            {
                // The checker is fetched for any path, but subpaths are removed only for paths
                // under the home path; the checker still goes to the table or group below.
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0) ic = containers.iterator().next().getImperativeChecker();
            }
            if (path.indexOf(homePath) == 0)
                if (ic != null) ic.removeSubPaths(path);
            try {
                // Removing a record drops it from new_records and from the table; the early return
                // still runs the finally block.
                if (name.indexOf("i@") == 0) {
                    AtlasLogLevelCache.onRemoveGroup(entityCache.getLocalClient(), path);
                    DebugOptions.onRemoveGroup(entityCache.getLocalClient(), path);
                    table = entityCache.getTableNO(groupPath);
                    if (table != null) {
                        new_records.remove(path);
                        table.onRemoveRecordWithImperativeCheck(name, ic);
                    }
                    return;
                }
                // A removed table group is marked as not existing, and its parent is re-evaluated
                // as a record.
                table = entityCache.getTableNO(path);
                if (table != null) {
                    table.isExist(false);
                    onUpdateTableRecord(groupPath);
                }
                GroupEntity group = entityCache.getGroupNO(groupPath);
                if (group != null)
                    group.onRemoveGroup(name, ic);
            } finally {
                // Statistics for the path and the local client's copy of the group are removed
                // only when a statistics manager is set; a MibException from removeGroup is
                // ignored.
                if (statisticsManager != null) {
                    statisticsManager.removePath(path);
                    try {
                        localClient.removeGroup(path);
                    } catch (MibException ex) {
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException ex) {
        }
    }

    /**
     * A group rename moves the imperative subpaths to the new path first, since the removal drops
     * those left under the old one; it is then handled as remove, then re-check, then create
     * under the new name.
     */
    private void onRenameGroup(String path, String newName) {
        try {
            String _newName = Utils.trimQuotes(newName);
            // Log-level handlers see the rename as a rename, and debug options see it as a
            // removal.
            AtlasLogLevelCache.onRenameGroup(entityCache.getLocalClient(), path, _newName);
            DebugOptions.onRemoveGroup(entityCache.getLocalClient(), path);
            int endOfPath = path.lastIndexOf("/", path.length() - 2) + 1;
            // For "/app/old/" renamed to "new", newPath is "/app/new/".
            String newPath = path.substring(0, endOfPath) + _newName + "/";
            GenericContainer container = null;
            // Outside the home path container stays null, so no subpaths move and checkExist only
            // marks the group.
            if (path.indexOf(homePath) == 0) {
                Set<GenericContainer> containers = GenericContainer.get(homePath);
                if (containers.size() > 0)
                    container = containers.iterator().next();
            }
            if (container != null)
                container.getImperativeChecker().renameSubPaths(path, newPath);
            onRemoveGroup(path);
            // The existence walk runs before onCreateGroup, so entities under the new path are
            // marked before the create step.
            checkExist(newPath, container);
            onCreateGroup(newPath, true);
        } catch (StringIndexOutOfBoundsException ex) {
        }
    }

    /**
     * Recursively marks a cached group as existing. Given a container, it also sets each cached
     * variable's existence from a reloaded value and then descends into each subgroup as path +
     * name + '/'. A group missing from the entity cache ends the walk.
     */
    private void checkExist(String path, GenericContainer container) {
        GroupEntity group = entityCache.getGroupNO(path);
        if (group != null) {
            group.isGroupExist();
            if (container != null) {
                for (String varName : group.readVariableNames(container)) {
                    VariableEntity var = entityCache.getVariableNO(path + varName);
                    if (var != null) {
                        var.isExist(valueCache.getValueReload(path + varName, container).hasValue());
                    }
                }
                for (String groupName : group.readGroupNames(container)) {
                    checkExist(path + groupName + '/', container);
                }
            }
        }
    }

}
