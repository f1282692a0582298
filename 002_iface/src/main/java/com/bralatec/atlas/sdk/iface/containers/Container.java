/*
 * Central SDK handle: a container creates child, named or session-less containers, and can be
 * turned into a string by Marshaling and rebuilt from one by demarshAndCreateContainer. It gives
 * access to its MIB group, trace, alarm, description info, and alive-request and agent-state
 * services. It also accepts statistics pre-process listeners and an internal exception handler.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.trace.Trace;

public interface Container {
    Container createContainer() throws AtlasException;

    Container createContainer(String businessActivityName) throws AtlasException;

    Container createContainer(Container parent) throws AtlasException;

    Container demarshAndCreateContainer(String marshaledContainer) throws AtlasException;

    SLContainer createSLContainer() throws AtlasException;

    String getSessionId();

    Group getMIB();

    ContainerInfo getContainerInfo();

    Trace getTrace();

    Alarm getAlarm();

    void setInternalExceptionHandler(InternalExceptionHandler internal_exception_handler);

    String Marshaling();

    void close();

    void addStatisticsPreProcessListener(StatisticsPreProcessListener listener);

    void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener);

    AliveRequest getAliveRequest();
    AgentState getAgentState();
}
