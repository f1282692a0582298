/*
 * Thread-safe map from numeric id to MIB class descriptor, guarded by a read-write lock. Lookups
 * can run concurrently, while put and clear are exclusive.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.ClassDescriptor;

class ClassDescriptorsCache {
	final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	
	final Map<Long, ClassDescriptor> descriptors = new HashMap<Long, ClassDescriptor>();
	
	protected ClassDescriptor get(long id) {
		readLock.lock();
		try {
			return descriptors.get(id);
		} finally {
			readLock.unlock();
		}
	}
	
	protected void put(long id, ClassDescriptor cd) {
		writeLock.lock();
		try {
			descriptors.put(id, cd);
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * The map is copied and emptied under the write lock, and delete is called on each descriptor
	 * only after the lock is released. Readers are not blocked during deletion and see an empty
	 * cache at once.
	 */
	protected void clear() {
		Map<Long, ClassDescriptor> toClose = new HashMap<Long, ClassDescriptor>();
		writeLock.lock();
		try {
			toClose.putAll(descriptors);
			descriptors.clear();
		} finally {
			writeLock.unlock();
		}
		for(ClassDescriptor cd : toClose.values()) {
			cd.delete();
		}
	}
}
