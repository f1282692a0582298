package com.bralatec.atlas.sdk.iface;

/**
 * Answers the periodic availability check; the boolean result reports the outcome of the check.
 */
public interface AliveRequestListener {
    /**
     * Вызывается по требованию проверки доступности atlas-сервера клиентскому приложению
     */
    boolean onAliveRequest();
}
