/*
 * Callbacks a listener implements to learn that the agent has died or is alive again.
 */
package com.bralatec.atlas.sdk.iface;

public interface AgentStateListener {
    void onAgentDie();

    void onAgentAlive();
}
