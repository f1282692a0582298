/*
 * Typed cell content. getType reports which Type the value holds, and the caller picks the
 * matching getter. Dword, Dword64 and Int64 values, and dates and times, come back as long.
 */
package com.bralatec.atlas.sdk.iface.mib;

import javax.xml.namespace.QName;

public interface Value {

	Type getType();
	boolean getBool();
	double getDouble();
	long getDword();
	long getDword64();
	int getInt();
	long getInt64();
	long getDateTime();
	long getDate();
	long getTime();
	String getPassword();
	String getWidestring();
	String getString();
	Object getEnumValue(Class<?> enumClass);
	QName getQName();
	boolean hasValue();
	<T extends Enum<T>> T getEnumValue2(Class<T> enumClass);

	byte[] getOctetString();
}
