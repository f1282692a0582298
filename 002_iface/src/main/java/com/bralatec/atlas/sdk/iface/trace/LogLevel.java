/*
 * Four log levels mapped to the short codes 1 to 4, in declaration order.
 */
package com.bralatec.atlas.sdk.iface.trace;

public enum LogLevel {
	minimum,
	medium,
	maximum,
	debug;
	
	public static short toNumber( LogLevel level ) {
		if ( level == null )
			return -1;
		if ( level == minimum )
			return 1;
		if ( level == medium )
			return 2;
		if ( level == maximum )
			return 3;
		if ( level == debug )
			return 4;
		return -1;
	}
	
	/**
	 * Any code outside 1 to 4 returns null, so the -1 that toNumber gives for null maps back to
	 * null.
	 */
	public static LogLevel fromNumber( short level ) {
		if ( level == 4 ) return debug;
		if ( level == 3 ) return maximum;
		if ( level == 2 ) return medium;
		if ( level == 1 ) return minimum;		
		return null;
	}
}
