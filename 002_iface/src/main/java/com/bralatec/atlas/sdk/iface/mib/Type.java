package com.bralatec.atlas.sdk.iface.mib;

/**
 * Value kinds a Value can report through getType.
 */
public enum Type {
	
	/**
	 * Used when no other kind applies.
	 */
	typeUnknown,
	//string types
	typeWideString,
	typeString,
	typePassword,
	//number types
	typeBoolean,
	typeDouble,
	typeDword,
	typeDword64,
	typeInteger,
	typeInteger64,
	//datetime types
	typeDateTime,
	typeDate,
	typeTime,
	//other
	typeOctetString,
	typeEnum,
	typeQName,
	/**
	 * Listed under "other" together with the octet string, enum and QName kinds.
	 */
	typeContextVar,
}
