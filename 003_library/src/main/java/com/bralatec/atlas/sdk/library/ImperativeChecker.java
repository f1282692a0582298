/*
 * Reads the imperative settings stored under the container's "@imperative/" entry, checks that
 * each one exists in the MIB, and then answers which paths, variables and groups are imperative.
 * check() must run first. It loads the settings sorted shallow-first and finds the group settings
 * whose ancestors are all listed. It then passes each setting through checkPath, which fills the
 * static, dynamic and concrete path sets and collects missing paths into one alarm and exception.
 * The query methods read those sets, while addSubPath, removeSubPaths and renameSubPaths keep the
 * concrete set in step with later MIB events.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class ImperativeChecker {
    /**
     * Static and mutable, so it affects every instance; when true, check steps and state changes
     * are logged at SEVERE together with a dump from print().
     */
    static boolean IMPERATIVE_DEBUG = false;
    
    /**
     * Paths that checkAbsolutePath rejected, in the order they were checked; check() joins them
     * into one report.
     */
    private final List<String> notFounds = new ArrayList<>();
    /**
     * Concrete paths known to be imperative: filled by checkPath, extended by isImperative's
     * caching, and moved or pruned by the event methods.
     */
    private final Set<String> absolute_imperative = new HashSet<>();
    /**
     * Parent group path mapped to the existence result recorded when a child check reached it;
     * once a parent is here, later children under it fail at once.
     */
    private final Map<String,Boolean> group_imperative = new HashMap<>();
    /**
     * Top-level settings containing '*', kept as patterns for Utils.isMatch.
     */
    private final Set<String> setting_dynamic_imperative = new HashSet<>();
    /**
     * Top-level settings without '*', exactly as loaded.
     */
    private final Set<String> setting_static_imperative = new HashSet<>();
    private String imperativesPath;
    private GenericContainer container;

    public ImperativeChecker(GenericContainer container) {
        this.container = container;
        // Imperative entries are listed from the "@imperative/" child of the container root, e.g.
        // root "/app/" gives "/app/@imperative/".
        imperativesPath = container.getPathRoot() + "@imperative/";
        GenericContainer.add(container);
    } 

    /**
     * Returns the enclosing group with its trailing '/', treating a trailing '/' as part of the
     * last segment: "/a/b" and "/a/b/" both give "/a/", "/a/" gives "" and a path without '/'
     * gives "". The empty result ends the ancestor walk in makeImperativeGroups.
     */
    private String getParentPath(String path) {
        int i = path.lastIndexOf('/');
        if (i < 0) {
            return "";
        }
        if (i == path.length()-1) { // path is ended /
            int j = path.lastIndexOf('/',i-1);
            return (j==0) ? "" : path.substring(0,j+1);
        }
        return path.substring(0,i+1);
    }

    /**
     * Keeps only group settings (ending in '/') whose every ancestor, found by repeated
     * getParentPath, is itself a setting; e.g. from {"/r/", "/r/a/", "/r/b/c/"} it keeps "/r/" and
     * "/r/a/" but drops "/r/b/c/" because "/r/b/" is absent. The returned set is mutable and
     * checkPath adds to it.
     */
    private Set<String> makeImperativeGroups(SortedSet<String> settings) {
        Set<String> res = new HashSet<>();
        for (String path : settings) {
            if (path.charAt(path.length() - 1) == '/') {
                boolean skip = false;
                String s = path;
                String parent = getParentPath(s);
                while (!parent.isEmpty()) {
                    s = parent;
                    if (!settings.contains(s)) {
                        skip = true;
                        break;
                    }
                    parent = getParentPath(s);
                }
                if (!skip) {
                    res.add(path);
                }
            }
        }
        return res;
    }
     
    /**
     * Returns true when the path is found, or when its parent is absent too, so only the highest
     * missing level is reported; returns false when the path is absent but its parent exists or
     * was already handled. Found group paths and existing parents are added to groups.
     */
    private boolean checkAbsolutePath(String imperative_setting, Set<String> groups) {
        boolean res = Utils.isMibGroupExist(imperative_setting, container.getLocalClient());
        if (!res) {
            // check as group
            String parent = getParentPath(imperative_setting);
            // A parent recorded earlier fails every later child without another MIB lookup.
            if (group_imperative.containsKey(parent)) {
                if (IMPERATIVE_DEBUG) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "1:checkAbsolutePath " + imperative_setting + " negative(parent)");
                }
                return false; // parent of this group i negative or is a variable
            }
            res = Utils.isMibGroupExist(parent, container.getLocalClient());
            if (groups.contains(parent)) { // skip parent, it is imperative and already proceed
                group_imperative.put(parent, res);
                if (IMPERATIVE_DEBUG) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "2:checkAbsolutePath " + imperative_setting + " negative");
                }
                return false;
            }
            // The parent exists but the path does not, so this is a real miss; the parent is
            // remembered as a group.
            if (res) {
                groups.add(parent); 
                return false;
            }
            if (IMPERATIVE_DEBUG) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        "3:checkAbsolutePath " + imperative_setting + " positive(parent is out)");
            }
            // Parent group is out of Atlas
            return true;
        }
        // Only paths ending in '/' count as groups; a found variable is not added.
        if (imperative_setting.charAt(imperative_setting.length() - 1) == '/') {
            groups.add(imperative_setting);
        }
        if (IMPERATIVE_DEBUG) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                    "4:checkAbsolutePath "+imperative_setting + " positive");
        }
        return true;
    }
    
    /**
     * Without '*' the path is checked directly, stored as concrete and, for a top-level call, as
     * static; a miss goes to notFounds. With '*' the text before it names a parent group, and each
     * of its entries of type 1 replaces the '*'. Each resulting path is checked recursively with
     * isInitial false, so only the top-level pattern is stored as dynamic. The result is true only
     * if every expansion passes.
     */
    protected boolean checkPath(String path, Set<String> groups, boolean isInitial) {
        int i = path.indexOf('*');
        if (i < 0) {
            boolean res = checkAbsolutePath(path, groups);
            if (!res) {
                notFounds.add(path);
            }
            absolute_imperative.add(path);
            if (isInitial) {
                setting_static_imperative.add(path);
            }
            return res;
        }
        String parent = path.substring(0,i);
        boolean table_record = false;
        if (parent.endsWith("i@")) {
            parent = parent.substring(0, parent.length()-"i@".length());
            table_record = true;
        }
        // The '*' must fill a whole segment between two '/'; anything else raises an internal
        // error and counts as passing, so check() does not list it.
        if (!parent.endsWith("/") || (i+1 >= path.length()) || (path.charAt(i+1) != '/')) {
            if (container.getCoreAlarms()!=null) {
                container.getCoreAlarms().raiseInternalError("Invalid or unsupported path in imperative: " + path);
            }
            return true;
        }
        if (isInitial) {
            setting_dynamic_imperative.add(path);
        }
        String path_suffix = path.substring(i+1);
        List<Item> mibList = null;
        // A parent that cannot be listed counts as passing, with no notFounds entry.
        try {
            mibList = container.getLocalClient().getEntryList(parent);
        } catch (MibException ex) {
            return true;
        }
        boolean res = true;
        if (mibList != null && mibList.size() > 0) {
            for (Item item : mibList) {
                if (item.getType() == 1) {
                    String group = parent + item.getName() + "/";
                    if (table_record && !item.getName().startsWith("i@")) {
                        continue;
                    }
                    // Expanded groups found in the MIB are added before recursing, so nested
                    // checks see them as known groups.
                    if (!groups.contains(group)) {
                        if (Utils.isMibGroupExist(group, container.getLocalClient())) {
                            groups.add(group);
                        }
                    }
                    String var_path = parent + item.getName() + path_suffix;
                    res &= checkPath(var_path,groups,false);
                }
            }
        }
        return res;
    }
    
    /**
     * Builds the sorted setting list: the container root, then each readable entry of type 2 under
     * imperativesPath, turned into an absolute path. If the listing fails or is empty the result
     * is empty, and check() reports this as an empty imperative group.
     */
    private SortedSet<String> load() throws AtlasException {
        LocalClient lc = container.getLocalClient();
        List<Item> mibList = null;
        // Orders by count of '/' and then by text, so shallower paths come first: "/a/" and "/a/b"
        // (three slashes each) sort by text, ahead of "/a/b/". As a result, the groups and
        // group_imperative entries a parent adds are in place when its children are checked.
        SortedSet<String> result = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String path1, String path2) {
                int count1 = 1;
                for (int i=0;i<path1.length();i++) {
                    if (path1.charAt(i)=='/') {
                        count1++;
                    }
                }
                int count2 = 1;
                for (int i=0;i<path2.length();i++) {
                    if (path2.charAt(i)=='/') {
                        count2++;
                    }
                }
                return (count1 == count2) ? path1.compareTo(path2) : count1 - count2;
            }
        });
        try {
            mibList = lc.getEntryList(imperativesPath);
        } catch (MibException ex) {
            if (container.getCoreAlarms()!=null) {
                if (container.isAtlasContainer()) {
                    container.getCoreAlarms().raiseNoAtlasXML(ContainersFactoryImpl.getAtlasAgentName(), container.getName());
                } else {
                    container.getCoreAlarms().raiseNoAtlasXML(container.getName(), container.getName());
                }
            } else {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        "Container {0}: Invalid arguments for Container initialization; {1}",
                        new Object[] {container.getName(), ex.getMessage()});
            }
            container.onException(new AtlasExceptionImpl("Container " + container.getName() + ": Cannot read @imperative path. " + ex.getErrorDescription() + " " + ex.getErrorCode()));
        }
        if (mibList != null && mibList.size() > 0) {
            // The root is added only when at least one entry exists; it then acts as the top
            // ancestor for makeImperativeGroups.
            result.add(container.getPathRoot());
            for (Item item : mibList) {
                if (item.getType() != 2) {
                    continue;
                }
                String impParamPath = imperativesPath + item.getName();
                String imperativeVarPath = "";
                try {
                    // An entry that cannot be read is skipped. A root-relative path such as "/x" is
                    // rebuilt below by dropping its leading '/'.
                    imperativeVarPath = lc.getStringValue(impParamPath, null);
                } catch (MibException ex) {
                    if (container.getCoreAlarms()!=null) {
                        container.getCoreAlarms().raiseImperativeVarReadFailed(impParamPath, container.getName());
                    } else {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                String.format("Container %s: Cannot read %s variable.", container.getName(), impParamPath));
                    }
                    container.onException(new AtlasExceptionImpl(String.format("Container %s: Cannot read %s variable.", container.getName(), impParamPath), ex));
                    continue;
                }
                String absolutePath;
                if (imperativeVarPath.startsWith(container.getPathRoot())) {
                    absolutePath = imperativeVarPath;
                } else {
                    absolutePath = container.getPathRoot() + imperativeVarPath.substring(1);
                }
                // For Atlas containers, only paths under the Atlas root plus the application name
                // are kept; other entries are dropped without a report.
                if (container.isAtlasContainer() && !absolutePath.startsWith(ContainersFactoryImpl.getAtlasRootPath(lc)+ContainersFactoryImpl.getAtlasApplicationName()+"/")) {
                    continue;
                }
                result.add(absolutePath);
            }
        }
        return result;
    }

    /**
     * Each setting goes through checkPath as a top-level call. Misses from all settings are
     * joined, one per line after a leading newline, into a single alarm and one exception.
     */
    protected void check() throws AtlasException {
        SortedSet<String> settings = load();
        Set<String> groups = makeImperativeGroups(settings);
        if (settings.isEmpty()) {
            if (container.getCoreAlarms()!=null) {
                container.getCoreAlarms().raiseImperativeGroupIsEmpty(container.getName(), container.getPathRoot());
            }
        } else {
            for (String settString : settings) {
                checkPath(settString,groups,true);
            }
            if (notFounds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                for (String str : notFounds) {
                    sb.append(str).append("\n");
                }
                if (container.getCoreAlarms()!=null) {
                    container.getCoreAlarms().raiseImperativeVarReadFailed(sb.toString(), container.getName());
                }
                container.onException(new AtlasExceptionImpl(String.format("Cannot found imperative variables or group: %s", sb.toString())));
            }
        }
        if (IMPERATIVE_DEBUG) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                    "check:  \n"+print());
        }
    }
    
    /**
     * Checks the concrete set, then the static settings, then each dynamic pattern through
     * Utils.isMatch. A hit in the second or third step is cached in absolute_imperative, so a
     * repeat lookup stops at the first step.
     */
    protected boolean isImperative(String path) {
        if (absolute_imperative.contains(path)) {
            return true;
        }
        if (setting_static_imperative.contains(path)) {
            absolute_imperative.add(path);
            return true;
        }
        for (String pattern : setting_dynamic_imperative) {
            if (Utils.isMatch(path,pattern)) {
                absolute_imperative.add(path);
                return true;
            }
        }
        return false;
    }
    
    protected Set<String> getImperativeVars(String group) {
        Set<String> res = new HashSet<>();
        for (String s : setting_static_imperative) {
            if (s.startsWith(group) && (s.charAt(s.length()-1)!='/')) {
                res.add(s);
            }
        }
        for (String pattern : setting_dynamic_imperative) {
            if (pattern.charAt(pattern.length()-1)=='/') {
                continue;
            }
            int i = pattern.lastIndexOf('/');
            String group_pattern;
            if (i > 0) {
                group_pattern = pattern.substring(0,i+1);
            } else {
                group_pattern = pattern;
            }
            if (Utils.isMatch(group,group_pattern)) {
                res.add(pattern);
            }
        }
        return res;
    }
    
    protected Set<String> getImperativeGroups(String group) {
        Set<String> res = new HashSet<>();
        for (String s : setting_static_imperative) {
            if (s.startsWith(group) && (s.charAt(s.length()-1)=='/')) {
                res.add(s);
            }
        }
        for (String pattern : setting_dynamic_imperative) {
            if (pattern.charAt(pattern.length()-1)!='/') { // group
                continue;
            }
            int i = pattern.lastIndexOf('/');
            if (i > 0) {
                i = pattern.substring(0,i).lastIndexOf('/');
                String group_pattern = pattern.substring(0,i+1);
                if (Utils.isMatch(group,group_pattern)) {
                    res.add(pattern);
                }
            }
        }
        return res;
    }

    protected boolean imperativeInGroup(String group) {
        for (String s : absolute_imperative) {
            if (s.startsWith(group)) {
                return true;
            }
        }
        for (String s : setting_static_imperative) {
            if (s.startsWith(group)) {
                return true;
            }
        }        
        for (String pattern : setting_dynamic_imperative) {
            int i = pattern.lastIndexOf('/');
            String group_pattern;
            if (i > 0) { // i == 0 handled below
                if (i == (pattern.length() - 1)) { // pattern is '/.../.../' : ignore last '/' for search of parent
                    i = pattern.substring(0,i).lastIndexOf('/'); 
                    group_pattern = pattern.substring(0,i+1);
                } else {
                    group_pattern = pattern.substring(0,i+1);
                }
            } else {
                group_pattern = pattern;
            }
            if (Utils.isMatch(group,group_pattern)) {
                return true;
            }
        }
        return false;
    }
    
    protected Set<String> getGroupImperatives(String group) {
        Set<String> imperatives = new HashSet<>();
        for (String path : setting_static_imperative) {
            if (path.startsWith(group)) {
                imperatives.add(path);
            }
        }
        String[] groupPaths = group.split("/");
        for (String path : setting_dynamic_imperative) {
            for (int i=1; i<groupPaths.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append('/');
                for (int c=1; c<i; c++) {
                    sb.append(groupPaths[c]).append('/');
                }
                sb.append('*').append('/');
                for (int c=i+1; c<groupPaths.length; c++) {
                    sb.append(groupPaths[c]).append('/');
                }
                // The real segment replaces a one-character '*', so the group prefix is longer
                // than the template by the segment length minus one; for "ab" that is 1.
                int lenAppend = groupPaths[i].length()-1;
                String tempPath = sb.toString();
                if (path.startsWith(tempPath)) {
                    tempPath = group.substring(0,tempPath.length()+lenAppend) + path.substring(tempPath.length());
                    imperatives.add(tempPath);
                }
            }
        }
        
        Set<String> result = new HashSet<>();
        for (String imperative : imperatives) {
            // Drops results that still contain '*' after the first character, and drops the group
            // path itself.
            if ((imperative.indexOf('*') < 1) && (!group.equals(imperative))) {
                result.add(imperative);
            }
        }
        return result;
    }
    
    protected Set<String> getImperatives(String group) {
        Set<String> res = new HashSet<>();
        
        String source_path = group;
        int i;
        int n=0;
        boolean dynamic = false;
        do {
            // The text before i is not changed by the rewrite, so n, set just past the replaced
            // "i@", stays a valid search start.
            i = source_path.indexOf("i@",n);
            if (i > 0) {
                dynamic = true;
                int j = source_path.indexOf('/',i);
                StringBuilder sb = new StringBuilder(source_path.substring(0,i));            
                if (j > 0) {
                    source_path = sb.append("i@").append('*').append(source_path.substring(j)).toString();
                } else {
                    source_path = sb.append("i@").append("*/").toString();
                }
                n = i + "i@".length();
            }
        } while (i > 0);
        
        if (!dynamic) {
            for (String s : setting_static_imperative) {
                if (s.startsWith(source_path)) {
                    res.add(s);
                }
            }
        } else {
            for (String pattern : setting_dynamic_imperative) {
                if (pattern.startsWith(source_path)) {
                    int k = 0;
                    String suffix = pattern.substring(source_path.length());
                    if (suffix.isEmpty() || (suffix.indexOf('*') >= 0)) {
                        continue;
                    }
                    for (i=0; i<suffix.length(); i++) {
                        if (suffix.charAt(i)=='/') {
                            k++;
                        }
                    }
                    if (k > 1) {
                        continue;
                    }
                    res.add(group + suffix);
                }
            }
        }
        return res;
    }
    
    // Process events    
    protected void addSubPath(String path) {
        // Called for its caching effect: a path matching a static or dynamic setting is added to
        // absolute_imperative.
        isImperative(path);
        if (IMPERATIVE_DEBUG) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                    "removeSubPaths: "+ path+" \n"+print());
        }
    }
    
    /**
     * Drops every concrete path starting with path. Static and dynamic settings are kept, so
     * isImperative can add such a path again later.
     */
    protected void removeSubPaths(String path) {
        // Matches are collected first because removing from the HashSet while iterating over it
        // would throw ConcurrentModificationException.
        List<String> removed = new ArrayList<>();
        for (String ai : absolute_imperative) {
            if (ai.startsWith(path)) {
                removed.add(ai);
            }
        }
        for (String r : removed) {
            absolute_imperative.remove(r);
        }
        
        if (IMPERATIVE_DEBUG) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                    "removeSubPaths: "+ path+" \n"+print());
        }
    }
    
    /**
     * Moves concrete paths under path to new_path and keeps their suffix: renaming "/r/a/" to
     * "/r/b/" turns "/r/a/x" into "/r/b/x". Changes are applied after the loop for the same
     * iteration reason as in removeSubPaths.
     */
    protected void renameSubPaths(String path, String new_path) {
        List<String> removed = new ArrayList<>();
        List<String> added = new ArrayList<>();
        for (String ai : absolute_imperative) {
            if (ai.startsWith(path)) {
                String suffix = ai.substring(path.length());
                removed.add(ai);
                added.add(new_path+suffix);
            }
        }
        for (String r : removed) {
            absolute_imperative.remove(r);
        }
        for (String addedPath : added) {
            absolute_imperative.add(addedPath);
        }
        if (IMPERATIVE_DEBUG) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                    "renameSubPaths: "+ path+" new: "+ new_path+" \n"+print());
        }
    }
    
    /**
     * Dumps the three path sets; used only for debug logging.
     */
    private String print() {
        String log = "\n";
        log += "absolute_imperative: \n";
        for(String imperative : absolute_imperative) {
            log += imperative + "\n";
        }
        log += "\n";
        log += "setting_dynamic_imperative: \n";
        for(String d : setting_dynamic_imperative) {
            log += d + "\n";
        }
        log += "\n";
        log += "setting_static_imperative: \n";
        for(String s : setting_static_imperative) {
            log += s + "\n";
        }
        return log;
    }
}
