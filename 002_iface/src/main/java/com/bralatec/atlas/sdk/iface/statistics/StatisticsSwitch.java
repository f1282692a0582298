/*
 * Write side of a switch: the state is set as an untyped Object, and getGroup returns a read-side
 * Group.
 */
package com.bralatec.atlas.sdk.iface.statistics;

import com.bralatec.atlas.sdk.iface.mib.BaseNode;
import com.bralatec.atlas.sdk.iface.mib.Group;

public interface StatisticsSwitch extends BaseNode {

	public void setSwitchState(Object newState);
	public Group getGroup();
	public boolean hasValue();
}
