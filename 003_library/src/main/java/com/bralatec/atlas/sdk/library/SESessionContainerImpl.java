/*
 * Session-scoped SE container. Construction is handed to SessionContainer, alive and agent-state
 * queries go to base helpers, and addAtlasAPIParameter adds the SE trace and alarm parameters,
 * including the session id. Parent details use BP-specific keys when the parent is a business
 * process and generic keys otherwise.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

class SESessionContainerImpl extends SessionContainer {
    /**
     * Built from a base container, a parent container and an explicit session id.
     */
    public SESessionContainerImpl(GenericContainer       base,
                                  GenericContainer       parent,
                                  String                 sessionId,
                                  ContainerEnvironment   fe) {
        super(base, parent, sessionId, fe);
    }
    /**
     * Variant taking the parent as a ContainerContext, with no separate session id argument.
     */
    public SESessionContainerImpl(GenericContainer       base,
                                  ContainerContext       parent,
                                  ContainerEnvironment   fe) {
        super(base, parent, fe);
    }

    /**
     * The session id comes after the SE name and version, whereas the SA and portlet session
     * containers add it before the name. Parent parts are added only for a non-empty parent id.
     */
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if(getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_SE_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_SE_VERSION.value());
        mp.addStringPartWOPassword(getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        if(getParentId() != null && getParentId().length() > 0) {
            addParentParameters(mp);             
        }
    }

    /**
     * A parent of type containerBP is reported under the parent-BP keys. Every other type,
     * including null, uses the generic parent keys.
     */
    protected void addParentParameters(MessagePartsImpl mp) {        
        if(getParentType() == ContainerType.containerBP) {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_BP_NAME.value());
            mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_BP_VERSION.value());
        } else {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
            mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());
        }
    }
    /**
     * Both queries delegate to the base helpers without any session-specific change.
     */
    @Override
    public AliveRequest getAliveRequest() {
        return getAliveRequestBase();
    }

    @Override
    public AgentState getAgentState() {
        return getAgentStateBase();
    }
}
