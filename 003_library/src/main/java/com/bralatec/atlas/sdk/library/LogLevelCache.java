/*
 * Keeps one log-level handler per name in a concurrent map and forwards each new level to the
 * handler registered under that name.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LogLevelCache
{
	final Map<String, LogLevelHandler> log_levels = new ConcurrentHashMap<>();

	protected void addLogLevelHandler(String _name, LogLevelHandler _handler)
	{
		log_levels.put(_name, _handler);
	}

	protected void removeLogLevelHandler (String _name)
	{
		log_levels.remove(_name);
	}

	protected void addValue (String _name, Short val)
	{
		LogLevelHandler handler = log_levels.get(_name);

		if (handler != null)
		{
			try
			{
				// Names with no handler are ignored, and anything a handler throws is swallowed so
				// it does not reach the caller.
				handler.onChangeLogLevel(val);
			}
			catch (Throwable ignore) {}
		}
	}

	protected void clear()
	{
		log_levels.clear();
	}
}
