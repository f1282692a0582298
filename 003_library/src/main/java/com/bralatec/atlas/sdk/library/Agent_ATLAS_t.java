/*
 * Builds and emits trace messages for the Agent component under the ATLAS source. Each public
 * message method creates a MessageParts from m_Trace, adds its arguments as parts tagged with
 * parameter codes, and hands them with its message code to writeMessage, which forwards to
 * Trace.writeMessage together with the source name. Every message has a paired isXEnabled method
 * that asks the Trace whether that message code is enabled for the source. setTrace must have run
 * before any message or check, since all of them read m_Trace, and subclasses such as
 * Agent_ATLAS_trace override the pairs to add filtering.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;

@SuppressWarnings("javadoc")
public class Agent_ATLAS_t {
    /**
     * Per-component trace produced by newInstance in setTrace, not the Trace passed in; every
     * message and every enabled check goes through it, so replacing it with setTrace redirects all
     * later output.
     */
    private Trace m_Trace;
        
    /**
     * COMPONENT_NAME, SOURCE_NAME, SOURCE_TYPE and COMPONENT_VERSION form the identity handed to
     * newInstance. SOURCE_NAME is also the source argument of every writeMessage and TraceEnabled
     * call. Agent_ATLAS_trace_cache keeps its own copy of the same string, so the two must stay
     * equal for MIB lookups to match these messages.
     */
    final static private String COMPONENT_NAME               = "Agent";
    final static private String SOURCE_NAME                  = "ATLAS";
    final static private ContainerType SOURCE_TYPE           = ContainerType.containerApplication;
    final static private String COMPONENT_VERSION            = "1.6.11.0";

    // messages codes
    final static int DebugModeOn                 = 1;
    /**
     * Message codes run from 1 to 17 with no gaps. Each one is the id sent to writeMessage and
     * TraceEnabled, and Agent_ATLAS_trace_cache reads MIB levels by the same values, so
     * renumbering a message changes which level filters it.
     */
    final static int DebugStatisticsOn           = 2;
    final static int InitContainer               = 3;
    final static int CloseContainer              = 4;
    final static int ComponentSubscribed         = 5;
    final static int ComponentUnsubscribed       = 6;
    final static int InitSessionContainer        = 7;
    final static int CloseSessionContainer       = 8;
    final static int ReadVariable                = 9;
    final static int InvalidStatTableIndex       = 10;
    final static int ContainersStillOpened       = 11;
    final static int ReadStuffVariable           = 12;
    final static int Debug                       = 13;
    final static int InitContainerWOXML          = 14;
    final static int SuccessfulConfigurationCopying          = 15;
    final static int SuccessfulConfigurationTransfer         = 16;
    final static int ConfigurationTransferList               = 17;

    // parameters name codes
    final static int ReadVariableVARIABLEVALUE                  = 32769;
    /**
     * Message-specific parameter codes restart at 32769 for each message. For example, 32769 is
     * the variable value in ReadVariable but the table name in InvalidStatTableIndex, so a
     * parameter code identifies its field only together with the message code it is written under.
     */
    final static int ReadVariableVARIABLETYPE                   = 32770;
    final static int InvalidStatTableIndexTABLENAME             = 32769;
    final static int InvalidStatTableIndexKEYS                  = 32770;
    final static int ContainersStillOpenedPARENTNAME            = 32769;
    final static int ContainersStillOpenedPARENTVERSION         = 32770;
    final static int ContainersStillOpenedPARENTTYPE            = 32771;
    final static int ContainersStillOpenedBANAME                = 32772;
    final static int ContainersStillOpenedBAVERSION             = 32773;
    final static int ContainersStillOpenedPATH                  = 32774;
    final static int ReadStuffVariableCODE                      = 32769;
    final static int DebugMESSAGE                               = 32769;
    final static int SuccessfulConfigurationCopyingOLDPATH      = 32769;
    final static int SuccessfulConfigurationCopyingNEWPATH      = 32770;
    final static int SuccessfulConfigurationTransferOLDPATH     = 32769;
    final static int SuccessfulConfigurationTransferNEWPATH     = 32770;
    final static int ConfigurationTransferListOLDPATH           = 32769;
    final static int ConfigurationTransferListNEWPATH           = 32770;
    final static int ConfigurationTransferListLIST              = 32771;

    // common parameter codes
    final static int COMMON_PARAM_COMPONENTNAME           = 1;
    /**
     * Common codes 1 to 6 are reused across messages; COMPONENTNAME, for instance, appears in
     * InitContainer, CloseContainer, both session container messages and ContainersStillOpened.
     * They sit below the message-specific range starting at 32769, so the two sets never overlap.
     */
    final static int COMMON_PARAM_COMPONENTVERSION        = 2;
    final static int COMMON_PARAM_COMPONENTTYPE           = 3;
    final static int COMMON_PARAM_SESSIONID               = 4;
    final static int COMMON_PARAM_VARNAME                 = 5;
    final static int COMMON_PARAM_VARPATH                 = 6;


    /**
     * Delegates to setTrace so the derived trace exists before any message method runs; a null
     * poTrace fails there with a NullPointerException when newInstance is called on it.
     */
    public Agent_ATLAS_t(Trace poTrace) {
    	setTrace(poTrace);
    }

    /**
     * Replaces m_Trace with a fresh instance derived from poTrace for this component's name,
     * source, version and container type. Nothing else is reset, so state a subclass built from
     * the earlier trace stays as it was.
     */
    public void setTrace(Trace poTrace) {
    	m_Trace = poTrace.newInstance(COMPONENT_NAME, SOURCE_NAME, new Version(COMPONENT_VERSION), SOURCE_TYPE);
    }

    /**
     * Single exit point for every message: it supplies SOURCE_NAME so callers pass only the code
     * and parts, and it does not check whether the message is enabled.
     */
    private void writeMessage(int messageid, MessageParts mp) {
    	m_Trace.writeMessage(messageid, mp, SOURCE_NAME);
    }

    public void DebugModeOn() {
        // Carries no parameters; only the message code is written.
        MessageParts mp = m_Trace.createMessageParts();
        writeMessage(DebugModeOn, mp);
    }
    
    /**
     * Answers from the Trace's own setting for this code and source; callers can test it before
     * gathering arguments for the matching message method.
     */
    public boolean isDebugModeOnEnabled() {
        return m_Trace.TraceEnabled(DebugModeOn, SOURCE_NAME);
    }

    public void DebugStatisticsOn() {
        MessageParts mp = m_Trace.createMessageParts();
        writeMessage(DebugStatisticsOn, mp);
    }
    
    public boolean isDebugStatisticsOnEnabled() {
        return m_Trace.TraceEnabled(DebugStatisticsOn, SOURCE_NAME);
    }

    public void InitContainer(String componentName, String componentVersion) {
        MessageParts mp = m_Trace.createMessageParts();
        // Parts are added in call order, each tagged with its parameter code. Both use common
        // codes, so InitContainer and CloseContainer produce the same layout and differ only in
        // message code.
        mp.addStringPart(componentName, COMMON_PARAM_COMPONENTNAME);
        mp.addStringPart(componentVersion, COMMON_PARAM_COMPONENTVERSION);
        writeMessage(InitContainer, mp);
    }
    
    public boolean isInitContainerEnabled() {
        return m_Trace.TraceEnabled(InitContainer, SOURCE_NAME);
    }

    public void CloseContainer(String componentName, String componentVersion) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(componentName, COMMON_PARAM_COMPONENTNAME);
        mp.addStringPart(componentVersion, COMMON_PARAM_COMPONENTVERSION);
        writeMessage(CloseContainer, mp);
    }
    
    public boolean isCloseContainerEnabled() {
        return m_Trace.TraceEnabled(CloseContainer, SOURCE_NAME);
    }

    public void ComponentSubscribed(String varName, String varPath) {
        MessageParts mp = m_Trace.createMessageParts();
        // Uses the common variable name and path codes, the same pair ReadVariable begins with.
        mp.addStringPart(varName, COMMON_PARAM_VARNAME);
        mp.addStringPart(varPath, COMMON_PARAM_VARPATH);
        writeMessage(ComponentSubscribed, mp);
    }
    
    public boolean isComponentSubscribedEnabled() {
        return m_Trace.TraceEnabled(ComponentSubscribed, SOURCE_NAME);
    }

    public void ComponentUnsubscribed(String varName, String varPath) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(varName, COMMON_PARAM_VARNAME);
        mp.addStringPart(varPath, COMMON_PARAM_VARPATH);
        writeMessage(ComponentUnsubscribed, mp);
    }
    
    public boolean isComponentUnsubscribedEnabled() {
        return m_Trace.TraceEnabled(ComponentUnsubscribed, SOURCE_NAME);
    }

    public void InitSessionContainer(String componentName, String componentVersion, String sessionId) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(componentName, COMMON_PARAM_COMPONENTNAME);
        mp.addStringPart(componentVersion, COMMON_PARAM_COMPONENTVERSION);
        // The session id goes in as a third common part after name and version;
        // CloseSessionContainer repeats this layout.
        mp.addStringPart(sessionId, COMMON_PARAM_SESSIONID);
        writeMessage(InitSessionContainer, mp);
    }
    
    public boolean isInitSessionContainerEnabled() {
        return m_Trace.TraceEnabled(InitSessionContainer, SOURCE_NAME);
    }

    public void CloseSessionContainer(String componentName, String componentVersion, String sessionId) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(componentName, COMMON_PARAM_COMPONENTNAME);
        mp.addStringPart(componentVersion, COMMON_PARAM_COMPONENTVERSION);
        mp.addStringPart(sessionId, COMMON_PARAM_SESSIONID);
        writeMessage(CloseSessionContainer, mp);
    }
    
    public boolean isCloseSessionContainerEnabled() {
        return m_Trace.TraceEnabled(CloseSessionContainer, SOURCE_NAME);
    }

    public void ReadVariable(String varName, String varPath, String variableType, String variableValue) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(varName, COMMON_PARAM_VARNAME);
        mp.addStringPart(varPath, COMMON_PARAM_VARPATH);
        // Type is added before value although its code (32770) is above the value's (32769), so
        // the order of addition and the order of codes differ here.
        mp.addStringPart(variableType, ReadVariableVARIABLETYPE);
        mp.addStringPart(variableValue, ReadVariableVARIABLEVALUE);
        writeMessage(ReadVariable, mp);
    }
    
    public boolean isReadVariableEnabled() {
        return m_Trace.TraceEnabled(ReadVariable, SOURCE_NAME);
    }

    public void InvalidStatTableIndex(String tableName, String keys) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(tableName, InvalidStatTableIndexTABLENAME);
        mp.addStringPart(keys, InvalidStatTableIndexKEYS);
        writeMessage(InvalidStatTableIndex, mp);
    }
    
    public boolean isInvalidStatTableIndexEnabled() {
        return m_Trace.TraceEnabled(InvalidStatTableIndex, SOURCE_NAME);
    }

    public void ContainersStillOpened(String componentName, String componentVersion, String componentType, String path, String baName, String baVersion, String sessionId, String parentName, String parentVersion, String parentType) {
        // Ten string parts. Component and session fields use common codes, while path, baName,
        // baVersion and the three parent fields use this message's own codes 32769 to 32774. All
        // arguments are Strings, so a caller that swaps two of them gets no compile error.
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(componentName, COMMON_PARAM_COMPONENTNAME);
        mp.addStringPart(componentVersion, COMMON_PARAM_COMPONENTVERSION);
        mp.addStringPart(componentType, COMMON_PARAM_COMPONENTTYPE);
        mp.addStringPart(path, ContainersStillOpenedPATH);
        mp.addStringPart(baName, ContainersStillOpenedBANAME);
        mp.addStringPart(baVersion, ContainersStillOpenedBAVERSION);
        mp.addStringPart(sessionId, COMMON_PARAM_SESSIONID);
        mp.addStringPart(parentName, ContainersStillOpenedPARENTNAME);
        mp.addStringPart(parentVersion, ContainersStillOpenedPARENTVERSION);
        mp.addStringPart(parentType, ContainersStillOpenedPARENTTYPE);
        writeMessage(ContainersStillOpened, mp);
    }
    
    public boolean isContainersStillOpenedEnabled() {
        return m_Trace.TraceEnabled(ContainersStillOpened, SOURCE_NAME);
    }

    public void ReadStuffVariable(String varPath, long code) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(varPath, COMMON_PARAM_VARPATH);
        // The code arrives as a long and is added with addUint32Part; it is the only part in this
        // class that is not added as a string.
        mp.addUint32Part(code, ReadStuffVariableCODE);
        writeMessage(ReadStuffVariable, mp);
    }
    
    public boolean isReadStuffVariableEnabled() {
        return m_Trace.TraceEnabled(ReadStuffVariable, SOURCE_NAME);
    }

    public void Debug(String message) {
        MessageParts mp = m_Trace.createMessageParts();
        // The free text is the single message-specific part.
        mp.addStringPart(message, DebugMESSAGE);
        writeMessage(Debug, mp);
    }
    
    public boolean isDebugEnabled() {
        return m_Trace.TraceEnabled(Debug, SOURCE_NAME);
    }

    public void InitContainerWOXML(String componentName, String componentVersion) {
        MessageParts mp = m_Trace.createMessageParts();
        // Same parts as InitContainer but under message code 14, so the MIB holds a separate level
        // for it.
        mp.addStringPart(componentName, COMMON_PARAM_COMPONENTNAME);
        mp.addStringPart(componentVersion, COMMON_PARAM_COMPONENTVERSION);
        writeMessage(InitContainerWOXML, mp);
    }
    
    public boolean isInitContainerWOXMLEnabled() {
        return m_Trace.TraceEnabled(InitContainerWOXML, SOURCE_NAME);
    }

    public void SuccessfulConfigurationCopying(String oldPath, String newPath) {
        MessageParts mp = m_Trace.createMessageParts();
        // Copying and Transfer send identical old and new path layouts and are distinguished only
        // by message code 15 or 16.
        mp.addStringPart(oldPath, SuccessfulConfigurationCopyingOLDPATH);
        mp.addStringPart(newPath, SuccessfulConfigurationCopyingNEWPATH);
        writeMessage(SuccessfulConfigurationCopying, mp);
    }
    
    public boolean isSuccessfulConfigurationCopyingEnabled() {
        return m_Trace.TraceEnabled(SuccessfulConfigurationCopying, SOURCE_NAME);
    }

    public void SuccessfulConfigurationTransfer(String oldPath, String newPath) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(oldPath, SuccessfulConfigurationTransferOLDPATH);
        mp.addStringPart(newPath, SuccessfulConfigurationTransferNEWPATH);
        writeMessage(SuccessfulConfigurationTransfer, mp);
    }
    
    public boolean isSuccessfulConfigurationTransferEnabled() {
        return m_Trace.TraceEnabled(SuccessfulConfigurationTransfer, SOURCE_NAME);
    }

    public void ConfigurationTransferList(String oldPath, String newPath, String list) {
        MessageParts mp = m_Trace.createMessageParts();
        mp.addStringPart(oldPath, ConfigurationTransferListOLDPATH);
        mp.addStringPart(newPath, ConfigurationTransferListNEWPATH);
        // The list is added as a third string after the two paths.
        mp.addStringPart(list, ConfigurationTransferListLIST);
        writeMessage(ConfigurationTransferList, mp);
    }

    public boolean isConfigurationTransferListEnabled() {
        return m_Trace.TraceEnabled(ConfigurationTransferList, SOURCE_NAME);
    }

    
}
