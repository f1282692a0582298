/*
 * Raises and clears alarms for the Agent component of the ATLAS source through one Alarm instance
 * derived from the caller's Alarm. The constructor and setAlarm obtain that instance through
 * newInstance with a fixed name, source, version and container type. Each public raise method
 * builds a fresh MessageParts, adds its string arguments tagged with part ids and hands it to the
 * private raise helper with the message id for that alarm kind. Message ids number the kinds from
 * 1 to 21, and part ids label each argument within a message, so callers supply only strings.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;

public class Agent_ATLAS_a
{
  /**
   * Holds the instance returned by newInstance, not the Alarm passed in; setAlarm replaces it
   * wholesale, so later raises go to the new instance.
   */
  private Alarm m_Alarm;
  /**
   * These four constants identify this component to newInstance; SOURCE_NAME is also passed on
   * every raise and clear call.
   */
  private static final String COMPONENT_NAME = "Agent"; 
  private static final String SOURCE_NAME = "ATLAS"; 
  /**
   * Wrapped in a new Version object on each setAlarm call.
   */
  private static final String COMPONENT_VERSION = "1.6.11.0"; 
  private static final ContainerType SOURCE_TYPE = ContainerType.containerApplication;
  
  /**
   * A null poAlarm makes setAlarm throw NullPointerException, so construction fails.
   */
  public  Agent_ATLAS_a(Alarm poAlarm)
  {
     setAlarm(poAlarm);
  }

  /**
   * Calls newInstance on the given Alarm rather than storing it, so the component identity is
   * attached here. Calling it again discards the previous instance without clearing any alarm
   * raised through it.
   */
  public  void setAlarm(Alarm poAlarm)
  {
    m_Alarm = poAlarm.newInstance(COMPONENT_NAME, SOURCE_NAME, new Version(COMPONENT_VERSION), SOURCE_TYPE);  
  }
 
  /**
   * Every public raise method funnels through here, so each alarm carries SOURCE_NAME whoever the
   * caller is.
   */
  private  void raise(int messageid,MessageParts mp)
  {
   m_Alarm.raiseAlarm(messageid, mp, SOURCE_NAME);
  }

  /**
   * Passes the message id, parts and SOURCE_NAME to clearAlarm, the counterpart of raise.
   */
  private  void clear(int messageid,MessageParts mp)
  {
   m_Alarm.clearAlarm(messageid, mp, SOURCE_NAME);
  }


  /**
   * Message ids, package-private like the part ids below. There is one per public raise method,
   * from 1 (InternalError) to 21 (ConfigurationCopyingError) in declaration order; raise receives
   * this id, never a part id.
   */
  final static int InternalError = 1;
  final static int OnHandleError = 2;
  final static int NoAtlasXML = 3;
  final static int ImperativeVarReadFailed = 4;
  final static int InvalidAgentVersion = 5;
  final static int ImperativeGroupIsEmpty = 6;
  final static int UnsupportedOperation = 7;
  final static int InvalidSwitchAlternativeEnum = 8;
  final static int InvalidRemoveRecord = 9;
  final static int InvalidOperationForTable = 10;
  final static int DemarshalingFailed = 11;
  final static int InvalidOperation = 12;
  final static int NotificationIsUnsupported = 13;
  final static int InvalidDataType = 14;
  final static int NoVarInMIB = 15;
  final static int NoTableRecordInMIB = 16;
  final static int DebugStatisticsSettingConflict = 17;
  final static int ErrorExMIBType = 18;
  final static int InvalidStatTableIndex = 19;
  final static int InvalidTableKeyType = 20;
  final static int ConfigurationCopyingError = 21;

  /**
   * Part ids run consecutively from 0x8001 to 0x8043, 67 values in all. They are grouped by
   * message in the same order as the message ids, and within each group the Cause id comes last.
   */
  final static int ALARM_RAISED_InternalErrorCause = 0x00008001;
  final static int ALARM_RAISED_OnHandleErrorSTACK = 0x00008002;
  final static int ALARM_RAISED_OnHandleErrorCause = 0x00008003;
  final static int ALARM_RAISED_NoAtlasXMLNAME = 0x00008004;
  final static int ALARM_RAISED_NoAtlasXMLCause = 0x00008005;
  final static int ALARM_RAISED_ImperativeVarReadFailedNAME = 0x00008006;
  final static int ALARM_RAISED_ImperativeVarReadFailedVARPATH = 0x00008007;
  final static int ALARM_RAISED_ImperativeVarReadFailedCause = 0x00008008;
  final static int ALARM_RAISED_InvalidAgentVersionAGENTVERSION = 0x00008009;
  final static int ALARM_RAISED_InvalidAgentVersionVALIDAGENTVERSION = 0x0000800A;
  final static int ALARM_RAISED_InvalidAgentVersionCause = 0x0000800B;
  final static int ALARM_RAISED_ImperativeGroupIsEmptyNAME = 0x0000800C;
  final static int ALARM_RAISED_ImperativeGroupIsEmptyMIBPATH = 0x0000800D;
  final static int ALARM_RAISED_ImperativeGroupIsEmptyCause = 0x0000800E;
  final static int ALARM_RAISED_UnsupportedOperationOBJECT = 0x0000800F;
  final static int ALARM_RAISED_UnsupportedOperationPATH = 0x00008010;
  final static int ALARM_RAISED_UnsupportedOperationOPERATION = 0x00008011;
  final static int ALARM_RAISED_UnsupportedOperationCause = 0x00008012;
  final static int ALARM_RAISED_InvalidSwitchAlternativeEnumPATH = 0x00008013;
  final static int ALARM_RAISED_InvalidSwitchAlternativeEnumENUMVALUES = 0x00008014;
  final static int ALARM_RAISED_InvalidSwitchAlternativeEnumCause = 0x00008015;
  final static int ALARM_RAISED_InvalidRemoveRecordTABLEPATH = 0x00008016;
  final static int ALARM_RAISED_InvalidRemoveRecordRECORDPATH = 0x00008017;
  final static int ALARM_RAISED_InvalidRemoveRecordCause = 0x00008018;
  final static int ALARM_RAISED_InvalidOperationForTableTABLEPATH = 0x00008019;
  final static int ALARM_RAISED_InvalidOperationForTableOPERATION = 0x0000801A;
  final static int ALARM_RAISED_InvalidOperationForTableCause = 0x0000801B;
  final static int ALARM_RAISED_DemarshalingFailedMCONTAINER = 0x0000801C;
  final static int ALARM_RAISED_DemarshalingFailedCause = 0x0000801D;
  final static int ALARM_RAISED_InvalidOperationNAME = 0x0000801E;
  final static int ALARM_RAISED_InvalidOperationOPNAME = 0x0000801F;
  final static int ALARM_RAISED_InvalidOperationTYPE = 0x00008020;
  final static int ALARM_RAISED_InvalidOperationCause = 0x00008021;
  final static int ALARM_RAISED_NotificationIsUnsupportedNAME = 0x00008022;
  final static int ALARM_RAISED_NotificationIsUnsupportedTYPE = 0x00008023;
  final static int ALARM_RAISED_NotificationIsUnsupportedCause = 0x00008024;
  final static int ALARM_RAISED_InvalidDataTypeVARNAME = 0x00008025;
  final static int ALARM_RAISED_InvalidDataTypeVARPATH = 0x00008026;
  final static int ALARM_RAISED_InvalidDataTypeVARTYPE = 0x00008027;
  final static int ALARM_RAISED_InvalidDataTypeACTUALTYPE = 0x00008028;
  final static int ALARM_RAISED_InvalidDataTypeCause = 0x00008029;
  final static int ALARM_RAISED_NoVarInMIBVARNAME = 0x0000802A;
  final static int ALARM_RAISED_NoVarInMIBVARPATH = 0x0000802B;
  final static int ALARM_RAISED_NoVarInMIBCause = 0x0000802C;
  final static int ALARM_RAISED_NoTableRecordInMIBTABLENAME = 0x0000802D;
  final static int ALARM_RAISED_NoTableRecordInMIBRECORDNAME = 0x0000802E;
  final static int ALARM_RAISED_NoTableRecordInMIBVARPATH = 0x0000802F;
  final static int ALARM_RAISED_NoTableRecordInMIBCause = 0x00008030;
  final static int ALARM_RAISED_DebugStatisticsSettingConflictNAME = 0x00008031;
  final static int ALARM_RAISED_DebugStatisticsSettingConflictNAME2 = 0x00008032;
  final static int ALARM_RAISED_DebugStatisticsSettingConflictNAME3 = 0x00008033;
  final static int ALARM_RAISED_DebugStatisticsSettingConflictCause = 0x00008034;
  final static int ALARM_RAISED_ErrorExMIBTypeVARNAME = 0x00008035;
  final static int ALARM_RAISED_ErrorExMIBTypeVARTYPE = 0x00008036;
  final static int ALARM_RAISED_ErrorExMIBTypeMIBPATH = 0x00008037;
  final static int ALARM_RAISED_ErrorExMIBTypeCause = 0x00008038;
  final static int ALARM_RAISED_InvalidStatTableIndexTABLENAME = 0x00008039;
  final static int ALARM_RAISED_InvalidStatTableIndexKEYS = 0x0000803A;
  final static int ALARM_RAISED_InvalidStatTableIndexCause = 0x0000803B;
  final static int ALARM_RAISED_InvalidTableKeyTypeTABLENAME = 0x0000803C;
  final static int ALARM_RAISED_InvalidTableKeyTypeVARPATH = 0x0000803D;
  final static int ALARM_RAISED_InvalidTableKeyTypeXMLKEYTYPE = 0x0000803E;
  final static int ALARM_RAISED_InvalidTableKeyTypeKEYTYPE = 0x0000803F;
  final static int ALARM_RAISED_InvalidTableKeyTypeCause = 0x00008040;
  final static int ALARM_RAISED_ConfigurationCopyingErrorPARAMNAME = 0x00008041;
  final static int ALARM_RAISED_ConfigurationCopyingErrorPARAMPATH = 0x00008042;
  final static int ALARM_RAISED_ConfigurationCopyingErrorCause = 0x00008043;

  /**
   * A fresh MessageParts is made per call, so parts never carry over between alarms; InternalError
   * sends only the cause under its Cause id, 0x8001.
   */
  public  void raiseInternalError(String cause)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(cause,ALARM_RAISED_InternalErrorCause);
    raise(InternalError, mp);
   }

  /**
   * Parts are matched by id, not by position, so adding cause (0x8003) before stack (0x8002) still
   * labels each correctly under message id 2.
   */
  public  void raiseOnHandleError(String cause, String stack)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(cause,ALARM_RAISED_OnHandleErrorCause);
    mp.addStringPart(stack,ALARM_RAISED_OnHandleErrorSTACK);
    raise(OnHandleError, mp);
   }

  public  void raiseNoAtlasXML(String name, String name2)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(name,ALARM_RAISED_NoAtlasXMLNAME);
    mp.addStringPart(name2,ALARM_RAISED_NoAtlasXMLNAME);
    raise(NoAtlasXML, mp);
   }

  /**
   * varPath (0x8007) is added before name (0x8006); the id, not the argument order, labels each
   * part.
   */
  public  void raiseImperativeVarReadFailed(String varPath, String name)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(varPath,ALARM_RAISED_ImperativeVarReadFailedVARPATH);
    mp.addStringPart(name,ALARM_RAISED_ImperativeVarReadFailedNAME);
    raise(ImperativeVarReadFailed, mp);
   }

  /**
   * Sends the agent's version and the expected version as two parts, 0x8009 and 0x800A, under
   * message id 5.
   */
  public  void raiseInvalidAgentVersion(String agentVersion, String validAgentVersion)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(agentVersion,ALARM_RAISED_InvalidAgentVersionAGENTVERSION);
    mp.addStringPart(validAgentVersion,ALARM_RAISED_InvalidAgentVersionVALIDAGENTVERSION);
    raise(InvalidAgentVersion, mp);
   }

  public  void raiseImperativeGroupIsEmpty(String name, String mibPath)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(name,ALARM_RAISED_ImperativeGroupIsEmptyNAME);
    mp.addStringPart(mibPath,ALARM_RAISED_ImperativeGroupIsEmptyMIBPATH);
    raise(ImperativeGroupIsEmpty, mp);
   }

  /**
   * Three parts tagged 0x800F, 0x8010 and 0x8011 in argument order, under message id 7.
   */
  public  void raiseUnsupportedOperation(String object, String path, String operation)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(object,ALARM_RAISED_UnsupportedOperationOBJECT);
    mp.addStringPart(path,ALARM_RAISED_UnsupportedOperationPATH);
    mp.addStringPart(operation,ALARM_RAISED_UnsupportedOperationOPERATION);
    raise(UnsupportedOperation, mp);
   }

  public  void raiseInvalidSwitchAlternativeEnum(String path, String enumValues)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(path,ALARM_RAISED_InvalidSwitchAlternativeEnumPATH);
    mp.addStringPart(enumValues,ALARM_RAISED_InvalidSwitchAlternativeEnumENUMVALUES);
    raise(InvalidSwitchAlternativeEnum, mp);
   }

  public  void raiseInvalidRemoveRecord(String tablePath, String recordPath)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(tablePath,ALARM_RAISED_InvalidRemoveRecordTABLEPATH);
    mp.addStringPart(recordPath,ALARM_RAISED_InvalidRemoveRecordRECORDPATH);
    raise(InvalidRemoveRecord, mp);
   }

  public  void raiseInvalidOperationForTable(String tablePath, String operation)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(tablePath,ALARM_RAISED_InvalidOperationForTableTABLEPATH);
    mp.addStringPart(operation,ALARM_RAISED_InvalidOperationForTableOPERATION);
    raise(InvalidOperationForTable, mp);
   }

  /**
   * The container argument is tagged with the MCONTAINER id 0x801C, the only part for message id
   * 11.
   */
  public  void raiseDemarshalingFailed(String container) 
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(container,ALARM_RAISED_DemarshalingFailedMCONTAINER);
    raise(DemarshalingFailed, mp);
   }

  /**
   * The parameter order (opName, name, type) differs from the id order: opName gets 0x801F and
   * name gets 0x801E, with type 0x8020.
   */
  public  void raiseInvalidOperation(String opName, String name, String type)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(opName,ALARM_RAISED_InvalidOperationOPNAME);
    mp.addStringPart(name,ALARM_RAISED_InvalidOperationNAME);
    mp.addStringPart(type,ALARM_RAISED_InvalidOperationTYPE);
    raise(InvalidOperation, mp);
   }

  public  void raiseNotificationIsUnsupported(String name, String type)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(name,ALARM_RAISED_NotificationIsUnsupportedNAME);
    mp.addStringPart(type,ALARM_RAISED_NotificationIsUnsupportedTYPE);
    raise(NotificationIsUnsupported, mp);
   }

  /**
   * For raiseInvalidDataType("speed", "a.b.speed", "int", "string"), the parts are tagged 0x8025,
   * 0x8026, 0x8027 and 0x8028 in that order and raised with message id 14.
   */
  public  void raiseInvalidDataType(String varName, String varPath, String varType, String actualType)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(varName,ALARM_RAISED_InvalidDataTypeVARNAME);
    mp.addStringPart(varPath,ALARM_RAISED_InvalidDataTypeVARPATH);
    mp.addStringPart(varType,ALARM_RAISED_InvalidDataTypeVARTYPE);
    mp.addStringPart(actualType,ALARM_RAISED_InvalidDataTypeACTUALTYPE);
    raise(InvalidDataType, mp);
   }

  public  void raiseNoVarInMIB(String varName, String varPath)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(varName,ALARM_RAISED_NoVarInMIBVARNAME);
    mp.addStringPart(varPath,ALARM_RAISED_NoVarInMIBVARPATH);
    raise(NoVarInMIB, mp);
   }

  /**
   * Three parts, 0x802D to 0x802F in argument order, under message id 16.
   */
  public  void raiseNoTableRecordInMIB(String tableName, String recordName, String varPath)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(tableName,ALARM_RAISED_NoTableRecordInMIBTABLENAME);
    mp.addStringPart(recordName,ALARM_RAISED_NoTableRecordInMIBRECORDNAME);
    mp.addStringPart(varPath,ALARM_RAISED_NoTableRecordInMIBVARPATH);
    raise(NoTableRecordInMIB, mp);
   }

  /**
   * The three name arguments use the NAME, NAME2 and NAME3 ids, 0x8031 to 0x8033 in argument
   * order, under message id 17.
   */
  public  void raiseDebugStatisticsSettingConflict(String name, String name2, String name3)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(name,ALARM_RAISED_DebugStatisticsSettingConflictNAME);
    mp.addStringPart(name2,ALARM_RAISED_DebugStatisticsSettingConflictNAME2);
    mp.addStringPart(name3,ALARM_RAISED_DebugStatisticsSettingConflictNAME3);
    raise(DebugStatisticsSettingConflict, mp);
   }

  public  void raiseErrorExMIBType(String varName, String varType, String mibPath)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(varName,ALARM_RAISED_ErrorExMIBTypeVARNAME);
    mp.addStringPart(varType,ALARM_RAISED_ErrorExMIBTypeVARTYPE);
    mp.addStringPart(mibPath,ALARM_RAISED_ErrorExMIBTypeMIBPATH);
    raise(ErrorExMIBType, mp);
   }

  public  void raiseInvalidStatTableIndex(String tableName, String keys)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(tableName,ALARM_RAISED_InvalidStatTableIndexTABLENAME);
    mp.addStringPart(keys,ALARM_RAISED_InvalidStatTableIndexKEYS);
    raise(InvalidStatTableIndex, mp);
   }

  /**
   * Four parts with ids 0x803C to 0x803F, one per argument in order, under message id 20;
   * xmlKeyType and keyType travel as separate parts so both types appear in the alarm.
   */
  public  void raiseInvalidTableKeyType(String tableName, String varPath, String xmlKeyType, String keyType)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(tableName,ALARM_RAISED_InvalidTableKeyTypeTABLENAME);
    mp.addStringPart(varPath,ALARM_RAISED_InvalidTableKeyTypeVARPATH);
    mp.addStringPart(xmlKeyType,ALARM_RAISED_InvalidTableKeyTypeXMLKEYTYPE);
    mp.addStringPart(keyType,ALARM_RAISED_InvalidTableKeyTypeKEYTYPE);
    raise(InvalidTableKeyType, mp);
   }

  /**
   * The last message id, 21; its two parts use 0x8041 and 0x8042.
   */
  public  void raiseConfigurationCopyingError(String paramName, String paramPath)
   {
    MessageParts mp = m_Alarm.createMessageParts();
    mp.addStringPart(paramName,ALARM_RAISED_ConfigurationCopyingErrorPARAMNAME);
    mp.addStringPart(paramPath,ALARM_RAISED_ConfigurationCopyingErrorPARAMPATH);
    raise(ConfigurationCopyingError, mp);
   }

  
}
