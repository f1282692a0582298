/*
 * Callback that receives AtlasTraceException instances, registered through
 * Trace.setExceptionHandler.
 */
package com.bralatec.atlas.sdk.iface.trace;

public interface TraceExceptionHandler {

	void onTraceException( AtlasTraceException exception );
}
