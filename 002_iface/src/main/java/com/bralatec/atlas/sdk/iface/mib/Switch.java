/*
 * A named node whose current branch is read as an Alternative, with change listeners.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface Switch extends BaseNode {
	
	Alternative readAlternative();
	void addEventsListener(SwitchEventsListener listener);
	void removeEventsListener(SwitchEventsListener listener);

}
