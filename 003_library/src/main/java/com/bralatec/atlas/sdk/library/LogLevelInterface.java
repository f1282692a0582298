/*
 * Exposes an object's current log level as a short.
 */
package com.bralatec.atlas.sdk.library;

public interface LogLevelInterface
{
	public short getLogLevel();
}
