/*
 * Sends alarms as trace messages through the owning container's MIB client. A raise casts the
 * parts to MessagePartsImpl, adds the container's API parameters and chooses a level. It then
 * writes either a plain message or a mixed message, depending on whether a decoding scheme is in
 * use. The level is 4 for clears; otherwise it is read from the MIB per source and alarm id and
 * cached. Clears send id+1 with a clear flag. The newInstance overloads build child alarms that
 * get a name of the form component[_class]_ALARMS and their own MIB path.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.ClassInfo;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.TraceExceptionHandler;

import java.util.ArrayList;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;

class AlarmImpl extends BaseTraceAlarm implements AlarmInner
{
	protected AlarmImpl(GenericContainer owner, ClassDescriptor class_descriptor, InstanceDescriptor instance_descriptor,
			String instanceName, String className) throws AtlasException 
	{
		super(owner, class_descriptor, instance_descriptor, instanceName, className);
	}

	protected AlarmImpl(BaseTraceAlarm t, GenericContainer owner) {
		super(t);
		// The child inherits the owner's path root and writes through this owner.
		this.setMibPath(owner.getPathRoot());
		this.m_owner = owner;
	}

	protected AlarmImpl(BaseTraceAlarm t, GenericContainer owner, String className, Version classVersion,
			String instanceName)
	{
		super(t, className, classVersion, instanceName);
		super.setMibPath(owner.getPathRoot());
		this.m_owner = owner;
	}
	
	private AlarmImpl(BaseTraceAlarm t, String className, Version classVersion,	String instanceName)
	{
		super(t, className, classVersion, instanceName);
		super.setMibPath(this.m_owner.getPathRoot());
	}

	private AlarmImpl(BaseTraceAlarm t) {
		super(t);
		super.setMibPath(this.m_owner.getPathRoot());
	}
	
	@Override
	public MessageParts createMessageParts() {
		return super.createMessageParts();
	}

	
	/**
	 * The five severities are stored as bytes from 1 to 5, and V2 log types are derived from them.
	 */
	private enum V3AlarmLevel {
		indeterminate 	((byte)1),
		warning			((byte)2),
		minor			((byte)3),
		major			((byte)4),
		critical		((byte)5);
		
		private final byte val;
		
		V3AlarmLevel(byte val) {
			this.val = val;
		}
		
		private byte value() {
			return this.val;
		}
		
		protected static byte value(String levelV3) {
			return valueOf(levelV3).value();
		}
		
		/**
		 * Examples: warning (2) maps to 2, major (4) maps to 1 and critical (5) maps to 8; any
		 * other byte, including 0, falls back to 2.
		 */
		protected static long v3AlarmSeverityToV2LogType(byte severity) {
			switch (severity) {
			case 1 :
			case 2 : return 2L;
			case 3 :
			case 4 : return 1L;
				
			case 5 : return 8L;
			}

			
			// unknown severities map to the same level as indeterminate/warning
			return 2L;
		}
	}

	private long getV2LevelFromMIB(long alarmId, String source_name) {
		// Any id carrying the clear flag gets level 4 without a MIB lookup.
		if((alarmId & AtlasAPITraceAlarmParameters.ATLAS_API_CLEAR_ALARM_MESSAGE_ID.value()) != 0) {
			return 4L;
		}
		
		// With source "Core" and id 2, the path is m_mibPath followed by "@alarm/s@Core/@a2".
		String path = this.m_mibPath + "@" + "alarm" + "/" + 
				"s@" + source_name + "/" +
				"@a" + alarmId;
		
		// A cached value of -1 means there is no entry yet for this path.
		long v2loglevel = this.m_owner.fe.getV2levelCache().getLogLevel(path);
		if(v2loglevel != -1) {
			return v2loglevel;
		}
		
		// minor (3) is used unless the MIB supplies another value, which gives a log type of 1.
		byte severity = V3AlarmLevel.minor.value();
		
		try {
			// a zero value from the MIB keeps the default severity
			byte value = (byte)this.m_owner.getLocalClient().getShortValue(path, null);
			
			if(value != 0) {
				severity	= value;
			}
			
		} catch (IllegalArgumentException e) {
			
			
		} catch (MibException e) {
			// The error is passed to the exception handler, and the default severity is still
			// used.
			onException(e.getErrorCode(), e.getErrorDescription());
		}
		
		// The result is cached even after a failed lookup, so later raises for this path skip the
		// MIB.
		this.m_owner.fe.getV2levelCache().addValue(path, V3AlarmLevel.v3AlarmSeverityToV2LogType(severity));
		return V3AlarmLevel.v3AlarmSeverityToV2LogType(severity);
	}

	private void sendAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner)
	{
		try {
			// The parts must be a MessagePartsImpl, that is, created through createMessageParts;
			// any other type throws ClassCastException here.
			owner.addAtlasAPIParameter((MessagePartsImpl)alarmParts);
			// A null or empty source name falls back to the component name recorded when the
			// instance was created.
			String sn = ( source_name != null && source_name.length() > 0 ) ? source_name : m_V3componentname; 
			ru.bralatec.mibsdk.local.MessageParts mp = ((MessagePartsImpl)alarmParts).getMibSDKMessageParts();
			
			// Without a scheme the plain trace is written; with one, a mixed message is written
			// with an empty raw data list. In both cases the instance descriptor and m_owner are
			// used, not the owner argument.
			if(!m_use_scheme) {
				m_owner.getMibTrace().writeMessage(this.m_InstanceDescriptor, getV2LevelFromMIB(alarmId, sn), alarmId, mp);
			} else {
				ArrayList<Object> rawdata = new ArrayList<Object>();
				m_owner.getAdvancedTrace2().writeMixedMessage(this.m_InstanceDescriptor, this.m_SchemeDescriptor, getV2LevelFromMIB(alarmId, sn), 0, alarmId, mp, rawdata);
			}
		} catch (MibException e) {
			onException(e.getErrorCode(), e.getErrorDescription());
		}
	}

	public void raiseAlarm(long alarmId, MessageParts alarmParts, String source_name) {
		this.raiseAlarm(alarmId, alarmParts, source_name, this.m_owner);	
	}
	
	public void raiseAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner) {
		sendAlarm(alarmId, alarmParts, source_name, owner);
	}

	public void clearAlarm(long alarmId,	MessageParts alarmParts, String source_name) {
		this.clearAlarm(alarmId, alarmParts, source_name, this.m_owner);
	}
	
	public void clearAlarm(long alarmId, MessageParts alarmParts, String source_name, GenericContainer owner) {
		// The clear id is the raise id plus one, ORed with the clear flag: clearing id 7 sends 8
		// with that flag.
		alarmId = alarmId+1;
		sendAlarm(alarmId | AtlasAPITraceAlarmParameters.ATLAS_API_CLEAR_ALARM_MESSAGE_ID.value(),alarmParts, source_name, owner);
	}


	public void setExceptionHandler(TraceExceptionHandler handler) {
		this.m_Handler = handler;
	}


	/**
	 * The V2 name is component[_source]_ALARMS; if makePath throws, m_mibPath keeps its earlier
	 * value. After that, a decoding scheme is set up under that name.
	 */
	private Alarm createScheme (AlarmImpl alarm, String component_name, String source_name, Version version, ContainerType type) {

		String v2sourceName	= component_name;
		if(source_name != null && source_name.length() > 0 ) {
			v2sourceName = v2sourceName + "_" + source_name;
		}
		v2sourceName = v2sourceName + "_ALARMS";
		alarm.m_V3componentname = component_name;
		try {
			alarm.m_mibPath	 = BaseContainer.makePath(type, component_name, version);
		} catch (AtlasException ex) {
		}
			
		alarm.createDecodingScheme(v2sourceName, version, type);
		return alarm;	
	}

	private Alarm createInstance (String component_name, String className, Version version, String instance, ContainerType type) {
		// For component "Agent" and class "Core", the name becomes "Agent_Core_ALARMS"; with a
		// null or empty class it is "Agent_ALARMS".
		String v2sourceName	= component_name;
		
		if(className != null && className.length() > 0 ) {
			v2sourceName = v2sourceName + "_" + className;
		}

		v2sourceName = v2sourceName + "_ALARMS";
		
	
		AlarmImpl alarm = new AlarmImpl(this, v2sourceName, version, instance);

		alarm.m_V3componentname = component_name;
		// SL containers share this alarm's MIB path; other types build their own path from type,
		// component and version, and a failing makePath leaves the path as it was.
		if(type != ContainerType.containerSL) {

			try {
				alarm.m_mibPath	 = BaseContainer.makePath(type, component_name, version);
			} catch (AtlasException ex) {
			}

		} else {
			alarm.setMibPath(this.m_mibPath);
		}
		
		return alarm;	
	}


	@Override
	public Alarm newInstance(String component_name, String source_name,
			Version version, ContainerType type) {

		// The source name serves as both the class part of the V2 name and the instance name.
		return this.createInstance(component_name, source_name, version, source_name, type);
	}

	public Alarm newInstance(String source_name) {
		// A null or empty name returns this same alarm; otherwise the child reuses this alarm's
		// component and class and the owner's version and type.
		if( source_name != null && source_name.length() != 0) {
			return this.createInstance(this.m_V3componentname, this.v2className, this.m_owner.getVersion(), source_name, this.m_owner.getType());
		} else {
			return this;
		}
	}

	@Override
	public ClassInfo getClassInfo() {
		return super.getClassInfo();
	}

	@Override
	public AlarmImpl getParentAlarm() {
		return this;
	}

	@Override
	public Alarm newInstance(String component_name, String className, Version version, Container parentContainer) {
		String v2sourceName = component_name;
		if(className != null && className.length() > 0 ) {
			v2sourceName = v2sourceName + "_" + className;
		}

		v2sourceName = v2sourceName + "_ALARMS";
		AlarmImpl alarm = new AlarmImpl(this, v2sourceName, version, component_name);
		alarm.m_V3componentname = component_name;
		
		// GenericContainer is read through _getMIB, and other containers through getMIB; in both
		// cases the child uses that container's MIB path.
		if(parentContainer instanceof GenericContainer)
		{
			GenericContainer gc = (GenericContainer) parentContainer;
			alarm.setMibPath(gc._getMIB().getMIBPath());
		} else {
			alarm.setMibPath(parentContainer.getMIB().getMIBPath());
		}
		

		return alarm;
	}

}
