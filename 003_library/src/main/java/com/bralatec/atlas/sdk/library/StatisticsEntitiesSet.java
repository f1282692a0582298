/*
 * A HashSet of statistics entities that carries its own read-write lock. The set does no locking
 * itself, so callers must pair readLock with readUnlock, or writeLock with writeUnlock, around
 * every access.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class StatisticsEntitiesSet extends HashSet<StatisticsEntity> {
	
	private static final long serialVersionUID = 67576324123432L;
	final private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	final private ReentrantReadWriteLock.ReadLock read_lock = rwlock.readLock();
	final private ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();
	
	protected StatisticsEntitiesSet() {}
	
	protected void readLock() {
		read_lock.lock();
	}
	
	protected void readUnlock() {
		read_lock.unlock();
	}
	
	protected void writeLock() {
		write_lock.lock();
	}
	
	protected void writeUnlock() {
		write_lock.unlock();
	}
	
}
