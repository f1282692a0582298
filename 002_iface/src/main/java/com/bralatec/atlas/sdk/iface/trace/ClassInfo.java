/*
 * Name and version pair describing a class, as returned by ClassManager and Trace.
 */
package com.bralatec.atlas.sdk.iface.trace;

import com.bralatec.atlas.sdk.iface.Version;

public interface ClassInfo {
	
	public String getClassName();
	
	public Version getClassVersion();
	

}
