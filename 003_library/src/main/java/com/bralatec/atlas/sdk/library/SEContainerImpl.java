/*
 * Service enabler (SE) kind of base container. The constructors forward to BaseContainer, set the
 * SE type and then run Init with the parent or null. Lifecycle, alive and agent-state calls
 * delegate to base helpers. addAtlasAPIParameter adds the SE trace and alarm parameters, and
 * addParentParameters picks BP-specific or generic parent keys based on the parent's type.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

class SEContainerImpl extends BaseContainer {
    /**
     * Shorthand for the demarshaling constructor with demarshaling set to false.
     */
    protected SEContainerImpl(GenericContainer  parent, 
                              String            name, 
                              Version           version,
                              ContainerEnvironment fe) 
           throws AtlasException {
       this(parent, name, version, false, fe);
    }

    protected SEContainerImpl(GenericContainer  parent, 
                              String            name, 
                              Version           version, 
                              boolean           demarshaling,
                              ContainerEnvironment fe) 
           throws AtlasException {
        // The type is set between the base constructor and Init(parent), so initialization runs
        // with the SE type already assigned.
        super(parent, name, version, demarshaling, fe);
        setType(ContainerType.containerSE);
        Init(parent);
    }
    
    protected SEContainerImpl(String name, Version version,
                              ContainerEnvironment fe) 
           throws AtlasException {
        this(name, version, false, fe);
    }
    
    /**
     * Root variant: Init is passed null because there is no parent container.
     */
    protected SEContainerImpl(String            name, 
                              Version           version, 
                              boolean           demarshaling,
                              ContainerEnvironment fe) 
            throws AtlasException {
        super(name, version, demarshaling, fe);
        setType(ContainerType.containerSE);
        Init(null);
    }
    
    /**
     * The single container is built from this container and the shared environment fe.
     */
    public SLContainer createSLContainer() throws AtlasException {
        return new SLContainerImpl(this, fe);
    }

    public void close() {
       closeBase(true);
    }
    
    /**
     * The BA parts are added only for a non-empty BA name, the SE name and version in every case,
     * and the parent parts only when the parent id is non-empty.
     */
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if(getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_SE_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_SE_VERSION.value());
        if(getParentId() != null && getParentId().length() > 0) {
            addParentParameters(mp);
        }
    }

    /**
     * When the parent type is containerBP, the name and version go under the parent-BP keys. Any
     * other type, including null, uses the generic parent keys. For example, an SE under a BP
     * produces ATLAS_PARENT_BP_NAME and ATLAS_PARENT_BP_VERSION instead of ATLAS_PARENT_NAME and
     * ATLAS_PARENT_VERSION.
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
     * Alive requests and agent state are served by the base helpers unchanged.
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
