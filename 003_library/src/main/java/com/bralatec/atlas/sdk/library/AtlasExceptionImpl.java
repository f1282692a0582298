/*
 * Exception whose message, localized message and description are all one stored description
 * string. Two constructors take the text as given. The MibException constructor builds a
 * start-failure sentence for the named application from the error code. For code 6000 and unlisted
 * codes, it passes the cause text through getActualMessage, which may rewrite it using the
 * optional classpath resource warning.properties.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.mib.interfaces.MibException;
import com.bralatec.mib.utils.Options;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class AtlasExceptionImpl extends AtlasException
{
	private static final long	serialVersionUID	= 987658212435L;
	private			String	description;
	
	public AtlasExceptionImpl(String desc)
	{
		description = desc;
	}
	
	public AtlasExceptionImpl(String desc, Throwable cause)
	{
		super(cause);
		this.description	= desc;
	}
	
	public AtlasExceptionImpl(String name, MibException cause)
	{
		super(cause);
		
		// Every branch below appends to this prefix, so the result reads as one sentence naming
		// the application.
		description	= "Failed to start the application " + name + ", ";
		
		switch (cause.getErrorCode())
		{
		case 1 :	// connection to the MIB Agent failed
			if (Options.isLocal())
				description	+= "a local ATLAS MIB Agent is not running.";
			else
				description	+= "ATLAS MIB Agent is not running (hostname: " + Options.getHost() + ", port: " + String.valueOf(Options.getPort()) + ").";
			break;
		case 7 :	// path is already in use
			description	+= "the application is already running.";
			break;
		case 6000 :	// point out that an error occured during processing the atlas description
			description	+= "processing ATLAS description: " + getActualMessage(cause.getMessage());
			break;
		default :
			description	+= "error: " + getActualMessage(cause.getErrorDescription());
			break;
		}
	}

	@Override
	public String getDescription()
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
	
	/**
	 * Returns msg unchanged when the resource is absent or unreadable, or when no mask matches. A
	 * key starting with mask and longer than four characters is paired by its suffix with a
	 * message key, so mask2 goes with message2, a MessageFormat pattern. Example: mask2 = file
	 * ([a-z]+) not found and message2 = Missing {1} turn msg file cfg not found into Missing cfg.
	 * Properties gives its keys in no set order, so when several masks match, which one wins is
	 * not fixed.
	 */
	private static String getActualMessage(String msg)
	{
		InputStream	is	= AtlasExceptionImpl.class.getResourceAsStream("/warning.properties");
		if (is == null)
			return msg;
		
		try
		{
			Properties props = new Properties();
			props.load(is);
			
			for (String name : props.stringPropertyNames())
			{
				if (name.startsWith("mask") && (name.length() > 4))
				{
					String mask	= props.getProperty(name);
					if (mask != null)
					{
						String[] lst	= findRegExpr(mask, msg);
						if (lst != null)
						{
							String newMsg	= props.getProperty("message" + name.substring(4));
							if (newMsg != null)
							{
								return MessageFormat.format(newMsg, Arrays.copyOf(lst, lst.length, Object[].class));
							}
						}
					}
				}
			}
			
			return msg;
		}
		catch (IOException ex)
		{
			return msg;
		}
		finally
		{
			try
			{
				// Runs whether or not a mask matched; a failure to close is ignored.
				is.close();
			}
			catch (IOException ex)
			{
			}
		}
	}
	
	/**
	 * Searches anywhere in str rather than matching the whole string. Returns null for an invalid
	 * pattern or no match. Otherwise returns group 0, the whole match, followed by each capturing
	 * group, with null for groups that took no part.
	 */
	private static String[] findRegExpr(String mask, String str)
	{
		Matcher		matcher = null;
		try
		{
			Pattern		pattern = Pattern.compile(mask);
			matcher				= pattern.matcher(str);
		}
		catch (PatternSyntaxException ex)
		{
			return null;
		}
		
		if (matcher.find() == false)
			return null;
		
		String[]	res = new String[matcher.groupCount() + 1];
		for (int i = 0; i <= matcher.groupCount(); i++)
		{
			res[i]	= matcher.group(i);
		}
		
		return res;
	}
}
