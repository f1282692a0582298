/*
 * Takes a snapshot, at construction, of the MIB log level of each of the eleven Agent messages
 * that Agent_ATLAS_trace filters. Each level is looked up on the given TraceInner by its
 * Agent_ATLAS_t message code and the ATLAS source name. The fields are final and the getters only
 * return them, so a changed MIB level is not seen until a new cache is built.
 */
package com.bralatec.atlas.sdk.library;

public class Agent_ATLAS_trace_cache {

	/**
	 * Must equal the private SOURCE_NAME in Agent_ATLAS_t. If the two differed, every lookup below
	 * would query a different source than the one the messages are written under.
	 */
	private static final String SOURCE_NAME = 			"ATLAS";

	/**
	 * Holds one level per filtered message. ContainersStillOpened, ReadStuffVariable, Debug and
	 * the configuration messages have no field here because Agent_ATLAS_trace does not override
	 * them.
	 */
	private final byte InitContainerLogLevel;
    private final byte InitContainerWOXMLLogLevel;
    private final byte InitSessionContainerLogLevel;
    private final byte ComponentSubscribedLogLevel;
    private final byte ComponentUnsubscribedLogLevel;
    private final byte DebugModeOnLogLevel;
    private final byte DebugStatisticsOnLogLevel;
    private final byte CloseContainerLogLevel;
    private final byte CloseSessionContainerLogLevel;
    private final byte ReadVariableLogLevel;
    private final byte InvalidStatTableIndexLogLevel;

    
	/**
	 * Package-private and called from Agent_ATLAS_trace. Each lookup pairs a message code with the
	 * source; ReadVariable's level, for instance, is fetched with code 9. The results are assigned
	 * straight into byte fields.
	 */
	Agent_ATLAS_trace_cache(TraceInner trace_impl) {
		
		InitContainerLogLevel = 				(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.InitContainer, SOURCE_NAME));
		InitSessionContainerLogLevel = 			(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.InitSessionContainer, SOURCE_NAME));
		ComponentSubscribedLogLevel =			(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.ComponentSubscribed, SOURCE_NAME)); 
		ComponentUnsubscribedLogLevel = 		(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.ComponentUnsubscribed, SOURCE_NAME)); 
		DebugModeOnLogLevel = 					(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.DebugModeOn, SOURCE_NAME));
		DebugStatisticsOnLogLevel = 			(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.DebugStatisticsOn, SOURCE_NAME));
		CloseContainerLogLevel = 				(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.CloseContainer, SOURCE_NAME));
		CloseSessionContainerLogLevel = 		(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.CloseSessionContainer, SOURCE_NAME));
		ReadVariableLogLevel = 					(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.ReadVariable, SOURCE_NAME));
		InvalidStatTableIndexLogLevel =			(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.InvalidStatTableIndex, SOURCE_NAME));
		InitContainerWOXMLLogLevel = 			(trace_impl.getMessageLogLevelFromMIB(Agent_ATLAS_t.InitContainerWOXML, SOURCE_NAME));
		
	}
	
	/**
	 * The getters return the snapshot values unchanged; Agent_ATLAS_trace compares each one
	 * against the current log level.
	 */
	protected byte getCloseContainerLogLevel() {
		return CloseContainerLogLevel;
	}

	protected byte getCloseSessionContainerLogLevel() {
		return CloseSessionContainerLogLevel;
	}


	protected byte getComponentSubscribedLogLevel() {
		return ComponentSubscribedLogLevel;
	}

	protected byte getComponentUnsubscribedLogLevel() {
		return ComponentUnsubscribedLogLevel;
	}

	
	protected byte getDebugModeOnLogLevel() {
		return DebugModeOnLogLevel;
	}
	
	protected byte getDebugStatisticsOnLogLevel() {
		return DebugStatisticsOnLogLevel;
	}
	
	protected byte getInitContainerLogLevel() {
		return InitContainerLogLevel;
	}

	protected byte getInitContainerWOXMLLogLevel() {
		return InitContainerWOXMLLogLevel;
	}

	protected byte getInitSessionContainerLogLevel() {
		return InitSessionContainerLogLevel;
	}


	protected byte getReadVariableLogLevel() {
		return ReadVariableLogLevel;
	}
	
	protected byte getInvalidStatTableIndexLogLevel() {
		return InvalidStatTableIndexLogLevel;
	}


}
