/*
 * Callback that receives the switch together with its old and new Alternative.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface SwitchEventsListener {
	
	void onChangeSwitchState(Switch switchInstance,Alternative oldAlternative, Alternative newAlternative);

}
