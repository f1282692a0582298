/*
 * Base contract for entities: each one exposes a trace, an alarm, a container and a MIB group,
 * either its own or one reached by group path.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.trace.Trace;

public interface Element {

    public Trace getTrace();

    public Alarm getAlarm();

    public Group getGroup();

    public Group getGroup(String groupPath);

    public Container getContainer();

}
