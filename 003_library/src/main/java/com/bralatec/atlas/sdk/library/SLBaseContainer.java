/*
 * Base container for an SL component that another container loads as a library. Its path root is
 * derived from the parent's path root plus a library group marker. It uses the Atlas class manager
 * implementation and closes through the base close routine. When it builds trace and alarm
 * parameters, it tags its own identity as SL name and version, and tags the parent according to
 * the parent's container type.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

class SLBaseContainer
extends BaseContainer {
    /**
     * Captured from the parent at construction because setPathRoot needs it later to prefix this
     * container's own root.
     */
    private final String parent_path_root;
    protected static final String LIBS_GROUP = "@libs";

    /**
     * Delegates with demarshaling set to false, the case of a freshly created rather than restored
     * container.
     */
    SLBaseContainer(GenericContainer parent, String name, Version version, ContainerEnvironment fe) {
        this(parent, name, version, false, fe);
    }

    SLBaseContainer(GenericContainer parent, String name, Version version, boolean demarshaling, ContainerEnvironment fe) {
        super(parent, name, version, demarshaling, fe);
        this.parent_path_root = parent.getPathRoot();
    }

    @Override
    protected void createClassManager() {
        this.class_manager = new AtlasClassManagerImpl(this);
    }

    @Override
    public void close() {
        this.closeBase(false);
    }

    /**
     * Adds the BA name and version only when the BA name is non-empty. Adds the session id only
     * when it is non-blank after trimming. Adds the parent entries only when a parent id exists.
     * The SL name and version are always added last.
     */
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if (this.getBaName() != null && this.getBaName().length() > 0) {
            mp.addStringPartWOPassword(this.getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(this.getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        String sessionId = this.getSessionId();
        if (sessionId != null && ! "".equals(sessionId.trim())) {
            mp.addStringPartWOPassword(this.getSessionId(), AtlasAPITraceAlarmParameters.ATLAS_SESSION_ID.value());
        }
        if (this.getParentId() != null && this.getParentId().length() > 0) {
            this.addParentParameters(mp);
        }
        mp.addStringPartWOPassword(this.getName(), AtlasAPITraceAlarmParameters.ATLAS_SL_NAME.value());
        mp.addStringPartWOPassword(this.getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_SL_VERSION.value());
    }

    /**
     * A parent of type containerSL gets the SL-specific parent keys, and any other parent type
     * gets the generic parent keys, so a receiver can tell a library-of-a-library from a library
     * of another kind of component.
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

    @Override
    protected void setPathRoot() throws AtlasException {
        // The base computation must run first so that getPathRoot returns this container's own
        // root. The result is then replaced by the parent root, the "@libs" marker and that root
        // joined with no separator. For example, parent "root" and own "/lib1" give
        // "root@libs/lib1".
        super.setPathRoot();
        super.setPathRoot(this.parent_path_root + LIBS_GROUP + super.getPathRoot());
    }

    @Override
    public AliveRequest getAliveRequest() {
        // Answers from the base-level alive request directly.
        return this.getAliveRequestBase();
    }

    @Override
    public AgentState getAgentState() {
        return this.getAgentStateBase();
    }
}
