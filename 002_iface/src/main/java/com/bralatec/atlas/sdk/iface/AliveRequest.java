package com.bralatec.atlas.sdk.iface;

/**
 * Controls a timer that periodically asks the client application whether it is alive; the timeout
 * is in milliseconds.
 */
public interface AliveRequest {

    /**
     * Включает таймер проверки доступности atlas-сервера клиентскому приложению
     *
     * @param timeout таймаут в мс
     */
    void enableAliveRequest(long timeout);

    /**
     * Выключает таймер проверки доступности atlas-сервера клиентскому приложению
     */
    void disableAliveRequest();

    long getAliveRequestTimeout();

    void addEventsListener(AliveRequestListener listener);

    void removeEventsListener(AliveRequestListener listener);
}
