/*
 * Schedules callbacks to TimerListener objects on one daemon java.util.Timer, with delays and
 * repeat intervals given in seconds. Each listener maps to the set of its pending tasks, and a
 * task only calls its listener while that listener is still in the map, so removeListener silences
 * it. One-shot tasks drop themselves from the set after firing and remove the listener's entry
 * once the set is empty. close cancels the timer and forgets every listener.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

class Timer {
	class TimerTaskImpl extends TimerTask {
		private TimerListener listener;
		private Object obj;
		/**
		 * Holds the repeat interval in milliseconds; run only checks whether it is zero.
		 */
		private long repeat = 0;

		protected TimerTaskImpl(TimerListener listener, Object obj, long repeat) {
			this.listener = listener;
			this.obj = obj;
			this.repeat = repeat;
		}

		@Override
		public void run() {
			Set<TimerTaskImpl> tasks = null;
			read_lock.lock();
			try{
				tasks = listeners.get(listener);// check if listener still exists
			}finally{
				read_lock.unlock();
			}
			if (tasks != null) {
				// The listener is called with no lock held, so onTimer can itself call addEvent or
				// removeListener.
				listener.onTimer(obj);
				if (repeat == 0) {
					// Only one-shot tasks remove themselves. The write lock keeps addEvent from
					// adding a task between the empty check and the removal of the entry.
					write_lock.lock();
					try {
						tasks.remove(this);
						if (tasks.isEmpty()) {
							listeners.remove(listener);
						}
					} finally {
						write_lock.unlock();
					}
				}
			}
		}
	}

	private final Map<TimerListener, Set<TimerTaskImpl>> listeners = new HashMap<TimerListener, Set<TimerTaskImpl>>();
	private final ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	private final ReadLock read_lock = rwlock.readLock();
	private final WriteLock write_lock = rwlock.writeLock();

	/**
	 * Daemon timer thread, so pending events do not keep the JVM alive.
	 */
	private final java.util.Timer timer = new java.util.Timer(true);

	protected void addEvent(TimerListener listener,Object obj,long period){
		addEvent(listener,obj,period,0);
	}
	
	/**
	 * Seconds become milliseconds: period 5 with repeat 0 fires once after 5000 ms, while repeat 2
	 * then fires every 2000 ms with fixed delay.
	 */
	protected void addEvent(TimerListener listener, Object obj, long period,	long repeat) {
		
		read_lock.lock();
		try{
			Set<TimerTaskImpl> tasks = listeners.get(listener);
			if (tasks == null) {
				// Release read, take write, check again, then retake read before dropping write,
				// since a read lock cannot be upgraded.
				read_lock.unlock();
				write_lock.lock();
				try {
					tasks = listeners.get(listener);
					if (tasks == null) {
						// Synchronized because tasks are added under the shared read lock, so
						// several threads can add to the same set at once.
						tasks = Collections.synchronizedSet(new HashSet<TimerTaskImpl>());
						listeners.put(listener, tasks);
					}
				} finally {
					read_lock.lock();
					write_lock.unlock();
				}
			}
			TimerTaskImpl task = new TimerTaskImpl(listener, obj, repeat * 1000);
			tasks.add(task);
			if (repeat == 0) {
				timer.schedule(task, period * 1000);
			} else {
				timer.schedule(task, period * 1000, repeat * 1000);
			}
		}finally{
			read_lock.unlock();
		}
			
	}

	protected void removeListener(TimerListener listener) {
		write_lock.lock();
		try {
			// Cancelling the listener's tasks keeps repeating ones from staying scheduled.
			Set<TimerTaskImpl> tasks = listeners.remove(listener);
			if (tasks != null) {
				for (TimerTaskImpl task : tasks) {
					task.cancel();
				}
			}
		} finally {
			write_lock.unlock();
		}
	}

	protected void close() {
		// After cancel, java.util.Timer refuses new tasks, so an addEvent call after close throws
		// IllegalStateException.
		timer.cancel();
		write_lock.lock();
		try{
			listeners.clear();
		}finally{
			write_lock.unlock();
		}
	}
}
