/*
 * Business-process session container built on SessionContainer. It is created either from an
 * existing instance with a parent and session id, or from an existing instance and a
 * ContainerContext. It adds to trace and alarm messages the same BA, BP and parent name and
 * version parts as BPContainerImpl, plus the session id. SL container creation, alive requests and
 * agent state are forwarded to the inherited base object or base-class helpers.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

// Класс контейнера для сессии БП
class BPSessionContainerImpl extends SessionContainer {
    public BPSessionContainerImpl(GenericContainer aExistingInstance, GenericContainer parent, String sessionId, ContainerEnvironment fe) {
        super(aExistingInstance, parent, sessionId, fe);
    }

    public BPSessionContainerImpl(GenericContainer aExistingInstance, ContainerContext parent, ContainerEnvironment fe) {
        super(aExistingInstance, parent, fe);
    }

    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        // если известно имя БА, то передать его и его версию в msg_parts
        if (getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_BP_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BP_VERSION.value());
        // Unlike BPContainerImpl, the session id is always added, right after BP name and version
        // and before any parent parts.
        mp.addStringPartWOPassword(getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        // если известный контейнер-родитель добавляем его имя и версию.
        if (getParentId() != null && getParentId().length() > 0) {
            addParentParameters(mp);
        }
    }

    protected void addParentParameters(MessagePartsImpl mp) {
        // Chooses the key pair by parent type: containerBP parents get parent-BP keys, every other
        // type gets the generic parent keys.
        if (getParentType() == ContainerType.containerBP) {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_BP_NAME.value());
            mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_BP_VERSION.value());
        } else {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
            mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());
        }
    }

    @Override
    public SLContainer createSLContainer() throws AtlasException {
        // No SL container is built here; creation is delegated to the inherited base container.
        return base.createSLContainer();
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
