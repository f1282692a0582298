package com.bralatec.atlas.sdk.iface;

/**
 * Registration point for listeners that are told when the agent dies or comes back alive.
 */
public interface AgentState {

    /**
     * Добавить приемник команд клиентского приложения
     *
     * @param listener приемник событий, отсылаемых АТЛАС-сервером клиентскому приложению
     */
    void addEventsListener(AgentStateListener listener);

    /**
     * Удалить приемник команд клиентского приложения
     *
     * @param listener приемник событий, отсылаемых АТЛАС-сервером клиентскому приложению
     */
    void removeEventsListener(AgentStateListener listener);
}
