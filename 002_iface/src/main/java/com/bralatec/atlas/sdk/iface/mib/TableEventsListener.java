/*
 * Callbacks for record changes: an update gives the old and new records, and a removal gives only
 * the key.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface TableEventsListener {

	void onAddRecord(Table table, TableRecord record);
	void onUpdateRecord(Table table, TableRecord oldRecord,TableRecord newRecord);
	void onRemoveRecord(Table table, Value key);
}
