/*
 * Session-scoped portlet container. Construction passes unchanged to SessionContainer, and the
 * class adds only the portlet trace and alarm parameters plus delegation of alive and agent-state
 * queries to base helpers.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;

class PortletSessionContainerImpl extends SessionContainer {
    /**
     * Built from a base container, a parent container and an explicit session id.
     */
    public PortletSessionContainerImpl(GenericContainer base,
                                       GenericContainer parent,
                                       String           sessionId,
                                       ContainerEnvironment fe) {
        super(base, parent, sessionId, fe);        
    }
    /**
     * Variant that takes the parent as a ContainerContext and no separate session id.
     */
    public PortletSessionContainerImpl(GenericContainer base,
                                       ContainerContext parent,
                                       ContainerEnvironment fe) {
        super(base, parent, fe);        
    }
    
    /**
     * Unlike the non-session portlet container, this one decides on the parent block by the parent
     * id rather than the parent name. It also adds the parent version without a null check. The
     * session id goes between the BA parts and the portlet name.
     */
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if(getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_PORTLET_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PORTLET_VERSION.value());
        if(getParentId() != null && getParentId().length() > 0) {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
            mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());             
        }
    }
    
    @Override
    public AliveRequest getAliveRequest() {
        return getAliveRequestBase();
    }
    
    @Override
    public AgentState getAgentState() {
        return getAgentStateBase();
    }
}
