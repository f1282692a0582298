/*
 * Session-scoped application container. It writes the same trace and alarm parameters as an
 * application container plus the session id, and delegates the alive request and agent state the
 * same way. One constructor takes an explicit session id, the other a ContainerContext.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;

class ApplicationSessionContainerImpl extends SessionContainer {

    ApplicationSessionContainerImpl(GenericContainer base, GenericContainer parent, String sessionId, ContainerEnvironment fe) {
        super(base, parent, sessionId, fe);
    }

    ApplicationSessionContainerImpl(GenericContainer base, ContainerContext parent, ContainerEnvironment fe) {
        super(base, parent, fe);
    }

    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if (getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_APP_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_APP_VERSION.value());
        // Unlike the BA and parent pairs, the session id is always added, placed between the
        // application version and the parent pair.
        mp.addStringPartWOPassword(getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        if (getParentId() != null && getParentId().length() > 0) {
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
