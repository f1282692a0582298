/*
 * Extends Alarm with raise and clear calls that take an explicit owner container, plus access to
 * the underlying AlarmImpl, so a wrapper can change which container is used.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;

public interface AlarmInner extends Alarm {
	public void raiseAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner);

	public void clearAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner);
	
	public AlarmImpl getParentAlarm();


}
