/*
 * Wraps a typed value as a table key that can be ordered against other keys and matched against a
 * search string. compareTo orders two keys by the natural order of the value type they share,
 * while the protected equals(String) compares the value's text form with a given string.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Type;
import com.bralatec.atlas.sdk.iface.mib.Value;

public class Key extends ValueImpl implements Comparable<Key>
{
	public Key (Value val)
	{
		super(val);
	}

	public Key (String name, String path)
	{
		super(name, path);
	}

	@Override
	public int compareTo(Key obj)
	{
		Value v_this = this;
		Value v_key = obj;

		Type tp = v_this.getType();

		// Keys of different types report 0 here, so a sorted collection treats them as the same
		// key.
		if (tp != v_key.getType())
			return 0;

		if (tp == Type.typeBoolean)
		{
			if (v_this.getBool() == v_key.getBool())
				return 0;
			else if (v_this.getBool())
				return 1;
			else
				return -1;
		}
		else if(tp == Type.typeDateTime)
		{
			return Long.compare(v_this.getDateTime(), v_key.getDateTime());
		}
		else if(tp == Type.typeDate)
		{
			return Long.compare(v_this.getDate(), v_key.getDate());
		}
		else if(tp == Type.typeTime)
		{
			return Long.compare(v_this.getTime(), v_key.getTime());
		}
		else if(tp == Type.typeDouble)
		{
			return Double.compare(v_this.getDouble(), v_key.getDouble());
		}
		else if(tp == Type.typeDword)
		{
			return Long.compare(v_this.getDword(), v_key.getDword());
		}
		else if(tp == Type.typeDword64)
		{
			return Long.compare(v_this.getDword64(), v_key.getDword64());
		}
		else if(tp == Type.typeEnum)
		{
			// Enum keys order by their string text, not by position.
			return v_this.getString().compareTo(v_key.getString());
		}
		else if(tp == Type.typeInteger)
		{
			return Integer.compare(v_this.getInt(), v_key.getInt());
		}
		else if(tp == Type.typeInteger64)
		{
			return Long.compare(v_this.getInt64(), v_key.getInt64());
		}
		else if(tp == Type.typeOctetString)
		{
			// Octet strings are decoded with the platform default charset before comparing, so the
			// order follows the decoded text rather than the raw byte values.
			String s1 = new String(v_this.getOctetString());
			String s2 = new String(v_key.getOctetString());
			return s1.compareTo(s2);
		}
		else if(tp == Type.typePassword)
		{
			return v_this.getPassword().compareTo(v_key.getPassword());
		}
		else if(tp == Type.typeString)
		{
			return v_this.getString().compareTo(v_key.getString());
		}
		else if(tp == Type.typeWideString)
		{
			return v_this.getWidestring().compareTo(v_key.getWidestring());
		}
		else if(tp == Type.typeQName)
		{
			// Qualified names ignore case, e.g. "Ab" and "aB" compare as 0.
			return (String.CASE_INSENSITIVE_ORDER.compare(v_this.getString(), v_key.getString()));
		}

		// Any other type falls through as equal.
		return 0;
	}

	/**
	 * Matches the key against a search string by rendering numeric and boolean values with
	 * String.valueOf, e.g. Integer 42 matches "42"; enum, string and qualified-name values compare
	 * directly and case-sensitively, and every other type never matches.
	 */
	protected boolean equals(String findStr)
	{
		ValueImpl val = this;
		Type tp = val.getType();

		if(tp == Type.typeBoolean)
		{
			return String.valueOf(val.isBoolValue()).equals(findStr);
		}
		else if(tp == Type.typeDword)
		{
			return String.valueOf(val.getDwordValue()).equals(findStr);
		}
		else if(tp == Type.typeDword64)
		{
			return String.valueOf(val.getDword64Value()).equals(findStr);
		}
		else if(tp == Type.typeEnum)
		{
			return val.getEnumValue().equals(findStr);
		}
		else if(tp == Type.typeInteger)
		{
			return String.valueOf(val.getIntValue()).equals(findStr);
		}
		else if(tp == Type.typeInteger64)
		{
			return String.valueOf(val.getInt64Value()).equals(findStr);
		}
		else if(tp == Type.typeString)
		{
			return val.getStringValue().equals(findStr);
		}
		else if(tp == Type.typeQName)
		{
			return val.getStringValue().equals(findStr);
		}

		return false;
	}
}
