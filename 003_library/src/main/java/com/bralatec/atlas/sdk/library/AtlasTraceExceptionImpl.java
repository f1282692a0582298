/*
 * Trace exception holding an integer return code and a description, both set at construction and
 * read through getRetCode and getDescription.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.trace.AtlasTraceException;

class AtlasTraceExceptionImpl extends AtlasTraceException
{
	private static final long serialVersionUID = 866432123L;
	
	private		int		retcode;
	private		String	description;
	
	public AtlasTraceExceptionImpl (int retcode, String desc)
	{
		this.retcode	= retcode;
		description	= desc;
	}
	
	public int getRetCode()		{	return retcode;		}
	public String	getDescription()	{	return description;	}
}
