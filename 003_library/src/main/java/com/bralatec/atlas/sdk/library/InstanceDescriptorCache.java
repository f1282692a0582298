/*
 * Holds MIB instance descriptors by id behind one read/write lock, and remembers which ids came in
 * through putInWriteLock so close() can also delete those instances through the manager. Plain
 * lookups and puts take the lock themselves. getWithWriteLock leaves the write lock held, so the
 * caller can look up an id and, if needed, call putInWriteLock under the same lock before calling
 * releaseWriteLock.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.InstanceInfo;
import ru.bralatec.mibsdk.local.InstanceManager;

class InstanceDescriptorCache {
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    
    final Map<Long,InstanceDescriptor> descriptors = new HashMap<>();
    final Set<Long> additionalCreated = new HashSet<>();
    
    InstanceDescriptor get(long id) {
        readLock.lock();
        try {
            return descriptors.get(id);
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * Returns with the write lock still held, including when the id is absent; every call must be
     * paired with releaseWriteLock, or all other readers and writers block.
     */
    InstanceDescriptor getWithWriteLock(long id) {
        writeLock.lock();
        return descriptors.get(id);
    }
    
    void releaseWriteLock() {
        writeLock.unlock();
    }
    
    void put(long id, InstanceDescriptor isd) {
        writeLock.lock();
        try {
           descriptors.put(id, isd);
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Takes no lock of its own, so it must be called while the lock from getWithWriteLock is held.
     */
    void putInWriteLock(long id, InstanceDescriptor instdesc) {
        descriptors.put(id, instdesc);
        additionalCreated.add(id);
    }

    /**
     * Under the write lock, deletes the managed instances for ids added through putInWriteLock,
     * calls delete() on every descriptor and empties the map. A failed delete is logged with the
     * instance name and home group when getInstanceInfo succeeds, otherwise with the error
     * description only.
     */
    void close(InstanceManager manager) {
        writeLock.lock();
        try {
            for (long id : descriptors.keySet()) {
                InstanceDescriptor descriptor = descriptors.get(id);
                if (additionalCreated.contains(id)) {
                    try {
                        // A failed delete is only logged, and descriptor.delete() still runs for that
                        // entry.
                        manager.deleteInstance(descriptor);
                    } catch (MibException ex) {
                        try {
                            InstanceInfo ii = manager.getInstanceInfo(descriptor);
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                    "Error delete instance {0} instance {1} group {2}",
                                    new Object[] {ex.getErrorDescription(), ii.getInstanceName(), ii.getHomeGroup() });
                        } catch (MibException e) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                    "Error delete instance {0}", ex.getErrorDescription());
                        }
                    }
                }
                descriptor.delete();
            }
            descriptors.clear();
        } finally {
            writeLock.unlock();
        }
    }
}
