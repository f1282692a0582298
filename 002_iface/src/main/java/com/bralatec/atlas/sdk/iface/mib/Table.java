/*
 * Keyed table node. Records can be fetched or tested by a key in several typed forms, or by a
 * generic Value key. readKeys lists the keys as Value objects, which can be passed straight to
 * readRecord and hasRecord. Dword, Dword64 and Int64 keys are passed as long, and enum keys as
 * Object. Listeners registered here implement TableEventsListener.
 */
package com.bralatec.atlas.sdk.iface.mib;

import javax.xml.namespace.QName;

public interface Table extends BaseNode{

	TableRecord readRecordByStringKey(String key);
	TableRecord readRecordByQNameKey(QName key);
	TableRecord readRecordByBoolKey(boolean key);
	TableRecord readRecordByDwordKey(long key);
	TableRecord readRecordByDword64Key(long key);
	TableRecord readRecordByIntKey(int key);
	TableRecord readRecordByInt64Key(long key);
	TableRecord readRecordByEnumKey(Object enumValue);
	Value[] readKeys();
	TableRecord readRecord(Value key);
	boolean hasRecordByStringKey(String key);
	boolean hasRecordByQNameKey(QName key);
	boolean hasRecordByBoolKey(boolean key);
	boolean hasRecordByDwordKey(long key);
	boolean hasRecordByDword64Key(long key);
	boolean hasRecordByIntKey(int key);
	boolean hasRecordByInt64Key(long key);
	boolean hasRecordByEnumKey(Object enumValue);
	boolean hasRecord(Value key);

	void addEventsListener(TableEventsListener listener);
	void removeEventsListener(TableEventsListener listener);
}
