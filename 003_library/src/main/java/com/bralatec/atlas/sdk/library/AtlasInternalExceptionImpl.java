/*
 * Exception carrying an integer return code along with a description; getMessage and
 * getLocalizedMessage both return the description, so the code is read only through getRetCode.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasInternalException;

class AtlasInternalExceptionImpl extends AtlasInternalException
{
	private static final long serialVersionUID = 98672341234L;
	private		int		retcode;
	private		String	description;
	
	public AtlasInternalExceptionImpl (int retcode, String desc)
	{
		this.retcode	= retcode;
		description		= desc;
	}
	
	public int getRetCode()		{	return retcode;			}

	@Override
	public String	getDescription()
	{
		return description;
	}

	@Override
	public String getLocalizedMessage()
	{
		return getDescription();
	}

	@Override
	public String getMessage()
	{
		return getDescription();
	}
}
