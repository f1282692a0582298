/*
 * Callback that receives a new log level for the name it was registered under.
 */
package com.bralatec.atlas.sdk.library;

public interface LogLevelHandler
{
	void onChangeLogLevel (Short logLevel);
}
