/*
 * Session container that tags trace and alarm messages like a BA container, with name and version,
 * plus its session id. It is built either from a base and parent container with a session name, or
 * from a child container and a ContainerContext. Its alive request and agent state come from the
 * base implementation.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;

class BASessionContainerImpl extends SessionContainer
{
	public	BASessionContainerImpl(GenericContainer base, GenericContainer parent, String sessionName, ContainerEnvironment fe)
	{
		super(base, parent, sessionName, fe);
	}

	public	BASessionContainerImpl(GenericContainer child, ContainerContext parent, ContainerEnvironment fe)
	{
		super(child, parent, fe);
	}
	
	@Override
	protected void addAtlasAPIParameter(MessagePartsImpl mp)
	{
		mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
		mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
		mp.addStringPartWOPassword(getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
	}

	/**
	 * Parent parts carry only name and version under the BA keys, with no session id.
	 */
	protected void addParentParameters(MessagePartsImpl mp)
	{
		mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
		mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
	}

	@Override
	public	AliveRequest	getAliveRequest()
	{
		return getAliveRequestBase();
	}

	@Override
	public AgentState getAgentState()
	{
		return getAgentStateBase();
	}
}
