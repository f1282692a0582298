/*
 * Writable row that exposes fields as StatisticsVariable and nested tables by name.
 */
package com.bralatec.atlas.sdk.iface.statistics;

public interface StatisticsTableRecord {

	public StatisticsVariable getField(String name);

	public StatisticsTable getStatisticsTable(String name);
}
