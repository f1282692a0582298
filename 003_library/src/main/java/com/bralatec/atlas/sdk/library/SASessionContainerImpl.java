/*
 * Session-scoped SA container. Its constructors pass straight through to SessionContainer, and the
 * class contributes the SA-specific trace and alarm parameters and routes alive and agent-state
 * queries to base helpers.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;

class SASessionContainerImpl extends SessionContainer {
    /**
     * Takes the session id explicitly, together with the base and parent containers.
     */
    public SASessionContainerImpl(GenericContainer       base,
                                  GenericContainer       parent,
                                  String                 sessionId,
                                  ContainerEnvironment   fe) {
        super(base, parent, sessionId, fe);
    }
    /**
     * Variant with the parent given as a ContainerContext and no explicit session id.
     */
    public SASessionContainerImpl(GenericContainer       base,
                                  ContainerContext       parent,
                                  ContainerEnvironment   fe) {
        super(base, parent, fe);
    }

    /**
     * Order of parts: the BA name and version when the BA name is non-empty, then the session id,
     * then the SA name and version, then the parent details when the parent id is non-empty.
     */
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if(getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_SA_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_SA_VERSION.value());
        if(getParentId() != null && getParentId().length() > 0) {
            addParentParameters(mp);
        }
    }

    /**
     * Uses the generic parent keys whatever the parent's type, unlike the SE session container,
     * which switches to BP keys.
     */
    protected void addParentParameters(MessagePartsImpl mp) {
       mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
       mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());    
    }

    @Override
    public AliveRequest getAliveRequest() {
        return getAliveRequestBase();
    }

    @Override
    public AgentState getAgentState() {
        return getAgentStateBase();
    }}
