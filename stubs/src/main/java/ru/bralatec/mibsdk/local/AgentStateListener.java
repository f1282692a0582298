// Stand-in for the MIB agent's SDK: told when the agent stops and starts again.
package ru.bralatec.mibsdk.local;

public abstract class AgentStateListener {

    public AgentStateListener() {
    }

    public abstract void onAgentAlive();

    public abstract void onAgentDie();

    public void delete() {
    }
}
