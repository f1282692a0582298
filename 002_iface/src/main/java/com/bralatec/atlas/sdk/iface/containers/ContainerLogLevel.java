/*
 * Single-method interface that lets a LogLevel be assigned to a container.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.trace.LogLevel;

public interface ContainerLogLevel {
    void setLogLevel(LogLevel log_level);
}
