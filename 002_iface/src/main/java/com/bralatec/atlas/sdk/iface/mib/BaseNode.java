/*
 * Common naming contract shared by Group, Switch, Table, TableRecord, Variable and several
 * statistics nodes.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface BaseNode {

	 String getName();
	 String getMIBPath();
	 boolean hasValue();
}
