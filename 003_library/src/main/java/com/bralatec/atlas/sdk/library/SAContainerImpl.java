/*
 * Specialized adapter (SA) kind of base container. The constructors forward to BaseContainer, mark
 * the type as SA and then run Init with the parent or null. createSLContainer, close and the alive
 * and agent-state queries delegate to base helpers. addAtlasAPIParameter fills the trace and alarm
 * parameters under SA keys and leaves parent details to addParentParameters, which subclasses can
 * override.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

class SAContainerImpl extends BaseContainer {

    /**
     * Shorthand for the demarshaling constructor with demarshaling set to false.
     */
    protected SAContainerImpl(GenericContainer  parent,
                              String            name,
                              Version           version,
                              ContainerEnvironment fe)
                       throws AtlasException {
       this(parent, name, version, false, fe);
    }

    protected SAContainerImpl(GenericContainer  parent,
                              String            name,
                              Version           version,
                              boolean           demarshaling,
                              ContainerEnvironment fe) 
                       throws AtlasException {
        // The type is set after the base constructor and before Init(parent), so it is already in
        // place when initialization runs.
        super(parent, name, version, demarshaling, fe);
        setType(ContainerType.containerSA);
        Init(parent);
    }

    protected SAContainerImpl(String name, Version version,
                              ContainerEnvironment fe) 
                       throws AtlasException {
        this(name, version, false, fe);
    }

    /**
     * Without a parent, Init is given null.
     */
    protected SAContainerImpl(String            name,
                              Version           version,
                              boolean           demarshaling,
                              ContainerEnvironment fe) 
                       throws AtlasException {
        super(name, version, demarshaling, fe);
        setType(ContainerType.containerSA);
        Init(null);
    }

    @Override
    public SLContainer createSLContainer() throws AtlasException {
        // The single container is created from this container and the environment fe.
        return new SLContainerImpl(this, fe);
    }

    @Override
    public AgentState getAgentState() {
        return getAgentStateBase();
    }

    @Override
    public AliveRequest getAliveRequest() {
        return getAliveRequestBase();
    }    
 
    @Override
    public void close() {        
       // Closing goes entirely through closeBase, with true as its argument.
       closeBase(true);
    }

    /**
     * The BA name and version are added only when the BA name is non-empty, the SA name and
     * version in every case, and the parent details only when the parent id is non-empty. For
     * example, an empty BA name and a null parent id leave exactly the two SA parts.
     */
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {        
        if(getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_SA_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_SA_VERSION.value());
        if(getParentId() != null && getParentId().length() > 0) {
            addParentParameters(mp);
        }
    }

    /**
     * Protected so that a subclass can change how parent details are reported. Name and version go
     * under the generic parent keys whatever the parent's type.
     */
    protected void addParentParameters(MessagePartsImpl mp) {
       mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
       mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());    
    }
}
