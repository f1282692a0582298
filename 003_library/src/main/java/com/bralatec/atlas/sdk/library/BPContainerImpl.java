/*
 * Business-process container built on BaseContainer. Each constructor either attaches it under a
 * parent container or makes it a root, then marks it as containerBP, records a top
 * business-process name in its context and finally calls Init. addAtlasAPIParameter fills a
 * MessagePartsImpl with name and version pairs for the BA, this BP and its parent, and hands the
 * parent part to addParentParameters. close, getAliveRequest and getAgentState forward to
 * base-class helpers.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

// Класс контейнера для бизнес-процесса
class BPContainerImpl extends BaseContainer {
    protected BPContainerImpl(GenericContainer parent, String aName, Version aVersion, ContainerEnvironment fe) throws AtlasException {
        this(parent, aName, aVersion, false, fe);
    }

    protected BPContainerImpl(GenericContainer parent, String aName, Version aVersion, boolean demarshaling, ContainerEnvironment fe) throws AtlasException {
        super(parent, aName, aVersion, demarshaling, fe);
        // The top BP name is set to this container's own name only when the parent reports none
        // (null or empty); otherwise nothing is written here.
        if (parent.getStringContextVar(ContextVar.contextVar_topBPName) == null || parent.getStringContextVar(ContextVar.contextVar_topBPName).isEmpty()) {
            super.setStringContextVar(ContextVar.contextVar_topBPName, aName);
        }
        setType(ContainerType.containerBP);
        // Init runs last, after the type and the top BP name are set, and receives the parent; the
        // root constructors pass null instead.
        Init(parent);
    }

    protected BPContainerImpl(String aName, Version aVersion, ContainerEnvironment fe) throws AtlasException {
        this(aName, aVersion, false, fe);
    }

    protected BPContainerImpl(String aName, Version aVersion, boolean demarshaling, ContainerEnvironment fe) throws AtlasException {
        super(aName, aVersion, demarshaling, fe);
        setType(ContainerType.containerBP);
        // With no parent, this BP is recorded as its own top BP unconditionally.
        setStringContextVar(ContextVar.contextVar_topBPName, aName);
        Init(null);
    }

    @Override
    public void close() {
        closeBase(true);
    }

    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        // если известно имя БА, то передать его и его версию в msg_parts
        if (getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_BP_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BP_VERSION.value());
        // если известный контейнер-родитель добавляем его имя и версию.
        if (getParentId() != null && getParentId().length() > 0) {
            addParentParameters(mp);
        }
    }

    protected void addParentParameters(MessagePartsImpl mp) {
        // A parent of type containerBP is written under the parent-BP keys; any other parent type
        // uses the generic parent keys, so readers can tell a nested process apart.
        if (getParentType() == ContainerType.containerBP) {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_BP_NAME.value());
            mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_BP_VERSION.value());
        } else {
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
