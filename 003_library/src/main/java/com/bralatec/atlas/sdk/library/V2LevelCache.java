/*
 * Caches log levels per path in a ConcurrentHashMap. getLogLevel returns -1 for a path with no
 * cached level, and clear drops all entries.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class V2LevelCache {

    final Map<String, Long> log_levels = new ConcurrentHashMap<>();

    protected long getLogLevel(String path) {
        Long ll = log_levels.get(path);
        if (ll != null) {
            return ll;
        } else {
            return -1;
        }
    }

    protected void addValue(String path, long ll) {
        log_levels.put(path, ll);
    }

    protected void clear() {
        log_levels.clear();
    }

}
