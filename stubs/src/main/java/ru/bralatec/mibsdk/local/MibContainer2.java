// Stand-in for the MIB agent's SDK: one connection to the in-process agent.
package ru.bralatec.mibsdk.local;

public class MibContainer2 {

    private final LocalClient localClient = new LocalClient(this);
    private final InstanceManager2 instanceManager2 = new InstanceManager2(this);
    private final InstanceManager instanceManager = new InstanceManager();
    private final Resurrection resurrection = new Resurrection();
    private final ConnectionPointContainer cpc = new ConnectionPointContainer(this);
    private final AliveRequest aliveRequest = new AliveRequest(this);
    private final SmartNotification smartNotification = new SmartNotification(this);
    private final Trace trace = new Trace();
    private final AdvancedTrace advancedTrace = new AdvancedTrace();
    private final AdvancedTrace2 advancedTrace2 = new AdvancedTrace2();

    // set by InstanceManager2.init
    volatile String home;
    volatile Agent.ClassRec appClass;
    volatile Agent.InstRec appInstance;

    public MibContainer2() {
    }

    /**
     * Host-side control (not part of the real SDK): stopping the agent calls onAgentDie() on every
     * bound AgentStateListener and makes agent calls fail with code 1; starting it again calls
     * onAgentAlive(). The MIB tree is kept.
     */
    public static void setAgentRunning(boolean running) {
        Agent.AGENT.setRunning(running);
    }

    public InstanceManager2 getInstanceManager2() {
        return instanceManager2;
    }

    public Resurrection getResurrection() {
        return resurrection;
    }

    public LocalClient getLocalClient() {
        return localClient;
    }

    public AdvancedTrace2 getAdvancedTrace2() {
        return advancedTrace2;
    }

    public ConnectionPointContainer getConnectionPointContainer() {
        return cpc;
    }

    public AliveRequest getAliveRequest() {
        return aliveRequest;
    }

    public Trace getTrace() {
        return trace;
    }

    public AdvancedTrace getAdvancedTrace() {
        return advancedTrace;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public SmartNotification getSmartNotification() {
        return smartNotification;
    }

    /** Disconnects: releases the home path claim, the notification bindings and the listeners. */
    public void done() {
        Agent.AGENT.release(this);
    }

    public void delete() {
        Agent.AGENT.release(this);
    }
}
