/*
 * Models one MIB group node and keeps per-connection caches of its child variables, subgroups,
 * tables and switches, each map behind its own read-write lock. Lookups first resolve a child
 * through the connection-wide entity cache and store it locally, then hand it to the caller's
 * container cache, which supplies the returned object. Child names are listed from the LocalClient
 * on demand, and subgroup names are cached until release. Creation and removal events flow through
 * onAddGroup, onRemoveGroup and onSelfChanging. A new subgroup stays "in creating" until its
 * imperatives hold, and only then are the parent's listeners told. onRemoveSelf tears the subtree
 * down recursively, and release empties every cache.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

/**
 * Group node entity; all child maps below are filled lazily by the get* methods and by onAddGroup.
 */
class GroupEntity extends BaseEntity {
    /**
     * Returned by getEntityTypeString.
     */
    private final static String ENTITY_TYPE = "Group";
    
    protected GroupEntity(String name, String path, String parentPath, 
                          LocalClient lc, ConnectionEntityCache connection_entity_cache, String home_path)
    {
        super(name, path, parentPath, lc, connection_entity_cache, home_path);
        // With debug on, the path must equal parentPath + name + "/", so parentPath "/a/" and name
        // "b" must give "/a/b/". A mismatch is logged together with a fresh Exception, so the
        // stack shows who built the entity.
        if(ENTITY_DEBUG){
            if(!path.equals(parentPath+name+"/")){
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, 
                      "INVALID PARENT PATH, path with parent: "+parentPath+name+"/, path in var: "+path, new Exception());
            }else{
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: constructor, path: "+path);
            }
            // A path starting with this doubled prefix is also logged with a stack trace, even
            // when it passed the check above.
            if(path.startsWith("/CMP_TestEntity_v1.1/CMP_TestEntity_v1.1/"))
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, 
                      "INVALID PARENT PATH, path with parent: "+parentPath+name+"/, path in var: "+path, new Exception());
        }
    }
    /**
     * Listeners guarded by eventsLock; notifiers copy this set under the read lock and call out
     * with no lock held.
     */
    private final Set<InternalGroupEventsListener> eventsListeners = new HashSet<InternalGroupEventsListener>();
    private final ReentrantReadWriteLock eventsLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock eventsReadLock = eventsLock.readLock();
    private final ReentrantReadWriteLock.WriteLock eventsWriteLock = eventsLock.writeLock();
    public void addEventsListener(InternalGroupEventsListener listener){
        eventsWriteLock.lock();
        try{
            eventsListeners.add(listener);
        }finally{
            eventsWriteLock.unlock();
        }
    }
    public void removeEventsListener(InternalGroupEventsListener listener){
        eventsWriteLock.lock();
        try{
            eventsListeners.remove(listener);
        }finally{
            eventsWriteLock.unlock();
        }
    }
    
    
    /**
     * Cached variable entities keyed by the name exactly as the caller passed it. Each child kind
     * has its own lock, so lookups of one kind never block another.
     */
    private final Map<String, VariableEntity> variables = new HashMap<String, VariableEntity>();
    private final ReentrantReadWriteLock variablesLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock variablesReadLock = variablesLock.readLock();
    private final ReentrantReadWriteLock.WriteLock variablesWriteLock = variablesLock.writeLock();
    
    private final Map<String, GroupEntity> groups = new HashMap<String, GroupEntity>();
    private final ReentrantReadWriteLock groupsLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock groupsReadLock = groupsLock.readLock();
    private final ReentrantReadWriteLock.WriteLock groupsWriteLock = groupsLock.writeLock();
    
    
    private final Map<String, TableEntity> tables = new HashMap<String, TableEntity>();
    private final ReentrantReadWriteLock tablesLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock tablesReadLock = tablesLock.readLock();
    private final ReentrantReadWriteLock.WriteLock tablesWriteLock = tablesLock.writeLock();
    
    private final Map<String, SwitchEntity> switches = new HashMap<String, SwitchEntity>();
    private final ReentrantReadWriteLock switchesLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock switchesReadLock = switchesLock.readLock();
    private final ReentrantReadWriteLock.WriteLock switchesWriteLock = switchesLock.writeLock();
    
    /**
     * Null means "not read yet". readGroupNames fills it once. onAddGroup and onRemoveGroup edit
     * it only after it is loaded, and release sets it back to null so the next read reloads from
     * the MIB.
     */
    private Set<String> groupNames = null;
    private final ReentrantReadWriteLock groupNamesLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock groupNamesReadLock = groupNamesLock.readLock();
    private final ReentrantReadWriteLock.WriteLock groupNamesWriteLock = groupNamesLock.writeLock();
    
    /**
     * The path uses the screened name, while the map key is the raw groupName. With base "/a/" the
     * path becomes "/a/" + screened name + "/".
     */
    public Group getGroup(String groupName, GenericContainer container){
        String path = super.getMibPathBase()+Utils.screenKeyPath(groupName, true)+"/";
        GroupEntity group = null;
        groupsReadLock.lock();
        try{
            group = groups.get(groupName);
            if(group == null){
                // ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is dropped
                // before the write lock is taken. The map is then checked again, because another
                // thread may have inserted the group in that gap.
                groupsReadLock.unlock();
                groupsWriteLock.lock();
                try{
                    group = groups.get(groupName);
                    if(group == null){
                        group = super.getConnectionEntityCache().getGroup(groupName, path, super.getMibPathBase());
                        groups.put( groupName, group );
                    }
                }finally{
                    // Downgrade: the read lock is retaken while the write lock is still held, so
                    // the outer finally has a read lock to release.
                    groupsReadLock.lock();
                    groupsWriteLock.unlock();
                }
            }
        }finally{
            groupsReadLock.unlock();
        }
        // The caller receives whatever the container cache returns for this path; the
        // connection-level entity is passed to it as the backing object.
        return container.getContainerEntityCache().getGroup(groupName, path, super.getMibPathBase(), group);
    }
    
    /**
     * Lists entries directly under this group's path and keeps the non-group ones, with names
     * unscreened. Results are not cached. On a MibException an internal-error alarm is raised when
     * a container is given, and the list comes back empty.
     */
    List<String> readVariableNames(GenericContainer container){
        List<String> result = new ArrayList<String>();
        LocalClient lc = getLocalClient();
        List<Item> mibList = null;
        try {
            mibList = lc.getEntryList(getMIBPath());
        } catch (MibException ex) {
            if(container != null){
                container.getCoreAlarms().raiseInternalError(String.format("Group %s: readVariableNames error; %s", getMIBPath(), ex.getErrorDescription()));
            }
        }
        if(mibList != null){
            for(int i=0; i<mibList.size(); i++){
                Item item = mibList.get(i);
                // type 1 is a group entry
                if( item.getType() == 1 ) continue;
                String vn = Utils.unscreenPath(item.getName());
                result.add(vn);
            }
        }
        return result;
    }
    
    /**
     * Loads subgroup names once under the write lock and then serves them from the set. The
     * returned array is a fresh copy, so callers cannot alter the cache.
     */
    public String[] readGroupNames(GenericContainer container){
        String []result = null;
        groupNamesReadLock.lock();
        try{
            if(groupNames == null){
                groupNamesReadLock.unlock();
                // Same upgrade pattern as getGroup: after taking the write lock, the second null
                // check stops two threads from both reading the MIB.
                groupNamesWriteLock.lock();
                try{
                    if(groupNames == null){
                        LocalClient lc = super.getLocalClient();
                        List<Item> mibList = null;
                        try {
                            mibList = lc.getEntryList(super.getMibPathBase());
                        } catch (MibException ex) {
                            if(container != null){
                                container.getCoreAlarms().raiseInternalError(String.format("Group %s: readGroupNames error; %s", getMIBPath(), ex.getErrorDescription()));
                            }
                        }
                        // The set is created even when the listing failed, so a failed read is
                        // cached as an empty set and is not retried until release resets it.
                        groupNames = new HashSet<String>();
                        if(mibList != null){
                            for(int i=0; i<mibList.size(); i++){
                                Item item = mibList.get(i);
                                // type 1 is a group entry
                                if( item.getType() != 1 ) continue;
                                String gn = Utils.unscreenPath(item.getName());
                                groupNames.add(gn);
                            }
                        }
                    }
                }finally{
                    groupNamesReadLock.lock();
                    groupNamesWriteLock.unlock();
                }
            }
            int size = groupNames != null ? groupNames.size() : 0;
            result = new String[size];
            // toArray fills the pre-sized array when its size matches the set, which holds because
            // the read lock keeps the set stable.
            result = groupNames != null ? groupNames.toArray(result) : result;
        }finally{
            groupNamesReadLock.unlock();
        }
        return result;
    }
    
    
    /**
     * Same lookup-then-create pattern as getGroup. A variable is a leaf, so its path has no
     * trailing slash, for example "/a/" + "v" gives "/a/v".
     */
    public VariableImpl getVariable(String variableName, GenericContainer container){
        String path = super.getMibPathBase()+variableName;
        VariableEntity var = null;
        variablesReadLock.lock();
        try{
            var = variables.get(variableName);
            if(var == null){
                variablesReadLock.unlock();
                variablesWriteLock.lock();
                try{
                    var = variables.get(variableName);
                    if(var == null){
                        var = super.getConnectionEntityCache().getVariable(variableName, path, super.getMibPathBase());
                        variables.put( variableName, var );
                    }
                }finally{
                    variablesReadLock.lock();
                    variablesWriteLock.unlock();
                }
            }
        }finally{
            variablesReadLock.unlock();
        }
        return container.getContainerEntityCache().getVariable(variableName, path, super.getMibPathBase(), var);
    }
    
    /**
     * The container is passed into the connection cache as well, so table creation can use it. The
     * path ends in "/" like a group's.
     */
    public Table getTable(String tableName, GenericContainer container){
        String path = super.getMibPathBase()+tableName+"/";
        TableEntity table = null;
        tablesReadLock.lock();
        try{
            table = tables.get(tableName);
            if(table == null){
                tablesReadLock.unlock();
                tablesWriteLock.lock();
                try{
                    table = tables.get(tableName);
                    if(table == null){
                        table = super.getConnectionEntityCache()
                                     .getTable(container, tableName, path, super.getMibPathBase());
                        tables.put( tableName, table );
                    }
                }finally{
                    tablesReadLock.lock();
                    tablesWriteLock.unlock();
                }
            }
        }finally{
            tablesReadLock.unlock();
        }
        return container.getContainerEntityCache().getTable(tableName, path, super.getMibPathBase(), table);
    }
    
    /**
     * Same double-checked pattern as getTable; the container is passed to the connection cache for
     * switch creation.
     */
    public Switch getSwitch(String switchName, GenericContainer container){
        String path = super.getMibPathBase()+switchName+"/";
        SwitchEntity sw = null;
        switchesReadLock.lock();
        try{
            sw = switches.get(switchName);
            if(sw == null){
                switchesReadLock.unlock();
                switchesWriteLock.lock();
                try{
                    sw = switches.get(switchName);
                    if(sw == null){
                        sw = super.getConnectionEntityCache()
                                  .getSwitch(switchName, path, super.getMibPathBase(), container);
                        switches.put( switchName, sw );
                    }
                }finally{
                    switchesReadLock.lock();
                    switchesWriteLock.unlock();
                }
            }
        }finally{
            switchesReadLock.unlock();
        }
        return container.getContainerEntityCache().getSwitch(switchName, path, super.getMibPathBase(), sw);
    }
    
    /**
     * The statistics getters skip the local maps and go straight to the container cache, building
     * the same paths as their non-statistics counterparts.
     */
    public StatisticsVariable getStatisticsVariable(String variableName, GenericContainer container){
        String path = super.getMibPathBase()+variableName;
        return container.getContainerEntityCache().getStatisticsVariable(variableName, path, super.getMibPathBase());
    }
    public StatisticsTable getStatisticsTable(String tableName, GenericContainer container){
        String path = super.getMibPathBase()+tableName+"/";
        return container.getContainerEntityCache().getStatisticsTable(tableName, path, super.getMibPathBase());
    }
    public StatisticsSwitch getStatisticsSwitch(String switchName, GenericContainer container){
        String path = super.getMibPathBase()+switchName+"/";
        return container.getContainerEntityCache().getStatisticsSwitch(switchName, path, super.getMibPathBase());
    }
    
    public String getName(){
        return super.getNameBase();
    }
    public String getMIBPath(){
        return super.getMibPathBase();
    }
    
    
    /**
     * Hook that only forwards the table's creation to the table itself.
     */
    protected void onCreateTable(TableEntity table){
        table.onCreate();
    }
    protected void onRemoveTable(TableEntity table, ImperativeChecker ic){
        table.onRemoveSelf(ic);
    }
    
    /**
     * Fetches the set of imperative paths for the group. A path ending in "/" names a group and
     * any other path names a variable. Each must be resolvable and existing, and a group must also
     * be finished creating. The first failure returns false and leaves the flag untouched. When
     * every path passes, or the set is empty, the group's inCreating flag is cleared and true is
     * returned.
     */
    private boolean checkImperatives(GroupEntity group, ImperativeChecker ic){
        if(ENTITY_DEBUG)
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: checkImperatives(), group path is: " + group.getMIBPath());
        Set<String> imperatives = ic.getGroupImperatives(group.getMIBPath());
        if( !imperatives.isEmpty() ){
            boolean allImperativesOk = true;
            for(String imperative : imperatives){
                if(imperative.charAt(imperative.length()-1) == '/'){ // group
                    GroupEntity subGroup = getConnectionEntityCache().getGroupNO(imperative);
                    if(subGroup == null){
                        // Splits the group path: "/a/b/" becomes "/a/b", giving parentPath "/a/"
                        // and name "b".
                        String imperativeName = imperative.substring(0, imperative.length()-1);
                        String parentPath = imperativeName.substring(0, imperativeName.lastIndexOf('/')+1);
                        imperativeName = imperativeName.substring(imperativeName.lastIndexOf('/')+1);
                        subGroup = getConnectionEntityCache().getGroup(imperativeName, imperative, parentPath);
                    }
                    // This reads the subgroup's own flag directly, not the inCreating() method,
                    // which would also inherit from its ancestors.
                    if( (subGroup == null) || subGroup.inCreating.get() || !subGroup.isExist() ){
                         if(ENTITY_DEBUG)
                             Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: checkImperatives(), imperative check false, cause: "+
                             imperative+" "+(subGroup != null && subGroup.isExist() ? "in creating" : "not exist"));
                        allImperativesOk = false;
                        break;
                    }
                }else{
                    VariableEntity var = getConnectionEntityCache().getVariableNO(imperative);
                    if(var == null){
                        // Splits a variable path: "/a/v" gives name "v" and parentPath "/a/".
                        String imperativeName = imperative.substring(imperative.lastIndexOf('/')+1);
                        String parentPath = imperative.substring(0, imperative.lastIndexOf('/')+1);
                        var = getConnectionEntityCache().getVariable(imperativeName, imperative, parentPath);
                    }
                    if(var == null || !var.isExist()){
                        if(ENTITY_DEBUG)
                            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: checkImperatives(), imperative check false, cause: "+imperative+" not exist");
                        allImperativesOk = false;
                        break;
                    }
                }
            }
            if( !allImperativesOk ) return false;
        }
        if(ENTITY_DEBUG)
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: checkImperatives(), imperative check ok, group: " + getMIBPath());
        // Cleared only after all imperatives hold, so a group with missing dependencies stays
        // creating until a later change calls this again.
        group.inCreating.set(false);
        return true;
    }
    
    /**
     * Drives a creating group toward completion. It returns early if not creating or if
     * imperatives still fail. Otherwise it resolves the parent, creating it from the path if
     * needed. A still-creating parent is re-checked recursively; a finished parent has its
     * listeners told about this group.
     */
    protected void onSelfChanging(ImperativeChecker ic){
        if(ENTITY_DEBUG)
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, String.format("GroupEntity: onSelfChanging(), path: %s, inCreating: %s", getMIBPath(), String.valueOf(inCreating())));
        // inCreating() also returns true when an ancestor is creating. So a finished child of a
        // creating parent still passes here and ends up re-checking the parent.
        if( !inCreating() ) return;
        if(!checkImperatives(this, ic)) return;
        
        String parentPath = getParentPathBase();
        GroupEntity parent = getConnectionEntityCache().getGroupNO(parentPath);
        if(parent == null){
            // Takes the last segment of the parent path, so "/a/b/" gives "b" under "/a/".
            String imperativeName = parentPath.substring(0, parentPath.length()-1);
            String grandParentPath = imperativeName.substring(0, imperativeName.lastIndexOf('/')+1);
            imperativeName = imperativeName.substring(imperativeName.lastIndexOf('/')+1);
            parent = getConnectionEntityCache().getGroup(imperativeName, parentPath, grandParentPath);
        }
        if(parent != null){
            if(parent.inCreating()){
                parent.onSelfChanging(ic);
            }else if(getConnectionEntityCache().getTableNO(getMIBPath()) == null && getConnectionEntityCache().getSwitchNO(getMIBPath()) == null){
                parent.onAddGroupNotify(this, ic);
            }else{
                if(ENTITY_DEBUG)
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: onSelfChanging(), parent is table or switch, not notify onAddGroup");
                }
        }
    }
    
    /**
     * Listeners are copied under the read lock and called outside it. Each call has its own try,
     * so one listener throwing is logged and the others are still notified.
     */
    protected void onAddGroupNotify(GroupEntity group, ImperativeChecker ic){
        if(ENTITY_DEBUG)
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "GroupEntity: onAddGroupNotify(), group path is: " + group.getMIBPath());
        final Set<InternalGroupEventsListener> ls = new HashSet<InternalGroupEventsListener>();
        eventsReadLock.lock();
        try{
            ls.addAll(eventsListeners);
        }finally{
            eventsReadLock.unlock();
        }
        for(InternalGroupEventsListener listener : ls){
            try{
                listener.onAddGroup(group);
            }catch(Throwable ex){                
                Logger.getLogger(GroupEntity.class.getName()).log(Level.SEVERE, 
                    String.format("On handle path = %s Group.onAddGroup notification throwed exception. Stack %s", getMIBPath(), Utils.getExMsg(ex)));
            }
        }
    }
    
    /**
     * Used as given, so the path is "/a/" + name + "/" for this group at "/a/". The child is
     * marked creating and existing before it is put in the groups map. Its name joins groupNames
     * only if that set is already loaded; otherwise the next readGroupNames picks it up from the
     * MIB.
     */
    protected void onAddGroup(String name, ImperativeChecker ic)
    {
        String path = getMIBPath()+name+"/";
        String unsName = name;
        GroupEntity group = getConnectionEntityCache().getGroup(unsName, path, getMIBPath());
        group.inCreating.set(true);
        group.isExist(true);
        
        groupsWriteLock.lock();
        try{
            groups.put(unsName, group);
        }finally{
            groupsWriteLock.unlock();
        }
        
        // The null check is repeated under the write lock because release may set groupNames to
        // null between the two locks.
        groupNamesReadLock.lock();
        try{
            if(groupNames != null){
                groupNamesReadLock.unlock();
                groupNamesWriteLock.lock();
                try{
                    if(groupNames != null){
                        groupNames.add(unsName);
                    }
                }finally{
                    groupNamesReadLock.lock();
                    groupNamesWriteLock.unlock();
                }
            }
        }finally{
            groupNamesReadLock.unlock();
        }
        
        // Runs the imperative check at once; if it passes and this group is finished, listeners
        // hear of the new group before this method returns.
        group.onSelfChanging(ic);
    }
    /**
     * A path may also be held by a table or switch, and both are torn down first. The group entity
     * at the same path is then removed and its name dropped from the cached names.
     */
    protected void onRemoveGroup(String name, ImperativeChecker ic)
    {
        String path = getMIBPath()+name+"/";
        TableEntity table = super.getConnectionEntityCache().getTableNO(path);
        if(table != null) table.onRemoveSelf(ic);
        SwitchEntity sw = super.getConnectionEntityCache().getSwitchNO(path);
        if(sw != null) sw.onRemoveSelf();
        String unsName = name;
        GroupEntity group = getConnectionEntityCache().getGroup(unsName, path, getMIBPath());
        if(group != null){
            group.onRemoveSelf(ic);
            groupNamesReadLock.lock();
            try{
                if(groupNames != null){
                    groupNamesReadLock.unlock();
                    groupNamesWriteLock.lock();
                    try{
                        if(groupNames != null){
                            groupNames.remove(unsName);
                        }
                    }finally{
                        groupNamesReadLock.lock();
                        groupNamesWriteLock.unlock();
                    }
                }
            }finally{
                groupNamesReadLock.unlock();
            }
            if(table == null && sw == null){
                // Removal is announced only for a plain group, and only when this group is not
                // itself creating, which matches onSelfChanging not announcing adds under a
                // creating parent.
                if( !inCreating() ) notifyRemoveGroup(unsName);
            }
        }
    }
    
    
    /**
     * Tells every listener in a snapshot copy that the named subgroup is gone; a Throwable is
     * logged with this group's path.
     */
    private void notifyRemoveGroup(String name){
        final Set<InternalGroupEventsListener> listeners = new HashSet<InternalGroupEventsListener>();
        eventsReadLock.lock();
        try{
            listeners.addAll(eventsListeners);
        }finally{
            eventsReadLock.unlock();
        }
        try{
            for(InternalGroupEventsListener listener : listeners){
                listener.onRemoveGroup(name);
            }
        }catch(Throwable ex){
            Logger.getLogger(GroupEntity.class.getName()).log(Level.SEVERE, 
                String.format("On handle path = %s Group.onRemoveGroup notification throwed exception. Stack %s", getMIBPath(), Utils.getExMsg(ex)));
        }
    }
    
    /**
     * Marks this group as gone, then removes each cached child in order: variables, subgroups
     * (each announced by name after its own teardown), tables, then switches. Every map is copied
     * before iterating, so child callbacks cannot disturb the iteration.
     */
    protected void onRemoveSelf(ImperativeChecker ic)
    {
        isExist(false);
        
        // Unlike subgroups, variables are torn down while the read lock is still held, so their
        // callbacks run under it.
        variablesReadLock.lock();
        try{
            Set<Map.Entry<String, VariableEntity>> varEntries = new HashSet<Map.Entry<String, VariableEntity>>(variables.entrySet());
            for(Iterator<Map.Entry<String, VariableEntity>> it = varEntries.iterator(); it.hasNext(); ){
                Map.Entry<String, VariableEntity> entry = it.next();  
                entry.getValue().onRemoveSelf(ic);
            }
        }finally{
            variablesReadLock.unlock();
        }

        // The subgroups are copied under the groups lock and torn down outside it, so a listener
        // that calls getGroup on this group does not wait for a lock its own thread holds.
        Set<Map.Entry<String, GroupEntity>> groupEntries;
        groupsReadLock.lock();
        try{
            groupEntries = new HashSet<Map.Entry<String, GroupEntity>>(groups.entrySet());
        }finally{
            groupsReadLock.unlock();
        }
        for(Iterator<Map.Entry<String, GroupEntity>> gIt = groupEntries.iterator(); gIt.hasNext(); ){
            Map.Entry<String, GroupEntity> entry = gIt.next();  
            GroupEntity group = entry.getValue();
            group.onRemoveSelf(ic);
            // Announced regardless of creation state, unlike onRemoveGroup, because the whole
            // subtree is going away.
            notifyRemoveGroup(group.getName());
        }

        tablesReadLock.lock();
        try{
            Set<Map.Entry<String, TableEntity>> tablesEntries = new HashSet<Map.Entry<String, TableEntity>>(tables.entrySet());
            for(Iterator<Map.Entry<String, TableEntity>> tIt = tablesEntries.iterator(); tIt.hasNext(); ){
                Map.Entry<String, TableEntity> entry = tIt.next();
                TableEntity table = entry.getValue();
                table.onRemoveSelf(ic);
            }
        }finally{
            tablesReadLock.unlock();
        }
        switchesReadLock.lock();
        try{
            Set<Map.Entry<String, SwitchEntity>> switchesEntries = new HashSet<Map.Entry<String, SwitchEntity>>(switches.entrySet());
            for(Iterator<Map.Entry<String, SwitchEntity>> swIt = switchesEntries.iterator(); swIt.hasNext(); ){
                Map.Entry<String, SwitchEntity> entry = swIt.next(); 
                SwitchEntity sw = entry.getValue();
                // Switches get onRemoveSwitchCtrl here, while onRemoveGroup calls onRemoveSelf on
                // a switch.
                sw.onRemoveSwitchCtrl();
            }
        }finally{
            switchesReadLock.unlock();
        }
    }
    
    /**
     * Asks the MIB directly, using the screened name as getGroup does, and bypasses every local
     * cache.
     */
    protected boolean isGroupExist(String name) {
        String path = this.getMibPathBase() + Utils.screenKeyPath(name, true) + "/";
        return  Utils.isMibGroupExist(path, this.getLocalClient());
    }
    
    @Override
    protected void release(){
        // The base state is released first. Each collection is then cleared under its own write
        // lock, one lock at a time, so two locks are never held together here.
        super.release();
        
        groupNamesWriteLock.lock();
        try{
            if(groupNames != null){
                groupNames.clear();
                // Set back to null rather than left empty, so readGroupNames reloads from the MIB
                // instead of returning nothing.
                groupNames = null;
            }
        }finally{
            groupNamesWriteLock.unlock();
        }
        
        eventsWriteLock.lock();
        try{
            if(eventsListeners != null){
                eventsListeners.clear();
            }
        }finally{
            eventsWriteLock.unlock();
        }
        
        groupsWriteLock.lock();
        try{
            if(groups != null){
                groups.clear();
            }
        }finally{
            groupsWriteLock.unlock();
        }
        
        switchesWriteLock.lock();
        try{
            if(switches != null){
                switches.clear();
            }
        }finally{
            switchesWriteLock.unlock();
        }
        
        tablesWriteLock.lock();
        try{
            if(tables != null){
                tables.clear();
            }
        }finally{
            tablesWriteLock.unlock();
        }
        
        variablesWriteLock.lock();
        try{
            if(variables != null){
                variables.clear();
            }
        }finally{
            variablesWriteLock.unlock();
        }
        
    }
    
    /**
     * Own creation flag: onAddGroup sets it and checkImperatives clears it. Read it through
     * inCreating() to include ancestors.
     */
    private final AtomicBoolean inCreating = new AtomicBoolean(false);
    
    /**
     * A true own flag is returned as is. Otherwise, if the parent is cached, the parent's answer
     * is returned, recursing upward. For example, with "/a/" creating and "/a/b/" having its flag
     * false, "/a/b/" still reports true.
     */
    boolean inCreating(){
        String parentPath = getParentPathBase();
        GroupEntity parent = getConnectionEntityCache().getGroupNO(parentPath);
        boolean inc = inCreating.get();
        if(parent != null && !inc){ return parent.inCreating(); }
        return inc;
    }
    
    /**
     * Supplies "Group" as this entity's type name to the base class.
     */
    @Override
    protected String getEntityTypeString() { return ENTITY_TYPE; }
    
}
