/*
 * Runs one worker thread that takes messages from a private queue and hands each to the subclass
 * through onHandleMessage. start creates the thread at most once until stop. The worker first
 * receives an id_init message, then the queued messages. On a stop message it receives id_done and
 * exits. stop pushes that message, joins the worker and then clears the queue, so leftover
 * messages never reach a later start. run_lock serializes start, stop and running.
 */
package com.bralatec.atlas.sdk.library;

abstract class QueueThread implements Runnable {

    /**
     * Reserved control ids. An ordinary message that carries id_stop would end the loop just like
     * a real stop request.
     */
    protected static final int id_stop = 10000000;
    protected static final int id_init = 10000001;
    protected static final int id_done = 10000002;
    private   final MessageQueue queue;
    private   final Object run_lock;
    private   Thread       thread;
    /**
     * Volatile so that the thread calling stop sees the worker clear it in run's finally block.
     */
    private   volatile boolean        alive;

    ///////////////////////////////////////////////////////////////////////////
    protected QueueThread() {
        queue    = new MessageQueue();
        run_lock = new Object();
        thread   = null;
    }
    ///////////////////////////////////////////////////////////////////////////
    protected void start(String thread_name) {
        synchronized (run_lock) {
           if (thread == null) {
              thread = new Thread(this, thread_name);
              alive = true;
              thread.start();
           }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    protected void stop() {
        stop(false);
    }    
    ///////////////////////////////////////////////////////////////////////////
    protected void stopImmediately() {
        stop(true);
    }
    ///////////////////////////////////////////////////////////////////////////
    private boolean isAlive() {
        return alive;
    }

    ///////////////////////////////////////////////////////////////////////////
    private void stop(boolean immediately) {
        synchronized (run_lock) {
            if (thread != null) {
                queue.push(new Message(id_stop, (immediately ? Message.priority_hight : Message.priority_normal)));
                while(isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException ex) {}
                }
                thread = null;
                queue.clear();
            }
        }       
    }
    ///////////////////////////////////////////////////////////////////////////
    protected boolean running() {
        synchronized (run_lock) { return (thread != null); }    
    }
    ///////////////////////////////////////////////////////////////////////////
    protected MessageQueue queue() {
        return queue;
    }
    ///////////////////////////////////////////////////////////////////////////
    protected String getThreadName() {
        Thread t = thread;
        if(t == null) return "";
        return t.getName();
    }

    ///////////////////////////////////////////////////////////////////////////
    protected abstract void onHandleMessage(Message msg);
    ///////////////////////////////////////////////////////////////////////////
    public void run() {
        try {
            onHandleMessage(new Message(QueueThread.id_init));
            while (true) {
                Message msg = queue.pop();
                if(msg == null) continue;
                if (msg.getId() == QueueThread.id_stop) {
                    onHandleMessage(new Message(QueueThread.id_done));
                    return;
                }
                onHandleMessage(msg);
                msg = null;
            }
        } finally {
           alive = false;
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    protected void release() {
        if(queue != null) queue.release();
    }   
}
