/*
 * Wraps another trace so that writes made through the Trace API are sent with the session
 * container as owner and with the session's forced log level. Everything else passes straight to
 * the delegate. Results of newInstance are wrapped again, so child traces keep the same session.
 * The forced level is read from the session container on each write.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.ClassInfo;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;
import com.bralatec.atlas.sdk.iface.trace.TraceExceptionHandler;

import java.util.ArrayList;

public class TraceSessionImpl implements TraceInner {

  private final TraceInner delegat;
  private final SessionContainer sessionContainer;

  TraceSessionImpl(Trace delegat, SessionContainer sessionContainer) {
    // The cast requires the delegate to implement TraceInner; otherwise construction fails with
    // ClassCastException.
    this.delegat = (TraceInner) delegat;
    this.sessionContainer = sessionContainer;
  }
  
  @Override
  public MessageParts createMessageParts() {
    return delegat.createMessageParts();
  }

  /**
   * Uses the session's forced level instead of -1, so a session can turn tracing on or off
   * whatever the container level is.
   */
  @Override
  public boolean TraceEnabled(long messageId, String source_name) {
    return delegat.TraceEnabled(messageId, source_name, getForceLogLevel());
  }

  /**
   * Routes through the owner-taking overload with the session container.
   */
  public void writeMessageString(String message) {
    delegat.writeMessageString(message, sessionContainer);
  }

  /**
   * Binary and raw writes take no owner or level arguments, so they go to the delegate unchanged.
   */
  @Override
  public void writeMessageBytes(byte[] message) {
    delegat.writeMessageBytes(message);
  }

  @Override
  public void writeMessage(long messageId, MessageParts messageParts, String source_name) {
    // Passes the session container as owner, so parameters added on an enabled write are
    // registered with it.
    delegat.writeMessage(messageId, messageParts, source_name, sessionContainer, getForceLogLevel());
  }

  @Override
  public void writeMessageEx(long decoderId, byte[] rawData) {
    delegat.writeMessageEx(decoderId, rawData);
  }

  @Override
  public void setDecodingScheme(String scheme) throws AtlasException {
    delegat.setDecodingScheme(scheme);
  }

  @Override
  public String getDecodingScheme() {
    return delegat.getDecodingScheme();
  }

  @Override
  public byte[] packStdMessage(long messageId, MessageParts messageParts) {
    return delegat.packStdMessage(messageId, messageParts);
  }

  @Override
  public MessageParts unpackStdMessage(byte[] src) throws AtlasException {
    return delegat.unpackStdMessage(src);
  }

  @Override
  public long getStdMessageId(byte[] src) {
    return delegat.getStdMessageId(src);
  }
  
  public void writeMixedMessage(long decoderId, long messageId, MessageParts messageParts, ArrayList rawData, String source_name){
    // Same session owner and forced level as writeMessage.
    delegat.writeMixedMessage(decoderId, messageId, messageParts, rawData, source_name, sessionContainer, getForceLogLevel());
  }
  
  @Override
  public void setExceptionHandler(TraceExceptionHandler handler) {
    delegat.setExceptionHandler(handler);
  }

  @Override
  public Trace newInstance(String component_name, String source_name, Version version, ContainerType type) {

    // Wrapping the new trace keeps the session's owner and forced level for it.
    return new TraceSessionImpl((TraceInner) delegat.newInstance(component_name, source_name, version, type), sessionContainer);
    
  }

  @Override
  public Trace newInstance(String component_name, String source_name, Version version, Container container) {
    return new TraceSessionImpl((TraceInner) delegat.newInstance(component_name, source_name, version, container), sessionContainer);
  }

  @Override
  public Trace newInstance(String source_name) {
    return new TraceSessionImpl((TraceInner) delegat.newInstance(source_name), sessionContainer);
  }
  
  
  @Override
  public ClassInfo getClassInfo() {
    return delegat.getClassInfo();
  }

  /**
   * The TraceInner methods from here on take explicit owner and level arguments, so they pass
   * through without session values.
   */
  @Override
  public byte getMessageLogLevelFromMIB(long messageId, String source_name) {
    return delegat.getMessageLogLevelFromMIB(messageId, source_name);
  }

  @Override
  public short getCurrentLogLevel() {
    return delegat.getCurrentLogLevel();
  }

  @Override
  public void writeMessageString(String message, GenericContainer owner){
    delegat.writeMessageString(message, owner);
  };

  @Override
  public void writeMessage(long messageId, MessageParts messageParts, String source_name, GenericContainer owner,int forceLog){
    delegat.writeMessage(messageId, messageParts, source_name, owner, forceLog);
  }

  @Override
  public void writeMixedMessage(long decoderId, long messageId, MessageParts messageParts, ArrayList rawData, String source_name, GenericContainer owner,int forceLog){
    delegat.writeMixedMessage(decoderId, messageId, messageParts, rawData, source_name, owner, forceLog);
  }

  @Override
  public boolean TraceEnabled(long messageId, String source_name, int forceLogLevel) {
    return delegat.TraceEnabled(messageId, source_name, forceLogLevel);
  }

  @Override
  public TraceImpl getParentTrace(){
    // Returns the delegate's root TraceImpl; since a TraceImpl answers with itself, nested
    // wrappers resolve to the same object.
    TraceImpl result = delegat.getParentTrace();
    while(!(result instanceof TraceImpl))
    {
      result = result.getParentTrace();
    }

    return result;
  }

  /**
   * Read on every call, so a change to the session's forced level applies to the next write.
   */
  private int getForceLogLevel()
  {
      return sessionContainer.getForceLogLevel();
  }

}
