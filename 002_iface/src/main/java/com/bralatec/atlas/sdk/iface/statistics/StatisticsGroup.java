/*
 * Writable counterpart of Group. Child statistics groups can be created, fetched and removed by
 * name, and leaf statistics nodes are looked up by name.
 */
package com.bralatec.atlas.sdk.iface.statistics;

public interface StatisticsGroup {

	public StatisticsGroup createStatisticsGroup(String name);
	
	public StatisticsGroup getStatisticsGroup(String name);
	
	public void removeStatisticsGroup(String name);
	
	public StatisticsVariable getStatisticsVariable(String name);
	
	public StatisticsTable getStatisticsTable(String name);
	
	public StatisticsSwitch getStatisticsSwitch(String name);
}
