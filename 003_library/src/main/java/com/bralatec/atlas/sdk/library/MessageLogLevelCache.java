/*
 * Caches a byte log level per path hash in a concurrent map.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MessageLogLevelCache
{
	/**
	 * Returned by getLogLevel for an unknown hash, so a cached level of -1 reads the same as no
	 * entry.
	 */
	final byte no_in_cache = -1;
	final Map<Long, Byte> log_levels = new ConcurrentHashMap<>();

	protected byte getLogLevel(long path_hash)
	{
		Byte val = log_levels.get(path_hash);
		return val != null ? val.byteValue() : no_in_cache;
	}

	protected void addValue(long path_hash, byte level)
	{
		log_levels.put(path_hash, level);
	}

	protected void clear()
	{
		log_levels.clear();
	}
}
