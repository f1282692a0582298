/*
 * Trace for a service container that keeps the service container as its owner but reports the log
 * level of parentContainer, the owner of the trace it was made from. newInstance builds the child
 * through AtlasTraceImpl, then swaps the child's owner for parentContainer before wrapping it. The
 * wrapper thus keeps the same parent for log levels and takes the child's original owner as its
 * own.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.Trace;

class AtlasServiceTraceImpl extends AtlasTraceImpl
{
	private final	GenericContainer	parentContainer;
	
	AtlasServiceTraceImpl (TraceImpl parent, GenericContainer owner)
	{
		super(parent, owner);
		
		parentContainer = parent.m_owner;
		this.m_owner	= owner;
	}
	
	AtlasServiceTraceImpl (TraceImpl parent, GenericContainer owner, String className, Version classVersion, String instanceName)
	{
		super(parent, owner, className, classVersion, instanceName);
		
		super.setMibPath(owner.getPathRoot());
		parentContainer = parent.m_owner;
		this.m_owner	= owner;
	}

	@Override
	public short		getCurrentLogLevel()
	{
		return parentContainer.getLogLevel(true);
	}
	
	@Override
	public Trace newInstance (String component_name, String source_name, Version version, ContainerType type)
	{
		TraceImpl	trace	= (TraceImpl)super.newInstance(component_name, source_name, version, type);

		GenericContainer	owner	= trace.m_owner;
		trace.m_owner	= parentContainer;
		
		return new AtlasServiceTraceImpl(trace, owner);
	}

}
