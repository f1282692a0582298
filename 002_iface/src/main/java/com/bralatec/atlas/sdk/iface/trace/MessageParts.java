/*
 * Collects the typed, tagged parts of a trace message; each add method takes a value and a long
 * tag. Trace creates instances, writes them out, and packs or unpacks them.
 */
package com.bralatec.atlas.sdk.iface.trace;

public interface MessageParts {

    public void addStringPart( String value, long tag) ;
    public void addCharPart( char value, long tag) ;
    /**
     * Unsigned kinds use a wider signed type: 8-bit in short, 16-bit in int, 32-bit in long;
     * Uint64 shares long with Int64.
     */
    public void addUint8Part( short value, long tag);
    public void addInt8Part( byte value, long tag);
    public void addUint16Part( int value, long tag);
    public void addInt16Part( short value, long tag);
    public void addUint32Part( long value, long tag);
    public void addInt32Part( int value, long tag);
    public void addUint64Part( long value, long tag);
    public void addInt64Part( long value, long tag);
    public void addFloatPart( float value, long tag );
    public void addDoublePart( double value, long tag);
    public void addBoolPart( boolean value, long tag);
    
    public void addByteStringPart( byte[] byteString, long tag);
    public void addEnumPart(int value, long tag);
    public void addCharPartBytes(byte[] value, long tag);
    public void addOctetstringPart( byte[] value, long tag );

}
