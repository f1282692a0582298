/*
 * Per-class tracing handle. Messages go out as plain text, as raw bytes, as tagged MessageParts
 * with an id, or as an id with byte data. A decoding scheme can be set and read back, and standard
 * messages can be packed to bytes, unpacked again, or have their id read from the bytes.
 * newInstance derives further handles for other class names.
 */
package com.bralatec.atlas.sdk.iface.trace;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

import java.util.ArrayList;

public interface Trace {

	MessageParts createMessageParts();

    boolean TraceEnabled( long messageId, String messageText );

    void writeMessageString( String messageText );

    void writeMessageBytes( byte[] message );


	void writeMessage(long messageId, MessageParts list, String messageText);

    void writeMessageEx(final long messageId, final byte[] messageData);

    void setDecodingScheme( String schemeData ) throws AtlasException;
    String getDecodingScheme();
    byte[] packStdMessage( long messageId, MessageParts messagePars );
    MessageParts unpackStdMessage( byte[] bytes ) throws AtlasException;
    long getStdMessageId( byte[] bytes );
    /**
     * subMessages is a raw ArrayList, so its element types are not checked at compile time.
     */
    void writeMixedMessage( long messageId, long traceLevel, MessageParts list, ArrayList subMessages, String messageText ) ;
    /**
     * The handler set here receives AtlasTraceException objects through onTraceException.
     */
    void setExceptionHandler(TraceExceptionHandler handler);
    /**
     * The overloads differ in whether a ContainerType, a Container, or only a class name is given.
     */
    Trace newInstance(String className, String classDescription, Version minClassVersion, ContainerType containerType);
    Trace newInstance(String className);
    Trace newInstance(String className, String classDescription, Version minClassVersion, Container container);

	ClassInfo getClassInfo();
	
}
