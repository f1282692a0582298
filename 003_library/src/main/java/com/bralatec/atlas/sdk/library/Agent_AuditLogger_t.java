/*
 * Builds audit records for user, group, value and access-right changes, and for the Mc-prefixed
 * value events, then hands them to a Trace instance. Each public writer creates a fresh
 * MessageParts from the shared m_Trace. It adds its arguments as string parts tagged with
 * parameter ids, and appends the session id as an unsigned 64-bit part where it has one. It then
 * passes the parts with its message id to writeMessage. Each writer has a paired is...Enabled
 * method that queries m_Trace with the same message id and source name. The constructor sets
 * m_Trace through setTrace, so it exists before any writer runs.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;

/**
 * Holds one derived Trace instance and turns typed calls into numbered messages. Message ids,
 * shared parameter ids and per-message parameter ids are package-visible constants, so code in the
 * same package can read the same numbering.
 */
public class Agent_AuditLogger_t
{
	/**
	 * Set only through setTrace, including from the constructor. Every writer and every enabled
	 * check reads it, so replacing it redirects all later messages.
	 */
	private Trace m_Trace;

	/**
	 * Component name, source name, source type and version are passed to newInstance when m_Trace
	 * is derived. SOURCE_NAME is also passed with every write and every enabled check.
	 */
	private final static String COMPONENT_NAME = "Agent";
	private final static String SOURCE_NAME = "AuditLogger";
	private final static ContainerType SOURCE_TYPE = ContainerType.containerApplication;
	/**
	 * Parsed by the Version constructor each time setTrace runs.
	 */
	private final static String COMPONENT_VERSION = "1.6.11.0";

	/**
	 * Message ids, one per writer method, numbered 1 to 29 without gaps. Each is both the id its
	 * method writes and the key its is...Enabled method checks, so changing one value changes
	 * both.
	 */
	static final int Login  = 1;
	static final int Logout  = 2;
	static final int AddUser  = 3;
	static final int RemoveUser  = 4;
	static final int ChangeUserPassword  = 5;
	static final int ChangeUserName  = 6;
	static final int ChangeUserFlags  = 7;
	static final int ChangeAccessRights  = 8;
	static final int CreateGroup  = 9;
	static final int RemoveGroup  = 10;
	static final int RenameGroup  = 11;
	static final int CreateValue  = 12;
	static final int ChangeValue  = 13;
	static final int RemoveValue  = 14;
	static final int RenameValue  = 15;
	static final int ChangeGroup  = 16;
	static final int ChangeDecodingSchemeForClass  = 17;
	static final int ChangeDecodingSchemeForInstance  = 18;
	static final int McCreateVariable  = 19;
	static final int McUpdateVariable  = 20;
	static final int McUpdateVariable2  = 21;
	static final int McUpdateFlags  = 22;
	static final int McCreateGroup  = 23;
	static final int McRecreateGroup  = 24;
	static final int McLessMinValue  = 25;
	static final int McMoreMaxValue  = 26;
	static final int McEnumNotMatch  = 27;
	static final int McRegexprNotMatch  = 28;
	static final int McUnableTransformValue  = 29;
	
	/**
	 * Parameter ids for parts that only one message carries. They start at 0x8001 (32769), above
	 * the shared ids 1 to 23, so they never collide with a shared id in the same message. The same
	 * value is reused across messages: AddUserFlags and McEnumNotMatchEnums are both 0x8001, so
	 * such a part means something only together with its message id.
	 */
	static final int AddUserFlags = 0x8001;
	static final int ChangeUserFlagsFlags = 0x8001;
	/**
	 * Second message-specific id, 0x8002. It is used only where a message carries both an old and
	 * a new value of the same kind, as ChangeUserFlags and McUpdateFlags do with flags and
	 * newFlags.
	 */
	static final int ChangeUserFlagsNewFlags = 0x8002;
	static final int ChangeAccessRightsNewAccessRights = 0x8001;
	static final int McUpdateFlagsFlags = 0x8001;
	static final int McUpdateFlagsNewFlags = 0x8002;
	static final int McLessMinValueMinValue = 0x8001;
	static final int McMoreMaxValueMaxValue = 0x8001;
	static final int McEnumNotMatchEnums = 0x8001;
	static final int McRegexprNotMatchRegexpr = 0x8001;

	/**
	 * Parameter ids shared by all messages, numbered 1 to 23. A given id tags the same kind of
	 * value in every message that carries it; for example, 2 tags the user name wherever it
	 * appears.
	 */
	static final int COMMON_PARAM_SessionId = 1;
	static final int COMMON_PARAM_UserName = 2;
	static final int COMMON_PARAM_IpAddress = 3;
	static final int COMMON_PARAM_TcpPort = 4;
	static final int COMMON_PARAM_MibRetcode = 5;
	static final int COMMON_PARAM_OverUserName = 6;
	static final int COMMON_PARAM_NewOverUserName = 7;
	static final int COMMON_PARAM_MibPath = 8;
	static final int COMMON_PARAM_GroupName = 9;
	static final int COMMON_PARAM_NewGroupName = 10;
	static final int COMMON_PARAM_VarName = 11;
	static final int COMMON_PARAM_NewVarName = 12;
	static final int COMMON_PARAM_VarType = 13;
	static final int COMMON_PARAM_VarValue = 14;
	static final int COMMON_PARAM_NewVarValue = 15;
	static final int COMMON_PARAM_SourceClassName = 16;
	static final int COMMON_PARAM_SourceInstanceName = 17;
	static final int COMMON_PARAM_DecodingScheme = 18;
	static final int COMMON_PARAM_NewDecodingScheme = 19;
	static final int COMMON_PARAM_VarTypeS = 20;
	static final int COMMON_PARAM_NewVarTypeS = 21;
	static final int COMMON_PARAM_AppName = 22;
	static final int COMMON_PARAM_RetcodeDesc = 23;

	/**
	 * Delegates to setTrace, so a null trace throws NullPointerException here rather than at the
	 * first write.
	 */
	public Agent_AuditLogger_t(Trace trace)
	{
		setTrace(trace);
	}

	/**
	 * Derives a new trace instance from the given one, tagged with this logger's component,
	 * source, version and container type, and stores it in m_Trace. The passed trace itself is not
	 * kept. A null argument throws NullPointerException before the assignment, leaving the
	 * previous m_Trace in place.
	 */
	public void setTrace(Trace trace)
	{
		m_Trace = trace.newInstance(COMPONENT_NAME, SOURCE_NAME, new Version(COMPONENT_VERSION), SOURCE_TYPE);
	}

	/**
	 * Single exit for every writer: sends the message id and parts to m_Trace together with
	 * SOURCE_NAME, the same source name the is...Enabled methods query with.
	 */
	private void writeMessage(int messageid, MessageParts mp)
	{
		m_Trace.writeMessage(messageid, mp, SOURCE_NAME);
	}

	/**
	 * Records a login as four parts: user name, IP address and return code as strings, then the
	 * session id as an unsigned 64-bit part. A new MessageParts is made per call, so parts never
	 * carry over between messages. This method does not consult isLoginEnabled itself; a caller
	 * that wants to skip building a disabled message has to call it first.
	 */
	public void Login(
		String			userName,
		String			ipAddress,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(Login, mp);
	}

	/**
	 * Returns what m_Trace reports for message id Login under SOURCE_NAME, the same pair Login
	 * writes with.
	 */
	public boolean isLoginEnabled()
	{
		return m_Trace.TraceEnabled(Login, SOURCE_NAME);
	}
	
	/**
	 * Same four parts in the same order as Login, differing only in the message id, so a reader
	 * can tell the two apart by id alone.
	 */
	public void Logout(
		String			userName,
		String			ipAddress,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(Logout, mp);
	}

	/**
	 * Checks message id 2 under the same source name Logout writes with.
	 */
	public boolean isLogoutEnabled()
	{
		return m_Trace.TraceEnabled(Logout, SOURCE_NAME);
	}
	
	/**
	 * Adds overUserName under shared id 6 and flags under the message-specific AddUserFlags
	 * (0x8001), between the address and the return code. The session id again goes last as a
	 * 64-bit part.
	 */
	public void AddUser(
		String			userName,
		String			ipAddress,
		String			overUserName,
		String			flags,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(overUserName, COMMON_PARAM_OverUserName);
		mp.addStringPart(flags, AddUserFlags);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(AddUser, mp);
	}

	/**
	 * Same pattern as every other enabled check: the writer's message id plus SOURCE_NAME.
	 */
	public boolean isAddUserEnabled()
	{
		return m_Trace.TraceEnabled(AddUser, SOURCE_NAME);
	}
	
	/**
	 * Same parts as AddUser without flags: user name, address, overUserName, return code and
	 * session id.
	 */
	public void RemoveUser(
		String			userName,
		String			ipAddress,
		String			overUserName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(overUserName, COMMON_PARAM_OverUserName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(RemoveUser, mp);
	}

	public boolean isRemoveUserEnabled()
	{
		return m_Trace.TraceEnabled(RemoveUser, SOURCE_NAME);
	}
	
	/**
	 * Carries exactly the same parts as RemoveUser under message id 5; no password value is among
	 * the parts.
	 */
	public void ChangeUserPassword(
		String			userName,
		String			ipAddress,
		String			overUserName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(overUserName, COMMON_PARAM_OverUserName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeUserPassword, mp);
	}

	public boolean isChangeUserPasswordEnabled()
	{
		return m_Trace.TraceEnabled(ChangeUserPassword, SOURCE_NAME);
	}
	
	/**
	 * Records overUserName (id 6) and newOverUserName (id 7) as separate parts, so old and new
	 * names are never combined into one string.
	 */
	public void ChangeUserName(
		String			userName,
		String			ipAddress,
		String			overUserName,
		String			newOverUserName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(overUserName, COMMON_PARAM_OverUserName);
		mp.addStringPart(newOverUserName, COMMON_PARAM_NewOverUserName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeUserName, mp);
	}

	public boolean isChangeUserNameEnabled()
	{
		return m_Trace.TraceEnabled(ChangeUserName, SOURCE_NAME);
	}
	
	/**
	 * Carries old and new flags under ChangeUserFlagsFlags (0x8001) and ChangeUserFlagsNewFlags
	 * (0x8002). Both are strings, so their formatting is decided by the caller.
	 */
	public void ChangeUserFlags(
		String			userName,
		String			ipAddress,
		String			overUserName,
		String			flags,
		String			newFlags,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(overUserName, COMMON_PARAM_OverUserName);
		mp.addStringPart(flags, ChangeUserFlagsFlags);
		mp.addStringPart(newFlags, ChangeUserFlagsNewFlags);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeUserFlags, mp);
	}

	public boolean isChangeUserFlagsEnabled()
	{
		return m_Trace.TraceEnabled(ChangeUserFlags, SOURCE_NAME);
	}
	
	/**
	 * Identifies the target by mibPath (shared id 8) instead of a second user name. It records
	 * only the new rights, under 0x8001; the previous rights are not part of this message.
	 */
	public void ChangeAccessRights(
		String			userName,
		String			ipAddress,
		String			mibPath,
		String			newAccessRights,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(mibPath, COMMON_PARAM_MibPath);
		mp.addStringPart(newAccessRights, ChangeAccessRightsNewAccessRights);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeAccessRights, mp);
	}

	public boolean isChangeAccessRightsEnabled()
	{
		return m_Trace.TraceEnabled(ChangeAccessRights, SOURCE_NAME);
	}
	
	/**
	 * Records user, address, group name under shared id 9, return code and session id. RemoveGroup
	 * and ChangeGroup build the identical part list and differ only in message id.
	 */
	public void CreateGroup(
		String			userName,
		String			ipAddress,
		String			groupName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(groupName, COMMON_PARAM_GroupName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(CreateGroup, mp);
	}

	public boolean isCreateGroupEnabled()
	{
		return m_Trace.TraceEnabled(CreateGroup, SOURCE_NAME);
	}
	
	public void RemoveGroup(
		String			userName,
		String			ipAddress,
		String			groupName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(groupName, COMMON_PARAM_GroupName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(RemoveGroup, mp);
	}

	public boolean isRemoveGroupEnabled()
	{
		return m_Trace.TraceEnabled(RemoveGroup, SOURCE_NAME);
	}
	
	/**
	 * Adds newGroupName under shared id 10 right after groupName, pairing old and new names the
	 * way ChangeUserName does.
	 */
	public void RenameGroup(
		String			userName,
		String			ipAddress,
		String			groupName,
		String			newGroupName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(groupName, COMMON_PARAM_GroupName);
		mp.addStringPart(newGroupName, COMMON_PARAM_NewGroupName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(RenameGroup, mp);
	}

	public boolean isRenameGroupEnabled()
	{
		return m_Trace.TraceEnabled(RenameGroup, SOURCE_NAME);
	}
	
	/**
	 * Records variable name, type and value under shared ids 11, 13 and 14. The type uses
	 * COMMON_PARAM_VarType here, whereas the Mc writers use COMMON_PARAM_VarTypeS (20).
	 */
	public void CreateValue(
		String			userName,
		String			ipAddress,
		String			varName,
		String			varType,
		String			varValue,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(varType, COMMON_PARAM_VarType);
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(CreateValue, mp);
	}

	public boolean isCreateValueEnabled()
	{
		return m_Trace.TraceEnabled(CreateValue, SOURCE_NAME);
	}
	
	/**
	 * Adds the new value under id 15 right after the old value; the remaining parts are the same
	 * as in CreateValue.
	 */
	public void ChangeValue(
		String			userName,
		String			ipAddress,
		String			varName,
		String			varType,
		String			varValue,
		String			newVarValue,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(varType, COMMON_PARAM_VarType);
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(newVarValue, COMMON_PARAM_NewVarValue);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeValue, mp);
	}

	public boolean isChangeValueEnabled()
	{
		return m_Trace.TraceEnabled(ChangeValue, SOURCE_NAME);
	}
	
	/**
	 * Only the variable name identifies the value; neither its type nor its value is recorded.
	 */
	public void RemoveValue(
		String			userName,
		String			ipAddress,
		String			varName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(RemoveValue, mp);
	}

	public boolean isRemoveValueEnabled()
	{
		return m_Trace.TraceEnabled(RemoveValue, SOURCE_NAME);
	}
	
	/**
	 * Pairs varName (11) with newVarName (12), the value counterpart of RenameGroup.
	 */
	public void RenameValue(
		String			userName,
		String			ipAddress,
		String			varName,
		String			newVarName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(newVarName, COMMON_PARAM_NewVarName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(RenameValue, mp);
	}

	public boolean isRenameValueEnabled()
	{
		return m_Trace.TraceEnabled(RenameValue, SOURCE_NAME);
	}
	
	public void ChangeGroup(
		String			userName,
		String			ipAddress,
		String			groupName,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(groupName, COMMON_PARAM_GroupName);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeGroup, mp);
	}

	public boolean isChangeGroupEnabled()
	{
		return m_Trace.TraceEnabled(ChangeGroup, SOURCE_NAME);
	}
	
	/**
	 * Names the affected class under id 16 and records old and new decoding schemes under ids 18
	 * and 19. ChangeDecodingSchemeForInstance is the same except that it names an instance under
	 * id 17.
	 */
	public void ChangeDecodingSchemeForClass(
		String			userName,
		String			ipAddress,
		String			sourceClassName,
		String			decodingScheme,
		String			newDecodingScheme,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(sourceClassName, COMMON_PARAM_SourceClassName);
		mp.addStringPart(decodingScheme, COMMON_PARAM_DecodingScheme);
		mp.addStringPart(newDecodingScheme, COMMON_PARAM_NewDecodingScheme);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeDecodingSchemeForClass, mp);
	}

	public boolean isChangeDecodingSchemeForClassEnabled()
	{
		return m_Trace.TraceEnabled(ChangeDecodingSchemeForClass, SOURCE_NAME);
	}
	
	public void ChangeDecodingSchemeForInstance(
		String			userName,
		String			ipAddress,
		String			sourceInstanceName,
		String			decodingScheme,
		String			newDecodingScheme,
		String			mibRetcode,
		long			sessionId)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(userName, COMMON_PARAM_UserName);
		mp.addStringPart(ipAddress, COMMON_PARAM_IpAddress);
		mp.addStringPart(sourceInstanceName, COMMON_PARAM_SourceInstanceName);
		mp.addStringPart(decodingScheme, COMMON_PARAM_DecodingScheme);
		mp.addStringPart(newDecodingScheme, COMMON_PARAM_NewDecodingScheme);
		mp.addStringPart(mibRetcode, COMMON_PARAM_MibRetcode);
		mp.addUint64Part(sessionId, COMMON_PARAM_SessionId);
		writeMessage(ChangeDecodingSchemeForInstance, mp);
	}

	public boolean isChangeDecodingSchemeForInstanceEnabled()
	{
		return m_Trace.TraceEnabled(ChangeDecodingSchemeForInstance, SOURCE_NAME);
	}
	
	/**
	 * Unlike the writers above, the Mc writers carry no user, address, return code or session id.
	 * The application name under id 22 comes first, and no 64-bit part is added.
	 */
	public void McCreateVariable(
		String			appName,
		String			varName,
		String			varTypeS,
		String			varValue)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(appName, COMMON_PARAM_AppName);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(varTypeS, COMMON_PARAM_VarTypeS);
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		writeMessage(McCreateVariable, mp);
	}

	public boolean isMcCreateVariableEnabled()
	{
		return m_Trace.TraceEnabled(McCreateVariable, SOURCE_NAME);
	}
	
	/**
	 * Records old and new value under ids 14 and 15 with a single type. McUpdateVariable2
	 * additionally records a new type under id 21.
	 */
	public void McUpdateVariable(
		String			appName,
		String			varName,
		String			varTypeS,
		String			varValue,
		String			newVarValue)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(appName, COMMON_PARAM_AppName);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(varTypeS, COMMON_PARAM_VarTypeS);
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(newVarValue, COMMON_PARAM_NewVarValue);
		writeMessage(McUpdateVariable, mp);
	}

	public boolean isMcUpdateVariableEnabled()
	{
		return m_Trace.TraceEnabled(McUpdateVariable, SOURCE_NAME);
	}
	
	public void McUpdateVariable2(
		String			appName,
		String			varName,
		String			varTypeS,
		String			varValue,
		String			newVarTypeS,
		String			newVarValue)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(appName, COMMON_PARAM_AppName);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(varTypeS, COMMON_PARAM_VarTypeS);
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(newVarTypeS, COMMON_PARAM_NewVarTypeS);
		mp.addStringPart(newVarValue, COMMON_PARAM_NewVarValue);
		writeMessage(McUpdateVariable2, mp);
	}

	public boolean isMcUpdateVariable2Enabled()
	{
		return m_Trace.TraceEnabled(McUpdateVariable2, SOURCE_NAME);
	}
	
	/**
	 * Uses its own 0x8001 and 0x8002 ids for old and new flags. These share their values with
	 * ChangeUserFlags' ids and are told apart only by message id 22.
	 */
	public void McUpdateFlags(
		String			appName,
		String			varName,
		String			flags,
		String			newFlags)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(appName, COMMON_PARAM_AppName);
		mp.addStringPart(varName, COMMON_PARAM_VarName);
		mp.addStringPart(flags, McUpdateFlagsFlags);
		mp.addStringPart(newFlags, McUpdateFlagsNewFlags);
		writeMessage(McUpdateFlags, mp);
	}

	public boolean isMcUpdateFlagsEnabled()
	{
		return m_Trace.TraceEnabled(McUpdateFlags, SOURCE_NAME);
	}
	
	/**
	 * Carries only the application and group name. McRecreateGroup builds the same two parts under
	 * message id 24.
	 */
	public void McCreateGroup(
		String			appName,
		String			groupName)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(appName, COMMON_PARAM_AppName);
		mp.addStringPart(groupName, COMMON_PARAM_GroupName);
		writeMessage(McCreateGroup, mp);
	}

	/**
	 * Checks message id 23; McCreateGroup itself writes without consulting this.
	 */
	public boolean isMcCreateGroupEnabled()
	{
		return m_Trace.TraceEnabled(McCreateGroup, SOURCE_NAME);
	}
	
	public void McRecreateGroup(
		String			appName,
		String			groupName)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(appName, COMMON_PARAM_AppName);
		mp.addStringPart(groupName, COMMON_PARAM_GroupName);
		writeMessage(McRecreateGroup, mp);
	}

	public boolean isMcRecreateGroupEnabled()
	{
		return m_Trace.TraceEnabled(McRecreateGroup, SOURCE_NAME);
	}

	/**
	 * Two parts: varValue under shared id 14 and minValue under McLessMinValueMinValue (0x8001).
	 * McMoreMaxValue, McEnumNotMatch and McRegexprNotMatch follow the same two-part pattern, each
	 * with its own 0x8001 parameter.
	 */
	public void McLessMinValue(
		String			varValue,
		String			minValue)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(minValue, McLessMinValueMinValue);
		writeMessage(McLessMinValue, mp);
	}

	public boolean isMcLessMinValueEnabled()
	{
		return m_Trace.TraceEnabled(McLessMinValue, SOURCE_NAME);
	}
	
	public void McMoreMaxValue(
		String			varValue,
		String			maxValue)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(maxValue, McMoreMaxValueMaxValue);
		writeMessage(McMoreMaxValue, mp);
	}

	public boolean isMcMoreMaxValueEnabled()
	{
		return m_Trace.TraceEnabled(McMoreMaxValue, SOURCE_NAME);
	}
	
	public void McEnumNotMatch(
		String			varValue,
		String			enums)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(enums, McEnumNotMatchEnums);
		writeMessage(McEnumNotMatch, mp);
	}

	public boolean isMcEnumNotMatchEnabled()
	{
		return m_Trace.TraceEnabled(McEnumNotMatch, SOURCE_NAME);
	}
	
	public void McRegexprNotMatch(
		String			varValue,
		String			regexpr)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(regexpr, McRegexprNotMatchRegexpr);
		writeMessage(McRegexprNotMatch, mp);
	}

	/**
	 * Checks message id 28 under SOURCE_NAME.
	 */
	public boolean isMcRegexprNotMatchEnabled()
	{
		return m_Trace.TraceEnabled(McRegexprNotMatch, SOURCE_NAME);
	}

	/**
	 * Three parts: the value, plus two type names under ids 20 and 21, the same ids
	 * McUpdateVariable2 uses for old and new type.
	 */
	public void McUnableTransformValue(
		String			varValue,
		String			varTypeS,
		String			newVarTypeS)
	{
		MessageParts mp = m_Trace.createMessageParts();
		mp.addStringPart(varValue, COMMON_PARAM_VarValue);
		mp.addStringPart(varTypeS, COMMON_PARAM_VarTypeS);
		mp.addStringPart(newVarTypeS, COMMON_PARAM_NewVarTypeS);
		writeMessage(McUnableTransformValue, mp);
	}

	/**
	 * Enabled check for message id 29, the highest message id defined.
	 */
	public boolean isMcUnableTransformValueEnabled()
	{
		return m_Trace.TraceEnabled(McUnableTransformValue, SOURCE_NAME);
	}

}
