/*
 * Stores string key/value pairs per session id, with operations to create or update, read one,
 * read all and delete. LOG_LEVEL_KEY is the key reserved for the log level.
 */
package com.bralatec.atlas.sdk.iface.containers;

import java.util.Map;
import java.util.Set;

public interface SessionDataManager {
    String LOG_LEVEL_KEY = "log";

    String createOrUpdateKeyValue(String sessionId, String key, String value);

    Set<Map.Entry<String, String>> getKeysValues(String sessionId);

    String getValueOfKey(String sessionId, String key);

    String deleteKeyValue(String sessionId, String key);
}
