/*
 * Abstract base for tracing errors, whose subclasses supply a numeric return code.
 */
package com.bralatec.atlas.sdk.iface.trace;

import com.bralatec.atlas.sdk.iface.AtlasException;

public abstract class AtlasTraceException extends AtlasException {

	private static final long serialVersionUID = 5687081234L;

	public abstract int getRetCode();
	
}
