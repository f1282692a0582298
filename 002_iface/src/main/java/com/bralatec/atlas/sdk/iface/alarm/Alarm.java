/*
 * Raises and clears alarms identified by a numeric id, with the text built from MessageParts and
 * tied to a context id. The newInstance overloads return further Alarm objects bound to a business
 * activity, given by id alone, by name, id, version and container type, or by id, context id,
 * version and container. A TraceExceptionHandler can be set to receive failures.
 */
package com.bralatec.atlas.sdk.iface.alarm;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.ClassInfo;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.TraceExceptionHandler;

public interface Alarm {
    public MessageParts createMessageParts();

    public void raiseAlarm(long alarmId, MessageParts message, String contextId);

    public void clearAlarm(long alarmId, MessageParts message, String contextId);

    public void setExceptionHandler(final TraceExceptionHandler exceptionHandler);

    public Alarm newInstance(String businessActivityName, String businessActivityId, Version businessActivityVersion, ContainerType fromContainerType);

    public Alarm newInstance(String businessActivityId);

    ClassInfo getClassInfo();

    Alarm newInstance(String businessActivityId, String contextId, Version version, Container sessionlessContainer);
}
