package com.bralatec.atlas.sdk.library;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * Internal priority queue of messages.
 * In unique mode at most one message of each class is queued at a time.
 */
class MessageQueue {
	private final boolean unique;
	private final Queue<Message> queue = new PriorityQueue<Message>(65564);
	private final Set<String> queueClasses = new HashSet<String>();

	public MessageQueue() {
	    this(true);
	}

	public MessageQueue(final boolean uniqueMessages) {
	    this.unique = uniqueMessages;
	}

	/**
	 * In unique mode, a message whose class name is already queued is dropped.
	 */
	protected void push(final Message msg) {
		if (unique) {
		    final String messageClass = msg.getClass().getName(); 
            synchronized (queue) {
    			if (unique && queueClasses.contains(messageClass)) return; 

        		while(!queue.add(msg)); // retry until added
        		queueClasses.add(messageClass);
            	// Waiters are woken only on the change from empty to one element, because only
            	// then can pop() be blocked.
            	if (queue.size() == 1) queue.notifyAll();
            }
		} else {
		    synchronized (queue) {
        		while(!queue.add(msg)); // retry until added
            	if (queue.size() == 1) queue.notifyAll();
            }
		}
	}

	/**
	 * On an empty queue this waits once and returns null, whether it was woken or interrupted, so
	 * callers must handle null and call again.
	 */
	protected Message pop() {
		Message msg = null;
		synchronized (queue) {
			msg = queue.poll();

			if (msg == null) {
				try {
					queue.wait();

				} catch (InterruptedException ex) {

				}
			} else {
			    if (unique) queueClasses.remove(msg.getClass().getName());
			}
		}

		return msg;
	}

	/**
	 * queueClasses is emptied too, so in unique mode classes queued before clearing are taken
	 * again afterwards.
	 */
	protected void clear() {
	    synchronized (queue) {
	        queue.clear();
	        queueClasses.clear();
        }
	}

	protected int getQueueSize() {
	    synchronized (queue) {
	        return queue.size();
	    }
	}

	protected void release() {
	    synchronized (queue) {
		    if (queue != null) queue.clear();
        }
	}
}
