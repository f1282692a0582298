/*
 * Specializes the shared base container for portlets. Each constructor forwards to BaseContainer,
 * tags the instance as a portlet and then runs Init, passing the parent or null. The remaining
 * methods delegate to base helpers, except addAtlasAPIParameter, which fills the trace and alarm
 * parameters under portlet-specific keys.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

class PortletContainerImpl extends BaseContainer {
    
    /**
     * Shorthand for the demarshaling constructor with demarshaling set to false.
     */
    protected PortletContainerImpl(GenericContainer  parent, 
                                   String            name, 
                                   Version           version,
                                   ContainerEnvironment fe) 
           throws AtlasException {
       this(parent, name, version, false, fe);
    }
    
    protected PortletContainerImpl(GenericContainer  parent, 
                                   String            name, 
                                   Version           version, 
                                   boolean           demarshaling,
                                   ContainerEnvironment fe) 
           throws AtlasException {
        // The type is assigned after the base constructor has run and before Init(parent), so it
        // is already set when initialization starts.
        super(parent, name, version, demarshaling, fe);
        setType(ContainerType.containerPortlet);
        Init(parent);
    }

    protected PortletContainerImpl(String name, Version version,
                                   ContainerEnvironment fe) 
           throws AtlasException {
        this(name, version, false, fe);
    }
    
    /**
     * Parentless variant: Init receives null instead of a parent container.
     */
    protected PortletContainerImpl(String            name, 
                                   Version           version, 
                                   boolean           demarshaling,
                                   ContainerEnvironment fe) 
            throws AtlasException {
        super(name, version, demarshaling, fe);
        setType(ContainerType.containerPortlet);
        Init(null);
    }
    
    /**
     * The new single container is built from this container and the shared environment fe.
     */
    public SLContainer createSLContainer() throws AtlasException {
        return new SLContainerImpl(this, fe);
    }
    
    public void close() {
       closeBase(true);
    }
    
    /**
     * Parts are added in this order: BA name and version only when the BA name is non-empty, then
     * the portlet name and version in every case, then the parent name when it is non-empty. The
     * parent version is added only if it is also non-null. For example, an empty BA name and a
     * null parent name yield exactly the two portlet parts.
     */
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        if(getBaName() != null && getBaName().length() > 0) {
            mp.addStringPartWOPassword(getBaName(), AtlasAPITraceAlarmParameters.ATLAS_BA_NAME.value());
            mp.addStringPartWOPassword(getBAVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_BA_VERSION.value());
        }
        mp.addStringPartWOPassword(getName(), AtlasAPITraceAlarmParameters.ATLAS_PORTLET_NAME.value());
        mp.addStringPartWOPassword(getVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PORTLET_VERSION.value());
        if(getParentName() != null &&  getParentName().length() > 0) {
            mp.addStringPartWOPassword(getParentName(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_NAME.value());
            if(getParentVersion() != null) 
               mp.addStringPartWOPassword(getParentVersion().toString(), AtlasAPITraceAlarmParameters.ATLAS_PARENT_VERSION.value());                             
        }
    }
    
    /**
     * Alive requests and agent state come straight from the base helpers, with nothing
     * portlet-specific added.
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
