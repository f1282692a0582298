/*
 * Binds an alarm to a session container. The three-argument raise and clear calls go to the
 * wrapped alarm with the session container as owner, so the API parameters added during sending
 * come from the session. The newInstance overloads that take a type or only a source name wrap
 * their result in the same session. Calls that take an explicit owner pass it through unchanged.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.ClassInfo;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.TraceExceptionHandler;

public class AlarmSessionImpl implements AlarmInner
{
	private final AlarmInner delegat;
	private final SessionContainer sessionContainer;
	
	AlarmSessionImpl (Alarm delegat, SessionContainer sessionContainer)
	{
		// The delegate must implement AlarmInner, or this cast throws ClassCastException.
		this.delegat = (AlarmInner) delegat;
		this.sessionContainer = sessionContainer;
	}

	public MessageParts createMessageParts() {
		return delegat.createMessageParts();
	}

	public void raiseAlarm(long alarmId, MessageParts alarmParts, String source_name) {
		// The session container takes the place of the delegate's own owner for this raise.
		delegat.raiseAlarm(alarmId, alarmParts, source_name, sessionContainer);
	}

	public void clearAlarm(long alarmId, MessageParts alarmParts, String source_name) {
		delegat.clearAlarm(alarmId, alarmParts, source_name, sessionContainer);
	}

	public void setExceptionHandler(TraceExceptionHandler handler) {
		delegat.setExceptionHandler(handler);
	}

	public Alarm newInstance(String component_name, String source_name, Version version, ContainerType type) {
		return new AlarmSessionImpl((AlarmInner) delegat.newInstance(component_name, source_name, version, type), sessionContainer);
	}

	public Alarm newInstance(String source_name) {
		return new AlarmSessionImpl((AlarmInner) delegat.newInstance(source_name), sessionContainer);
	}

	public ClassInfo getClassInfo() {
		return delegat.getClassInfo();
	}

	public void raiseAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner) {
		delegat.raiseAlarm(alarmId, alarmParts, source_name, owner);
	}

	public void clearAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner) {
		delegat.clearAlarm(alarmId, alarmParts, source_name, owner);
	}

	/**
	 * Returns the AlarmImpl that the delegate chain ends in, whatever wrappers sit in between.
	 */
	public AlarmImpl getParentAlarm() {

		AlarmImpl result = delegat.getParentAlarm();
		while(!(result instanceof AlarmImpl)) {
			result = result.getParentAlarm();
		}
		return result;
	}

	/**
	 * Unlike the other newInstance overloads, this one returns the delegate's result without
	 * wrapping it in the session.
	 */
	@Override
	public Alarm newInstance(String component_name, String source_name, Version version, Container parentContainer) {
		return delegat.newInstance(component_name, source_name, version, parentContainer);
	}
	
}
