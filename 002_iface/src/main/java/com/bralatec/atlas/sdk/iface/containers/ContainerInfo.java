/*
 * Read-only description of a container: its type, session, its own and its parent's name, version
 * and id, business activity, top business process, and a key/value set that can also be queried by
 * key.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.Version;

import java.util.Map;
import java.util.Set;

public interface ContainerInfo {

    public ContainerType getType();

    public String getSessionId();

    public String getBaName();

    public Version getBaVersion();

    public String getName();

    public Version getVersion();

    public String getId();

    public String getParentName();

    public Version getParentVersion();

    public String getParentId();

    public String getTopBusinessProcessName();

    public Set<Map.Entry<String, String>> getKeyValueSet();

    public String getValueOfKey(String key);
}
