/*
 * Session view of an SL container, built on a shared base container and marked as containerSL in
 * its context. Direct initialization is refused, because a session takes its name and version from
 * the base it wraps. New SL containers and further sessions can be created from it. Its trace and
 * alarm parameters mirror the SL base container's, but it includes the session id whenever it is
 * non-null, and it decides on parent entries from the base's id rather than from a parent id.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

class SLSessionContainerImpl
extends SessionContainer
implements SLContainer {
    SLSessionContainerImpl(GenericContainer base, GenericContainer parent, String sessionId, ContainerEnvironment fe) {
        super(base, parent, sessionId, fe);
        // The type set here is what getType, getContainerInfo and Marshaling report for this
        // session.
        this.containerContext.type = ContainerType.containerSL;
    }

    SLSessionContainerImpl(GenericContainer base, ContainerContext parent, ContainerEnvironment fe) {
        super(base, parent, fe);
        this.containerContext.type = ContainerType.containerSL;
    }

    /**
     * Always throws, whatever arguments are given.
     */
    @Override
    public void init(String name, Version version) throws AtlasException {
        throw new AtlasExceptionImpl("You can not initialize a session SLContainer");
    }

    @Override
    public SLContainer createSLContainer() throws AtlasException {
        // The new SL container gets this session as its parent, so it sits under the session
        // rather than under the base.
        return new SLContainerImpl(this, this.fe);
    }

    /**
     * The base must be an SLContainerImpl, or the cast throws ClassCastException. A null or blank
     * sessionId leads the SessionContainer constructor to generate a UUID.
     */
    public SLContainer createSessionContainer( String sessionId) throws AtlasException {
        return new SLSessionContainerImpl((SLContainerImpl)this.base, this, sessionId, this.fe);
    }

    /**
     * Unlike the SL base container, a blank but non-null session id is still written here. Parent
     * entries depend on the base's id being non-empty.
     */
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if (this.getBaName() != null && this.getBaName().length() > 0) {
            mp.addStringPartWOPassword(this.getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(this.getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        if (this.getSessionId() != null) {
            mp.addStringPartWOPassword(this.getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        }
        if (this.base.getId() != null && this.base.getId().length() > 0) {
            this.addParentParameters(mp);
        }
        mp.addStringPartWOPassword(this.getName(), AtlasAPITraceAlarmParameters.ATLAS_SL_NAME.value());
        mp.addStringPartWOPassword(this.getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_SL_VERSION.value());
    }

    /**
     * Same key choice as the SL base container: SL-specific parent keys when the parent type is
     * containerSL, generic parent keys otherwise.
     */
    protected void addParentParameters(MessagePartsImpl mp) {
        if (this.getParentType() == ContainerType.containerSL) {
            mp.addStringPartWOPassword(this.getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_SL_NAME.value());
            mp.addStringPartWOPassword(this.getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_SL_VERSION.value());
        } else {
            mp.addStringPartWOPassword(this.getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
            mp.addStringPartWOPassword(this.getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());
        }
    }

    /**
     * Resolved through SessionContainer, which forwards to the base container's alive request.
     */
    @Override
    public AliveRequest getAliveRequest() {
        return this.getAliveRequestBase();
    }

    @Override
    public AgentState getAgentState() {
        return this.getAgentStateBase();
    }
}
