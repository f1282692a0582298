/*
 * One table row, with its key, named fields as Values, and nested groups and tables.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface TableRecord extends BaseNode {

	Value getKey();
	Value getField(String name);
	Group getGroup(String name);
	Table getTable(String name);

}
