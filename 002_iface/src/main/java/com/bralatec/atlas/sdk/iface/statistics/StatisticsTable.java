/*
 * Write side of a keyed table. Each getRecordBy method returns a writable record for a typed key,
 * and each has a matching removeRecordBy method; records can also be removed by reference, or all
 * at once with clear. Multi-part keys are built with createTableIndex, filled through TableIndex
 * setters, and then passed to getRecordByTableIndexKey or removeRecordByTableIndexKey. Unlike
 * Table, there is no boolean-key lookup.
 */
package com.bralatec.atlas.sdk.iface.statistics;

import com.bralatec.atlas.sdk.iface.mib.BaseNode;
import com.bralatec.atlas.sdk.iface.mib.TableIndex;

import javax.xml.namespace.QName;

public interface StatisticsTable extends BaseNode {

	public StatisticsTableRecord getRecordByDwordKey(long key);
	
	public StatisticsTableRecord getRecordByDword64Key(long key);
	
	public StatisticsTableRecord getRecordByIntKey(int key);
	
	public StatisticsTableRecord getRecordByInt64Key(long key);
	
	public StatisticsTableRecord getRecordByStringKey(String key);
	
	public StatisticsTableRecord getRecordByQNameKey(QName key);
	
	public StatisticsTableRecord getRecordByEnumKey(Object enumIndex);
	
	public StatisticsTableRecord getRecordByTableIndexKey(TableIndex index);

	public void removeRecord(StatisticsTableRecord record);
	
	public void removeRecordByDwordKey(long key);
	
	public void removeRecordByDword64Key(long key);
	
	public void removeRecordByIntKey(int key);
	
	public void removeRecordByInt64Key(long key);
	
	public void removeRecordByEnumKey(Object enumIndex);
	
	public void removeRecordByStringKey(String key);
	
	public void removeRecordByQNameKey(QName key);
	
	public void removeRecordByTableIndexKey(TableIndex index);

	public void clear();

	public TableIndex createTableIndex();

	/**
	 * Takes a key name and a row as Object; nothing in this interface says how the row is read.
	 */
	public TableIndex createTableIndex(String keyName, Object tableRow);

	public boolean hasValue();
}
