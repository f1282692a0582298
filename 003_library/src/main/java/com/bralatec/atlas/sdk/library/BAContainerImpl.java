/*
 * Container of type containerBA. Constructors with or without a parent take a demarshaling flag or
 * pass false, then record the BA name and version and set the type before calling Init with the
 * parent or null. It tags trace and alarm messages with its own name and version under the BA
 * keys. It closes through closeBase(true) and takes its alive request and agent state from the
 * base container.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

class BAContainerImpl extends BaseContainer
{
	protected	BAContainerImpl (GenericContainer parent, String BA_Name, Version BA_version, ContainerEnvironment fe) throws AtlasException
	{
		this(parent, BA_Name, BA_version, false, fe);
	}

	
	protected	BAContainerImpl (GenericContainer parent, String BA_Name, Version BA_version, boolean demarshaling, ContainerEnvironment fe) throws AtlasException
	{
		super(parent, BA_Name, BA_version, demarshaling, fe);

		setBaName(BA_Name);
		setBAVersion(BA_version);
		setType(ContainerType.containerBA);
		
		Init(parent);
	}

	protected	BAContainerImpl (String BA_Name, Version BA_version, ContainerEnvironment fe) throws AtlasException
	{
		this(BA_Name, BA_version, false, fe);
	}

	protected BAContainerImpl (String BA_Name, Version BA_version, boolean demarshaling, ContainerEnvironment fe) throws AtlasException
	{
		super(BA_Name, BA_version, demarshaling, fe);

		setBaName(BA_Name);
		setBAVersion(BA_version);
		setType(ContainerType.containerBA);
		
		Init(null);
	}

	@Override
	public void close()
	{
		closeBase(true);
	}

	@Override
	protected void addAtlasAPIParameter(MessagePartsImpl mp)
	{
		mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
		mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
	}

	/**
	 * Writes the parent's name and version under the same BA keys that addAtlasAPIParameter uses
	 * for this container's own values.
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
