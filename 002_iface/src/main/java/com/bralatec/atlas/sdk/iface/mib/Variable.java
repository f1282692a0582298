/*
 * A single named value read as a Value, with change listeners registered here.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface Variable extends BaseNode {

	Value readValue();
	
	void addEventsListener(VariableEventsListener listener);
	void removeEventsListener(VariableEventsListener listener);
}
