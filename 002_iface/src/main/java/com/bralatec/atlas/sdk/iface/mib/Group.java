/*
 * A named node in the read-side tree that leads by name to child groups, variables, tables and
 * switches, and to their statistics counterparts. readGroupNames and hasGroup let callers see
 * which child groups exist before calling getGroup. Listeners registered here are
 * GroupEventsListener objects, whose callbacks receive the parent together with the added group or
 * the removed name.
 */
package com.bralatec.atlas.sdk.iface.mib;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public interface Group extends BaseNode {

	Group getGroup(String name);
	String[] readGroupNames();
	Variable getVariable(String name);
	Table getTable(String name);
	Switch getSwitch(String name);
	StatisticsVariable getStatisticsVariable(String name);
	StatisticsTable getStatisticsTable(String name);
	StatisticsSwitch getStatisticsSwitch(String name);
	boolean hasGroup(String name);
	void addEventsListener(GroupEventsListener listener);
	void removeEventsListener(GroupEventsListener listener);
}
