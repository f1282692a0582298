/*
 * Extends the public Trace interface with what wrappers need: level lookup, an explicit target
 * container and forced log level for each write, and access to the root TraceImpl.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;

import java.util.ArrayList;

public interface TraceInner extends Trace{

           byte getMessageLogLevelFromMIB(long messageId, String source_name);
           short getCurrentLogLevel();

           /**
            * A forceLogLevel of -1 means the container's current level decides.
            */
           boolean TraceEnabled(long messageId, String source_name, int forceLogLevel);
           void writeMessageString(String message, GenericContainer owner);
           void writeMessage(long messageId, MessageParts messageParts, String source_name, GenericContainer owner,int forceLog);
           void writeMixedMessage(long decoderId,long messageId,
                                  MessageParts messageParts, ArrayList rawData, String source_name, GenericContainer owner,int forceLog);

           //этот метод для всех обьектов Trace
           TraceImpl getParentTrace();

}
