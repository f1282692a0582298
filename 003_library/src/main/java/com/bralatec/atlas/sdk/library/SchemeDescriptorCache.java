/*
 * Keeps scheme descriptors keyed by id in a concurrent map, so threads can look up, store and
 * clear them without outside locking.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.bralatec.mibsdk.local.SchemeDescriptor;

class SchemeDescriptorCache {
    /**
     * ConcurrentHashMap accepts no null keys or values, so a null id, or a null descriptor, makes
     * these methods throw NullPointerException. Adding an existing id replaces the earlier
     * descriptor.
     */
    final Map<String, SchemeDescriptor> descriptors = new ConcurrentHashMap<String, SchemeDescriptor>();

    protected SchemeDescriptor getDescriptor(String id) {
        return this.descriptors.get(id);
    }

    protected void addDescriptor(String id, SchemeDescriptor descriptor) {
        this.descriptors.put(id, descriptor);
    }

    protected void clear() {
        this.descriptors.clear();
    }
}
