/*
 * Bridges the MIB library's alive-request callback to this SDK's own listener interface.
 * enableAliveRequest takes the MIB alive request from the container, binds this object to the
 * container's connection point and starts the request with a timeout; disableAliveRequest undoes
 * both steps. When the MIB side calls onAliveRequest, each registered SDK listener is asked in
 * turn and the answers are ANDed. arLock guards the MIB handle, while lLock serialises changes to
 * the listener list, which is replaced as a whole so readers need no lock. close is meant to be
 * the final call: it empties the listeners, disables the request and drops the container.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AliveRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.AliveRequestListener;
import ru.bralatec.mibsdk.local.ConnectionPointContainer;

class AliveRequestImpl extends AliveRequestListener implements AliveRequest {

    /**
     * Cleared by close; enableAliveRequest dereferences it without a null check, so it must not
     * run after close.
     */
    private GenericContainer container;
    /**
     * Non-null only while the request is enabled and this object is bound; it doubles as the
     * enabled flag.
     */
    private ru.bralatec.mibsdk.local.AliveRequest aliveRequest = null;
    private final ReentrantLock arLock = new ReentrantLock();
    private final ReentrantLock lLock = new ReentrantLock();
    // Copy-on-write list: readers take a snapshot without locking
    private volatile List<com.bralatec.atlas.sdk.iface.AliveRequestListener> listeners = new ArrayList<>();

    protected AliveRequestImpl(GenericContainer container) {
        this.container = container;
    }

    public void enableAliveRequest(long timeout) {
        arLock.lock();
        try {
            // Only the first enable takes effect; a later call with another timeout is ignored
            // until disableAliveRequest has run.
            if (aliveRequest == null) {
                aliveRequest = container.getMibAliveRequest();
                ConnectionPointContainer cpc = container.getConnectionPointContainer();
                try {
                    // Binding comes first so this object is registered before the request is
                    // started.
                    cpc.bind(this);
                    aliveRequest.enableAliveRequest(timeout);
                } catch (MibException ex) {
                    // Rollback on failure: raise an alarm if alarms exist, then disable and unbind
                    // on a best-effort basis with their errors ignored, and reset the handle so
                    // the next enable starts from scratch.
                    if (container.getCoreAlarms() != null) {
                        container.getCoreAlarms().raiseInternalError("Error enable alive request: " + ex.getErrorDescription());
                    }
                    try {
                        aliveRequest.disableAliveRequest();
                    } catch (MibException ex1) {
                    }
                    try {
                        cpc.unbind(this);
                    } catch (MibException ex1) {
                    }
                    aliveRequest = null;
                }
            }
        } finally {
            arLock.unlock();
        }
    }

    public void disableAliveRequest() {
        arLock.lock();
        try {
            // Disabling and unbinding are tried independently, so a failure in one does not skip
            // the other, and the handle is cleared either way.
            if (aliveRequest != null) {
                ConnectionPointContainer cpc = container.getConnectionPointContainer();
                try {
                    aliveRequest.disableAliveRequest();
                } catch (MibException ex) {
                    if (container.getCoreAlarms() != null) {
                        container.getCoreAlarms().raiseInternalError("Error disable alive request: " + ex.getErrorDescription());
                    }
                }
                try {
                    cpc.unbind(this);
                } catch (MibException ex) {
                    if (container.getCoreAlarms() != null) {
                        container.getCoreAlarms().raiseInternalError("Error disable alive request: " + ex.getErrorDescription());
                    }
                }
                aliveRequest = null;
            }
        } finally {
            arLock.unlock();
        }
    }

    public long getAliveRequestTimeout() {
        arLock.lock();
        try {
            // Reports 0 when the request is not enabled.
            return (aliveRequest != null) ? aliveRequest.getAliveRequestTimeout() : 0L;
        } finally {
            arLock.unlock();
        }
    }

    public void addEventsListener(com.bralatec.atlas.sdk.iface.AliveRequestListener listener) {
        lLock.lock();
        try {
            // Duplicates are detected with equals, so one listener is never called twice per
            // event.
            if (!listeners.contains(listener)) {
                // A fresh copy is published with one volatile write, so a snapshot already held by
                // onAliveRequest never changes under it.
                List<com.bralatec.atlas.sdk.iface.AliveRequestListener> ls = new ArrayList<>();
                for (int index = 0; index < listeners.size(); index++) {
                    ls.add(listeners.get(index));
                }
                ls.add(listener);
                listeners = ls;
            }
        } finally {
            lLock.unlock();
        }
    }

    public void removeEventsListener(com.bralatec.atlas.sdk.iface.AliveRequestListener listener) {
        lLock.lock();
        try {
            if (listeners.contains(listener)) {
                List<com.bralatec.atlas.sdk.iface.AliveRequestListener> ls = new ArrayList<>();
                for (int index = 0; index < listeners.size(); index++) {
                    ls.add(listeners.get(index));
                }
                // Because add refuses duplicates, at most one equal element exists to remove.
                ls.remove(listener);
                listeners = ls;
            }
        } finally {
            lLock.unlock();
        }
    }

    public boolean onAliveRequest() {
        // The volatile field is read once so the whole loop sees one consistent list.
        final List<com.bralatec.atlas.sdk.iface.AliveRequestListener> ls = listeners;
        // With no listeners the answer is true. With answers true, false, true the result is
        // false, but all three listeners are still called.
        boolean result = true;
        for (com.bralatec.atlas.sdk.iface.AliveRequestListener l : ls) {
            try {
                result &= l.onAliveRequest();
            } catch (Throwable ex) {
                if (container != null && container.getCoreAlarms() != null) {
                    container.getCoreAlarms().raiseOnHandleError(String.format("On handle AliveRequestImpl.onAliveRequest notification throwed exception. %s", (ex.getMessage() != null) ? ex.getMessage() : ""), Utils.getExMsg(ex));
                }
                // A throwing listener ends the loop at once: the remaining listeners are not
                // called and the answer is false.
                return false;
            }
        }
        return result;
    }

    void close() {
        // The empty list is published before disabling, so no further events reach the old
        // listeners.
        List<com.bralatec.atlas.sdk.iface.AliveRequestListener> ls = new ArrayList<>();
        lLock.lock();
        try {
            listeners = ls;
        } finally {
            lLock.unlock();
        }
        disableAliveRequest();
        // Runs after the unbind in disableAliveRequest; the container reference is dropped last.
        super.delete();
        container = null;
    }
}
