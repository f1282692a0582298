/*
 * Gives the Agent component's Core source a typed set of alarm calls on top of a generic Alarm.
 * The constructor asks the given Alarm for a child instance with a fixed component name, source
 * name, version and application container type. Each raise method creates message parts from that
 * instance and adds its typed arguments, each tagged with its parameter id. It then raises the
 * message id with the Core source name. Message ids run from 1 to 10, one per raise method.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;

public class Agent_Core_a
{
	/**
	 * Child alarm returned by newInstance; message parts are always created from it, so they suit
	 * the implementation that later raises them.
	 */
	private Alarm										m_Alarm;
	
	/**
	 * These four values are the identity handed to newInstance; SOURCE_NAME is also passed again
	 * on every raise and clear call.
	 */
	private static final String			COMPONENT_NAME	= "Agent"; 
	private static final String			SOURCE_NAME            = "Core"; 
	private static final String			COMPONENT_VERSION      = "1.6.11.0"; 
	private static final ContainerType	SOURCE_TYPE            = ContainerType.containerApplication;
	
	// messages ids
	static final int NoFreeDiskSpace = 1 ; 
	static final int Crash = 2 ; 
	static final int LowFreeDiskSpace = 3 ; 
	static final int InitLogError = 4 ; 
	static final int LogPathBad = 5 ; 
	static final int IncompatibleMIBSDK = 6 ; 
	static final int DiskIsFullForLog = 7 ; 
	static final int SkipTraceItems = 8 ; 
	static final int LogicCrash = 9 ; 
	static final int McMibUpdated = 10 ; 
	
	// parameters ids
	static final int ALARM_RAISED_NoFreeDiskSpaceCause = 32769 ; 
	/**
	 * Parameter ids count up from 32769 in the order of their messages, and each one tags a single
	 * part, for example the application name of a Crash.
	 */
	static final int ALARM_RAISED_CrashAPPNAME = 32770 ; 
	static final int ALARM_RAISED_CrashCause = 32771 ; 
	static final int ALARM_RAISED_LowFreeDiskSpaceCause = 32772 ; 
	static final int ALARM_RAISED_InitLogErrorLOGFILE = 32773 ; 
	static final int ALARM_RAISED_InitLogErrorCause = 32774 ; 
	static final int ALARM_RAISED_LogPathBadLOGFILE = 32775 ; 
	static final int ALARM_RAISED_LogPathBadCause = 32776 ; 
	static final int ALARM_RAISED_IncompatibleMIBSDKAPPNAME = 32777 ; 
	static final int ALARM_RAISED_IncompatibleMIBSDKCause = 32778 ; 
	static final int ALARM_RAISED_DiskIsFullForLogLOGFILE = 32779 ; 
	static final int ALARM_RAISED_DiskIsFullForLogCause = 32780 ; 
	static final int ALARM_RAISED_SkipTraceItemsITEMCOUNT = 32781 ; 
	static final int ALARM_RAISED_SkipTraceItemsTYPE = 32782 ; 
	static final int ALARM_RAISED_SkipTraceItemsCause = 32783 ; 
	static final int ALARM_RAISED_LogicCrashCause = 32784 ; 
	static final int ALARM_RAISED_McMibUpdatedGroupName = 32785 ; 
	static final int ALARM_RAISED_McMibUpdatedChangeCount = 32786 ; 
	static final int ALARM_RAISED_McMibUpdatedWarningCount = 32787 ; 
	static final int ALARM_RAISED_McMibUpdatedCause = 32788 ; 
					
	/**
	 * poAlarm must not be null; it only serves as a factory, and the object kept is the instance
	 * it returns.
	 */
	public Agent_Core_a(Alarm poAlarm) {
		setAlarm(poAlarm);
	}
	
	/**
	 * Calling this again rebinds the wrapper, so every later raise goes through the new child
	 * instance.
	 */
	public void setAlarm(Alarm poAlarm) {
		m_Alarm = poAlarm.newInstance(COMPONENT_NAME,SOURCE_NAME,new Version(COMPONENT_VERSION),SOURCE_TYPE);
	}
	
	/**
	 * The source name given here matches the one given to newInstance; AlarmImpl uses it in the
	 * MIB path it looks up for the alarm's level.
	 */
	private void raise(int messageid, MessageParts mp) {		
		m_Alarm.raiseAlarm(messageid, mp, SOURCE_NAME);
	}
	
	/**
	 * AlarmImpl's clearAlarm turns the id into id+1 with its clear flag set, so clearing Crash (2)
	 * sends 3 plus that flag.
	 */
	private void clear(int messageid, MessageParts mp) {		
		m_Alarm.clearAlarm(messageid, mp, SOURCE_NAME);
	}
	
	public void raiseNoFreeDiskSpace() {
		// No parameters are added, so the alarm carries only its message id.
		MessageParts mp = m_Alarm.createMessageParts();
		raise(NoFreeDiskSpace,mp);
	}
	
	public void raiseCrash(String param1_APPNAME) {
		MessageParts mp = m_Alarm.createMessageParts();
		// The name is added as it stands, with no check for null or empty.
		mp.addStringPart(param1_APPNAME,ALARM_RAISED_CrashAPPNAME);
		raise(Crash,mp);
	}
	
	public void raiseLowFreeDiskSpace() {
		MessageParts mp = m_Alarm.createMessageParts();
		raise(LowFreeDiskSpace,mp);
	}
	
	public void raiseInitLogError(String param1_LOGFILE) {
		MessageParts mp = m_Alarm.createMessageParts();
		mp.addStringPart(param1_LOGFILE,ALARM_RAISED_InitLogErrorLOGFILE);
		raise(InitLogError,mp);
	}
	
	public void raiseLogPathBad(String param1_LOGFILE) {
		MessageParts mp = m_Alarm.createMessageParts();
		mp.addStringPart(param1_LOGFILE,ALARM_RAISED_LogPathBadLOGFILE);
		raise(LogPathBad,mp);
	}
	
	public void raiseIncompatibleMIBSDK(String param1_APPNAME) {
		MessageParts mp = m_Alarm.createMessageParts();
		mp.addStringPart(param1_APPNAME,ALARM_RAISED_IncompatibleMIBSDKAPPNAME);
		raise(IncompatibleMIBSDK,mp);
	}
	
	public void raiseDiskIsFullForLog(String param1_LOGFILE) {
		MessageParts mp = m_Alarm.createMessageParts();
		mp.addStringPart(param1_LOGFILE,ALARM_RAISED_DiskIsFullForLogLOGFILE);
		raise(DiskIsFullForLog,mp);
	}
	
	public void raiseSkipTraceItems(int param1_ITEMCOUNT, String param2_TYPE) {
		MessageParts mp = m_Alarm.createMessageParts();
		// The count goes in as a signed 32-bit part, followed by the type string.
		mp.addInt32Part(param1_ITEMCOUNT,ALARM_RAISED_SkipTraceItemsITEMCOUNT);
		mp.addStringPart(param2_TYPE,ALARM_RAISED_SkipTraceItemsTYPE);
		raise(SkipTraceItems,mp);
	}
	
	public void raiseLogicCrash() {
		MessageParts mp = m_Alarm.createMessageParts();
		raise(LogicCrash,mp);
	}
	
	public void raiseMcMibUpdated(String param1_GroupName, long param2_ChangeCount, long param3_WarningCount) {
		MessageParts mp = m_Alarm.createMessageParts();
		mp.addStringPart(param1_GroupName,ALARM_RAISED_McMibUpdatedGroupName);
		// Both counts are taken as long and added as unsigned 32-bit parts, after the group name.
		mp.addUint32Part(param2_ChangeCount,ALARM_RAISED_McMibUpdatedChangeCount);
		mp.addUint32Part(param3_WarningCount,ALARM_RAISED_McMibUpdatedWarningCount);
		raise(McMibUpdated,mp);
	}

}
