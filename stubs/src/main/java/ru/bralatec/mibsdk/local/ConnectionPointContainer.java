// Stand-in for the MIB agent's SDK: binds a connection's agent state and alive request listeners.
package ru.bralatec.mibsdk.local;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.bralatec.mibsdk.MibException;

public final class ConnectionPointContainer {

    private final MibContainer2 conn;
    final CopyOnWriteArrayList<AliveRequestListener> aliveListeners = new CopyOnWriteArrayList<>();

    ConnectionPointContainer(MibContainer2 conn) {
        this.conn = conn;
    }

    public void bind(AgentStateListener l) throws MibException {
        Agent.AGENT.bindState(conn, l);
    }

    public void unbind(AgentStateListener l) throws MibException {
        Agent.AGENT.unbindState(l);
    }

    public void bind(AliveRequestListener l) throws MibException {
        Agent.AGENT.check();
        aliveListeners.addIfAbsent(l);
    }

    public void unbind(AliveRequestListener l) throws MibException {
        aliveListeners.remove(l);
    }

    public void delete() {
        aliveListeners.clear();
    }
}
