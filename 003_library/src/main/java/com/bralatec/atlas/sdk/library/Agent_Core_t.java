/*
 * Gives the Agent component's Core source a typed set of trace messages on top of a generic Trace.
 * The constructor asks the given Trace for a child instance with a fixed identity. Each message
 * has two methods: one that builds parts from that instance, tags them with parameter ids and
 * writes the message id, and one that asks whether that id is enabled for the Core source. A
 * caller can check the second before paying for the first.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;

public class Agent_Core_t
{
	private Trace						m_Trace;								// trace interface object

	// settings of trace source: 	
	private static final String			COMPONENT_NAME	        = "Agent"; 
	private static final String			SOURCE_NAME             = "Core"; 
	private static final ContainerType	SOURCE_TYPE             = ContainerType.containerApplication;
	private static final String			COMPONENT_VERSION       = "1.6.11.0"; 
	
	// messages ids
	static final int AGENTSTART = 1 ; 
	static final int AGENTSTOP = 2 ; 
	static final int START = 3 ; 
	static final int STOP = 4 ; 
	static final int STARTDBG = 5 ; 
	static final int STOPDBG = 6 ; 
	static final int McMibInited = 7 ; 
	/**
	 * Message ids 1 to 8 each match one write method and one enabled check below.
	 */
	static final int McMibUpdated = 8 ; 
	
	// parameters ids
	static final int McMibInitedGroupName = 32769 ; 
	static final int McMibInitedVarCount = 32770 ; 
	/**
	 * This has the same value as McMibInitedGroupName; each one tags the group name within its own
	 * message.
	 */
	static final int McMibUpdatedGroupName = 32769 ; 
	
	// process parameters ids
	static final int COMMON_PARAM_VERSION = 1 ; 
	/**
	 * The common ids 1 and 2 tag the version in AGENTSTART and the name in START, STOP, STARTDBG
	 * and STOPDBG.
	 */
	static final int COMMON_PARAM_NAME = 2 ; 
				
	/**
	 * poTrace must not be null; the object kept is the child instance that poTrace creates.
	 */
	public Agent_Core_t(Trace poTrace) {
		setTrace(poTrace);
	}
	
	public void setTrace(Trace poTrace) {
		m_Trace = poTrace.newInstance(COMPONENT_NAME,SOURCE_NAME,new Version(COMPONENT_VERSION),SOURCE_TYPE);
	}
	
	/**
	 * Every message is written under SOURCE_NAME, the same source that the enabled checks query.
	 */
	private void writeMessage(int messageid, MessageParts mp) {
		m_Trace.writeMessage(messageid,mp,SOURCE_NAME);
	}
	
	public void AGENTSTART(String param1_COMMON_PARAM_VERSION) {
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(param1_COMMON_PARAM_VERSION,COMMON_PARAM_VERSION);
		writeMessage(AGENTSTART,mp);
	}
	
	public boolean isAGENTSTARTEnabled() {
		// Only reports the setting; AGENTSTART itself writes whether or not this returns true.
		return m_Trace.TraceEnabled(AGENTSTART,SOURCE_NAME);
	}
	
	public void AGENTSTOP() {
		MessageParts mp = m_Trace.createMessageParts();
		writeMessage(AGENTSTOP,mp);
	}
	
	public boolean isAGENTSTOPEnabled() {
		return m_Trace.TraceEnabled(AGENTSTOP,SOURCE_NAME);
	}
	
	public void START(String param1_COMMON_PARAM_NAME) {
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(param1_COMMON_PARAM_NAME,COMMON_PARAM_NAME);
		writeMessage(START,mp);
	}
	
	public boolean isSTARTEnabled() {
		return m_Trace.TraceEnabled(START,SOURCE_NAME);
	}
	
	public void STOP(String param1_COMMON_PARAM_NAME) {
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(param1_COMMON_PARAM_NAME,COMMON_PARAM_NAME);
		writeMessage(STOP,mp);
	}
	
	public boolean isSTOPEnabled() {
		return m_Trace.TraceEnabled(STOP,SOURCE_NAME);
	}
	
	public void STARTDBG(String param1_COMMON_PARAM_NAME) {
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(param1_COMMON_PARAM_NAME,COMMON_PARAM_NAME);
		writeMessage(STARTDBG,mp);
	}
	
	public boolean isSTARTDBGEnabled() {
		return m_Trace.TraceEnabled(STARTDBG,SOURCE_NAME);
	}
	
	public void STOPDBG(String param1_COMMON_PARAM_NAME) {
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(param1_COMMON_PARAM_NAME,COMMON_PARAM_NAME);
		writeMessage(STOPDBG,mp);
	}
	
	public boolean isSTOPDBGEnabled() {
		return m_Trace.TraceEnabled(STOPDBG,SOURCE_NAME);
	}
	
	public void McMibInited(String param1_GroupName, long param2_VarCount) {
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(param1_GroupName,McMibInitedGroupName);
		// The count is a long sent as an unsigned 32-bit part, after the group name.
		mp.addUint32Part(param2_VarCount,McMibInitedVarCount);
		writeMessage(McMibInited,mp);
	}
	
	public boolean isMcMibInitedEnabled() {
		return m_Trace.TraceEnabled(McMibInited,SOURCE_NAME);
	}
	
	public void McMibUpdated(String param1_GroupName) {
		MessageParts mp = m_Trace.createMessageParts();
		// Only the group name is sent, unlike the alarm of the same name, which also carries two
		// counts.
		mp.addStringPart(param1_GroupName,McMibUpdatedGroupName);
		writeMessage(McMibUpdated,mp);
	}
	
	public boolean isMcMibUpdatedEnabled() {
		return m_Trace.TraceEnabled(McMibUpdated,SOURCE_NAME);
	}

}
