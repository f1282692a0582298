/*
 * Write side of a variable. The set methods each take one value of a given kind, covering
 * booleans, numbers, dates, strings, enums and qualified names. The write methods come in pairs
 * that take a single number or an array, and exist for the numeric kinds only.
 */
package com.bralatec.atlas.sdk.iface.statistics;

import com.bralatec.atlas.sdk.iface.mib.BaseNode;

import java.util.Date;

import javax.xml.namespace.QName;

public interface StatisticsVariable extends BaseNode {

	public void writeValueDouble(double value);

	public void writeValuesDouble(double[] values);

	/**
	 * Dword and Dword64 values are passed as long, matching the getters in Value.
	 */
	public void writeValueDword(long value);

	public void writeValuesDword(long[] values);

	public void writeValueDword64(long value);

	public void writeValuesDword64(long[] values);

	public void writeValueInt(int value);

	public void writeValuesInt(int[] values);

	public void writeValueInt64(long value);

	public void writeValuesInt64(long[] values);
	
	public void setValueBool(boolean value);

	public void setValueDouble(double value);

	public void setValueDword(long value);

	public void setValueDword64(long value);

	public void setValueInt(int value);

	public void setValueInt64(long value);

	public void setEnumValue(Object value);

	public void setStringValue(String value);
	
	/**
	 * The Date, DateTime and Time setters all take java.util.Date, so the method chosen decides
	 * the kind, not the argument.
	 */
	public void setValueDate(Date value);

	public void setValueDateTime(Date value);

	public void setValueTime(Date value);
	
	public void setQNameValue(QName qName);
}
