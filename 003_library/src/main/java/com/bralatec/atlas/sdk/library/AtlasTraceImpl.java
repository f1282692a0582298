/*
 * Trace whose current log level comes from its owning container. newInstance passes this trace's
 * owner to each child it creates, names the child in the V2 source-name form, and picks its MIB
 * path by container type.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.Trace;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;

class AtlasTraceImpl extends TraceImpl
{
	protected AtlasTraceImpl(GenericContainer owner, ClassDescriptor classDescriptor, InstanceDescriptor instanceDescriptor, String instanceName, String className) throws AtlasException
	{
		super(owner, classDescriptor, instanceDescriptor, instanceName, className);	
	}

	protected AtlasTraceImpl(TraceImpl parent, GenericContainer owner)
	{
		super(parent);
		m_owner	= owner;
	}

	protected AtlasTraceImpl(TraceImpl parent, GenericContainer owner, String componentName, Version version, String sourceName)
	{
		super(parent, owner, componentName, version, sourceName);
	}

	@Override
	public short		getCurrentLogLevel()
	{
		return m_owner.getLogLevel(true);
	}

	@Override
	public Trace newInstance (String component_name, String source_name, Version version, ContainerType type)
	{
		// V2 source name: <component>[_<source>]_TRACES
		String	v2sourceName	= component_name;
		
		// Example: component Parser with source io gives Parser_io_TRACES; a null or empty source
		// gives Parser_TRACES.
		if (source_name != null && source_name.length() > 0)
		{
			v2sourceName	+= "_" + source_name;
		}
		v2sourceName	+= "_TRACES";

		AtlasTraceImpl	trace = new AtlasTraceImpl(this, m_owner, v2sourceName, version, source_name);
		trace.m_V3componentname	= component_name;

		// For types other than containerSL, the child's MIB path is built from type, component and
		// version, and a failure to build it is ignored. An SL child takes this trace's MIB path.
		if (type != ContainerType.containerSL)
		{
			try
			{
				trace.m_mibPath	= BaseContainer.makePath(type, component_name, version);
			}
			catch (AtlasException ex)
			{
				//skipping
			}
		}
		else
		{
			trace.setMibPath(m_mibPath);
		}
		
		return trace;
	}
}
