/*
 * Narrows the base Agent trace so that eleven of its message methods write only when the current
 * log level reaches a per-message level read once from the MIB. The constructor casts the given
 * Trace to TraceInner and builds an Agent_ATLAS_trace_cache from it. Each overridden isXEnabled
 * compares trace_impl.getCurrentLogLevel() with the cached level, and each overridden message
 * method checks it before delegating to the base. ContainersStillOpened, ReadStuffVariable, Debug
 * and the three configuration messages are not overridden, so they keep the base behaviour.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.trace.Trace;

/**
 * Agent_ATLAS trace that filters messages by the log levels cached from the MIB.
 */
class Agent_ATLAS_trace extends Agent_ATLAS_t {

	/**
	 * Built once in the constructor and never replaced, so a later setTrace call leaves the levels
	 * read from the original trace in place.
	 */
	private Agent_ATLAS_trace_cache cache = null;

    /**
     * This is the Trace passed to the constructor, not the newInstance result the base class
     * writes to. Levels are read from it, while messages go out through the base's m_Trace.
     */
    private TraceInner trace_impl;

    public Agent_ATLAS_trace(Trace trace) {
        super(trace);
        // Throws ClassCastException if the Trace is not a TraceInner; by that point super(trace)
        // has already run setTrace.
        trace_impl = (TraceInner)trace;
        // Each instance checks against the MIB levels of its own trace.
        cache = new Agent_ATLAS_trace_cache(trace_impl);
    }

    @Override
    public boolean isCloseContainerEnabled() {
        // A message is enabled when the current level is at least its cached level. With a cached
        // level of 3, a current level of 2 suppresses the message, while 3 or 4 lets it through.
        return trace_impl.getCurrentLogLevel() >= cache.getCloseContainerLogLevel();
    }
    
    @Override
    public boolean isCloseSessionContainerEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getCloseSessionContainerLogLevel();
    }

    @Override
    public boolean isComponentSubscribedEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getComponentSubscribedLogLevel();
    }

    @Override
    public boolean isComponentUnsubscribedEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getComponentUnsubscribedLogLevel();
    }
    
    @Override
    public boolean isDebugModeOnEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getDebugModeOnLogLevel();
    }
    
    @Override
    public boolean isDebugStatisticsOnEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getDebugStatisticsOnLogLevel();
    }

    @Override
    public boolean isInitContainerEnabled() {
        return trace_impl.getCurrentLogLevel() >= cache.getInitContainerLogLevel();
    }

    @Override
    public boolean isInitContainerWOXMLEnabled() {
        return trace_impl.getCurrentLogLevel() >= cache.getInitContainerWOXMLLogLevel();
    }
    
    @Override
    public boolean isInitSessionContainerEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getInitSessionContainerLogLevel();
    }

    @Override
    public boolean isReadVariableEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getReadVariableLogLevel();
    }
    
    @Override
    public boolean isInvalidStatTableIndexEnabled() {
    	return trace_impl.getCurrentLogLevel() >= cache.getInvalidStatTableIndexLogLevel();
    }
    
    @Override
    public void CloseContainer(String componentName, String componentVersion) {
        // The check comes before super, so no MessageParts are created for a suppressed message;
        // the base method does no such check.
        if (isCloseContainerEnabled())
        	super.CloseContainer(componentName, componentVersion);
    }

    @Override
    public void CloseSessionContainer(String componentName, String componentVersion, String sessionId) {
    	if (isCloseSessionContainerEnabled())
    		super.CloseSessionContainer(componentName, componentVersion, sessionId);
    }

    @Override
    public void ComponentSubscribed(String varName, String varPath) {
    	if (isComponentSubscribedEnabled())
    		super.ComponentSubscribed(varName, varPath);
    }
    
    @Override
    public void ComponentUnsubscribed(String varName, String varPath) {
    	if (isComponentUnsubscribedEnabled())
    		super.ComponentUnsubscribed(varName, varPath);
    }
    
    @Override
    public void DebugModeOn() {
    	if (isDebugModeOnEnabled())
    		super.DebugModeOn();
    }
    
    @Override
    public void DebugStatisticsOn() {
    	if (isDebugStatisticsOnEnabled())
    		super.DebugStatisticsOn();
    }
    
    @Override
    public void InitContainer(String componentName, String componentVersion) {
        if (isInitContainerEnabled())
        	super.InitContainer(componentName, componentVersion);
    }

    @Override
    public void InitContainerWOXML(String componentName, String componentVersion) {
    	if (isInitContainerWOXMLEnabled())
    		super.InitContainerWOXML(componentName, componentVersion);
    }
    
    @Override
    public void InitSessionContainer(String componentName, String componentVersion, String sessionId) {
    	if (isInitSessionContainerEnabled())
    		super.InitSessionContainer(componentName, componentVersion, sessionId);
    }
    
    @Override
    public void ReadVariable(String varName, String varPath, String variableType, String variableValue) {
    	// All four strings are only passed on when the level check passes.
    	if (isReadVariableEnabled())
    		super.ReadVariable(varName, varPath, variableType, variableValue);
    }

    @Override
    public void InvalidStatTableIndex(String tableName, String keys) {
    	if (isInvalidStatTableIndexEnabled())
    		super.InvalidStatTableIndex(tableName, keys);
    }
}
