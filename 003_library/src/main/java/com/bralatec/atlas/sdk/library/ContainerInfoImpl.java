/*
 * Holds a container's identity: its type and session, the BA name and version, its own name,
 * version and id, the same three for its parent, the top business process name, and a set of
 * key/value pairs. All fields are final and set once in the constructor; each getter returns its
 * field, and getValueOfKey searches the pair set.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerInfo;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

import java.util.Map;
import java.util.Set;

class ContainerInfoImpl implements ContainerInfo{

    private final ContainerType type;

    private final String sessionId;

    private final String baName;

    private final Version baVersion;

    private final String name;

    private final Version version;

    private final String id;

    private final String parentName;

    private final Version parentVersion;

    private final String parentId;

    private final String topBPName;

    /**
     * Stored as given and may be null; getValueOfKey treats a null set as having no keys.
     */
    private final Set<Map.Entry<String, String>> keyValueSet;

    public ContainerInfoImpl(ContainerType type, String sessionId, String baName, Version baVersion, String name, Version version, String id, String parentName, Version parentVersion,
            String parentId, String topBPName, Set<Map.Entry<String, String>> keyValueSet) {
        this.type = type;
        this.sessionId = sessionId;
        this.baName = baName;
        this.baVersion = baVersion;
        this.name = name;
        this.version = version;
        this.id = id;
        this.parentName = parentName;
        this.parentVersion = parentVersion;
        this.parentId = parentId;
        this.topBPName = topBPName;
        this.keyValueSet = keyValueSet;
    }

    @Override
    public ContainerType getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getBaName() {
        return baName;
    }

    public Version getBaVersion() {
        return baVersion;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public String getParentName() {
        return parentName;
    }

    public Version getParentVersion() {
        return parentVersion;
    }

    public String getParentId() {
        return parentId;
    }

    public String getTopBusinessProcessName() {
        return topBPName;
    }

    public Set<Map.Entry<String, String>> getKeyValueSet() {
        return keyValueSet;
    }

    /**
     * Scans the set linearly and returns the value of the first entry whose key equals key, in the
     * set's iteration order, or null when nothing matches. Example: for
     * {("mode","fast"),("zone","2")}, getValueOfKey("zone") returns "2" and getValueOfKey("speed")
     * returns null. A null result can also mean the matching entry holds a null value.
     */
    @Override
    public String getValueOfKey(String key) {
        if (keyValueSet != null) {
            for (Map.Entry<String, String> keyValue : keyValueSet) {
                if(keyValue.getKey().equals(key))
                    return keyValue.getValue();
            }
        }
        return null;
    }
    
}
