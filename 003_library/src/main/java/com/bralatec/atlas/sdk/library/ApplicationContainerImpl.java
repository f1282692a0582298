/*
 * Container of application type, created either under a parent container or as a top-level root.
 * Both constructor chains set the type and call Init, with the parent or with null. The root chain
 * also records the application container name and the agent version in Utils once per process,
 * reading the version from the agent's MIB. addAtlasAPIParameter appends name and version pairs to
 * trace and alarm messages; the remaining overrides delegate to base methods.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

import ru.bralatec.mibsdk.MibException;

class ApplicationContainerImpl extends BaseContainer {

    protected ApplicationContainerImpl(GenericContainer parent, String name, Version version, ContainerEnvironment fe) throws AtlasException {
        this(parent, name, version, false, fe);
    }

    protected ApplicationContainerImpl(GenericContainer parent, String name, Version version, boolean demarshaled, ContainerEnvironment fe) throws AtlasException {
        super(parent, name, version, demarshaled, fe);
        // A child inherits the parent's top BP name before Init runs.
        setStringContextVar(BaseContainer.ContextVar.contextVar_topBPName, parent.getStringContextVar(BaseContainer.ContextVar.contextVar_topBPName));
        setType(ContainerType.containerApplication);
        Init(parent);
    }

    protected ApplicationContainerImpl(String name, Version version, ContainerEnvironment fe) throws AtlasException {
        this(name, version, false, fe);
    }

    protected ApplicationContainerImpl(String name, Version version, boolean demarshaled, ContainerEnvironment fe) throws AtlasException {
        super(name, version, demarshaled, fe);
        setType(ContainerType.containerApplication);
        Init(null);
        // Only the first root container sets these values; later ones keep them.
        if (Utils.getApplicationContainerName() == null) {
            Utils.setApplicationContainerName(getPathRoot());
        }
        if (Utils.getAgentVersion() == null) {
            try {
                // A MibException is ignored and the version stays null, so the next root container
                // tries again.
                Utils.setAgentVersion(getLocalClient().getStringValue("/Agent/About/Version", null, 0));
            } catch (MibException e) {
            }
        }
    }

    @Override
    public SLContainer createSLContainer() throws AtlasException {
        // The new library container has this container as its parent and shares its environment.
        return new SLContainerImpl(this, fe);
    }

    @Override
    public void close() {
        closeBase(true);
    }

    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        // The BA pair is added only for a non-empty BA name, and the parent pair only for a
        // non-empty parent id. With neither, only APP_NAME and APP_VERSION are written, two parts
        // in all.
        if (getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_APP_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_APP_VERSION.value());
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
