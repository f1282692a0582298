/*
 * Implements an SL container as a front object that hands nearly every operation to a
 * BaseContainer delegate, which init creates through the overridable getBaseContainer factory.
 * init sets up the delegate in this order: type, top business-process name copied from the parent,
 * path root, name and resolved version. It then calls Init(parent) and swaps the delegate for this
 * object in the parent's context. Until init succeeds, and again after close, most delegated
 * methods log a SEVERE record and return null, false, 0 or nothing. A few of them (child creation,
 * demarshalling, onException, checkImperativeParameters) throw instead. Child SL and session
 * containers share the same environment and can only be created once the delegate exists.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.AtlasInternalException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerInfo;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.InternalExceptionHandler;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.trace.Trace;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.local.AdvancedTrace;
import ru.bralatec.mibsdk.local.AdvancedTrace2;
import ru.bralatec.mibsdk.local.AliveRequest;
import ru.bralatec.mibsdk.local.ConnectionPointContainer;
import ru.bralatec.mibsdk.local.InstanceManager;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;
import ru.bralatec.mibsdk.local.SmartNotification;

/**
 * Holds no container data of its own beyond the parent link; every stateful query goes to base, so
 * the delegate is the single owner of name, version, caches, traces and MIB objects.
 */
class SLContainerImpl extends GenericContainer implements SLContainer {

    /**
     * Container this one is nested in; init reads its top business-process name and path root from
     * it, and init adds or removes children in its context.
     */
    private final GenericContainer parent;
    /**
     * Delegate that carries the real container behaviour; null after construction, after a failed
     * init and after close, which is the state checkBase guards against.
     */
    private BaseContainer base;

    /**
     * Creating the object does not create the delegate; callers must follow with init before most
     * other methods do useful work.
     */
    protected SLContainerImpl(GenericContainer parent, ContainerEnvironment fe) {
        super(fe);
        this.parent = parent;
        this.fe = fe;
        base = null;
    }

    /**
     * Shared guard for every delegating method; the message names the parent so a log entry shows
     * which container held the uninitialized SL child.
     */
    private void checkBase() throws AtlasExceptionImpl {
        if (base == null) {
            throw new AtlasExceptionImpl("SLContainer sub-container in container " 
                    + parent.getName() + ": initialization error; SLContainer not initialized!");
        }
    }


    /**
     * The new child takes this container as its parent and shares the same environment; it is
     * itself uninitialized and needs its own init call.
     */
    @Override
    public SLContainer createSLContainer() throws AtlasException {
        checkBase();
        return new SLContainerImpl(this, fe);
    }

    /**
     * Passes this object both as parent and as invoker, so the session container hangs directly
     * off this SL container.
     */
    public SLContainer createSessionContainer(String sessionId) throws AtlasException {
        checkBase();
        return new SLSessionContainerImpl(this, this, sessionId, fe);
    }

    /**
     * Returns null instead of throwing when uninitialized, so callers must handle a null
     * marshalled form.
     */
    @Override
    public String Marshaling() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.Marshaling();
    }

    // from Container:
    @Override
    public Container createContainer(String sessionId) throws AtlasException {
        // Goes through createSessionContainer, so the same initialization check and parent/invoker
        // wiring apply to the string-based overload.
        return createSessionContainer(sessionId);
    }

    @Override
    public Container createContainer(Container invoker) throws AtlasException {
        // The invoker is cast to GenericContainer, so a Container implementation outside that
        // hierarchy fails here with ClassCastException; the session id is taken from the invoker
        // rather than from this container.
        checkBase();
        return new SLSessionContainerImpl(this, (GenericContainer) invoker, invoker.getSessionId(), fe);
    }

    @Override
    public Container demarshAndCreateContainer(String invoker) throws AtlasException {
        checkBase();
        // Demarshalling is left entirely to the delegate; this object only checks that one exists.
        return base.demarshAndCreateContainer(invoker);
    }

    @Override
    public void init(String name, Version version) throws AtlasException {
        try {
            // Built through the protected factory so subclasses can supply a different
            // BaseContainer type while reusing this setup sequence.
            base = getBaseContainer(parent, name, version);
            base.setType(ContainerType.containerSL);
            // настройка свойств контейнера
            base.setStringContextVar(BaseContainer.ContextVar.contextVar_topBPName, parent.getStringContextVar(BaseContainer.ContextVar.contextVar_topBPName));
            // Uses exact class equality, so only a plain ServiceContainer gets the root path; any
            // other class, including subclasses of ServiceContainer, gets a library path under the
            // parent, e.g. parent root "/app/" gives "/app/@libs/".
            if (ServiceContainer.class.equals(this.getClass())) {
                base.setParentPathRoot("/");
            } else {
                base.setParentPathRoot(parent.getPathRoot() + "@libs/");
            }
            base.setName(name);
            // The stored version may differ from the requested one; see getVersion for when the
            // environment's library version replaces it.
            base.setVersion(getVersion(name, version));

            // Runs after name, version, type and paths are set, so the delegate's initialization
            // sees a fully configured container.
            base.Init(parent);
            // Registers this object and then drops the delegate from the parent's context, so the
            // parent's children refer to this front object and calls reach the delegate only
            // through it.
            parent.getContainerContext().addChild(this);
            parent.getContainerContext().removeChild(base);
        } catch (AtlasException ex) {
            // Captured before base is cleared so the cleanup below can still remove that instance
            // from the parent's context.
            BaseContainer failedBase = base;
            // base is still null if the factory call itself failed; in that case there is nothing
            // to release.
            if (base != null) {
                base.releaseContainerEnvironment();
                base = null;
            }
            // Removes both this object and the delegate whatever step failed, which undoes a
            // partial registration made at the two lines after Init.
            if (parent != null) {
                parent.getContainerContext().removeChild(this);
                // base is already null here, so the released instance is removed through
                // failedBase.
                parent.getContainerContext().removeChild(failedBase);
            }
            // The original exception is rethrown after cleanup, so callers see the real cause and
            // this object is back in its uninitialized state.
            throw ex;
        }
    }

    /**
     * Default delegate is an SLBaseContainer built with the same parent, name, version and
     * environment that init received.
     */
    protected BaseContainer getBaseContainer(GenericContainer parent, String name, Version version) {
        return new SLBaseContainer(parent, name, version, fe);
    }

    @Override
    protected Trace getAtlasTrace() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAtlasTrace();
    }

    @Override
    protected Alarm getAtlasAlarm() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAtlasAlarm();
    }

    @Override
    protected String getName() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getName();
    }

    @Override
    protected void setName(String name) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setName(name);
    }

    @Override
    protected Version getVersion() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getVersion();
    }

    @Override
    protected void setVersion(Version version) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setVersion(version);
    }

    @Override
    protected String getBaName() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getBaName();
    }

    @Override
    protected Version getBAVersion() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getBAVersion();
    }

    @Override
    protected String getId() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getId();
    }

    @Override
    protected String getParentName() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getParentName();
    }

    @Override
    protected Version getParentVersion() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getParentVersion();
    }

    @Override
    protected ContainerType getParentType() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getParentType();
    }

    @Override
    protected String getPathRoot() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getPathRoot();
    }

    @Override
    protected ru.bralatec.mibsdk.local.Trace getMibTrace() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getMibTrace();
    }

    @Override
    protected MibContainer2 getMibContainer() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getMibContainer();
    }

    @Override
    protected LocalClient getLocalClient() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getLocalClient();
    }

    @Override
    protected void setLocalClient(LocalClient lc) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setLocalClient(lc);
    }

    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.addAtlasAPIParameter(mp);
    }

    @Override
    protected AdvancedTrace getAdvancedTrace() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAdvancedTrace();
    }

    @Override
    protected void setAdvancedTrace(AdvancedTrace adv_trace) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setAdvancedTrace(adv_trace);
    }

    @Override
    protected AdvancedTrace2 getAdvancedTrace2() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAdvancedTrace2();
    }

    @Override
    protected void setAdvancedTrace2(AdvancedTrace2 adv_trace) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setAdvancedTrace2(adv_trace);
    }

    @Override
    protected InstanceManager getInstanceManager() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getInstanceManager();
    }

    @Override
    protected void setInstanceManager(InstanceManager inst_manager) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setInstanceManager(inst_manager);
    }

    @Override
    protected SmartNotification getSmartNotification() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getSmartNotification();
    }

    @Override
    protected void setSmartNotification(SmartNotification sm) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setSmartNotification(sm);
    }

    @Override
    protected ConnectionPointContainer getConnectionPointContainer() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getConnectionPointContainer();
    }

    @Override
    protected void setCPC(ConnectionPointContainer cpc) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setCPC(cpc);
    }

    @Override
    protected void setAliveRequest(AliveRequest alive_request) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setAliveRequest(alive_request);
    }

    @Override
    protected void setTrace(ru.bralatec.mibsdk.local.Trace trace) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setTrace(trace);
    }

    @Override
    public ContainerType getType() {
        return ContainerType.containerSL;
    }

    @Override
    protected ValueCache getValueCache() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getValueCache();
    }

    @Override
    protected LogLevelInterface getLogLevel() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getLogLevel();
    }

    @Override
    protected LogLevelInterface getAtlasLogLevel() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAtlasLogLevel();
    }

    @Override
    protected void setLogLevel(LogLevelInterface log_level, boolean isAtlasLogLevel) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setLogLevel(log_level, isAtlasLogLevel);
    }

    @Override
    protected void setValueCache(ValueCache value_cache) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setValueCache(value_cache);
    }

    @Override
    protected void setConnectionEntityCache(ConnectionEntityCache con_entity_cache) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setConnectionEntityCache(con_entity_cache);
    }

    @Override
    protected Agent_ATLAS_a getCoreAlarms() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getCoreAlarms();
    }

    @Override
    protected Agent_ATLAS_t getCoreTraces() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getCoreTraces();
    }

    @Override
    protected AliveRequest getMibAliveRequest() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getMibAliveRequest();
    }

    @Override
    protected void onException(AtlasExceptionImpl ex) throws AtlasExceptionImpl {
        checkBase();
        base.onException(ex);
    }

    @Override
    protected void onInternalException(AtlasInternalException ex) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl e) {
            // The original internal exception is logged first so it is not lost when there is no
            // delegate to forward it to.
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, e);
            return;
        }
        base.onInternalException(ex);
    }

    @Override
    protected ContainerEntityCache getContainerEntityCache() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getContainerEntityCache();
    }

    @Override
    protected boolean isImperativeVar(String path) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return base.isImperativeVar(path);
    }

    @Override
    protected short getLogLevel(boolean isAtlas) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
        return base.getLogLevel(isAtlas);
    }

    @Override
    protected MibConnection getMibConnection() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getMibConnection();
    }

    @Override
    protected ConnectionEntityCache getConnectionEntityCache() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getConnectionEntityCache();
    }

    @Override
    protected StatisticsManager getStatisticsManager() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getStatisticsManager();
    }

    @Override
    protected String getStringContextVar(BaseContainer.ContextVar var) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getStringContextVar(var);
    }

    @Override
    protected SLContainer getAtlasContainer() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAtlasContainer();
    }

    @Override
    protected Map<String, String> getImperativeVarPath() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getImperativeVarPath();
    }

    @Override
    protected ContainerContext getContainerContext() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getContainerContext();
    }

    @Override
    public Group getMIB() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getMIB();
    }

    @Override
    public ContainerInfo getContainerInfo() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getContainerInfo();
    }

    @Override
    public Trace getTrace() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getTrace();
    }

    @Override
    public Alarm getAlarm() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAlarm();
    }

    @Override
    public void setInternalExceptionHandler(InternalExceptionHandler handler) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.setInternalExceptionHandler(handler);
    }

    @Override
    public void close() {
        if (this.fe == null) {
            return;
        }
        if (this.base == null) {
            return;
        }
        try {
            checkBase();
            base.close();
            // Clearing base after close makes later delegated calls log and return defaults
            // instead of reaching a closed delegate.
            base = null;
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Runs after the delegate is closed so the delegate can still use the environment while
        // shutting down.
        releaseContainerEnvironment();
    }

    @Override
    public void addStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.addStatisticsPreProcessListener(listener);
    }

    @Override
    public void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        base.removeStatisticsPreProcessListener(listener);
    }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public ClassManagerImpl getClassManagerImpl() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getClassManagerImpl();
    }

    @Override
    protected Group _getMIB() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base._getMIB();
    }

    @Override
    protected void checkImperativeParameters() throws AtlasException {
        try {
            checkBase();
            base.checkImperativeParameters();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    protected com.bralatec.atlas.sdk.iface.AgentState getAgentStateBase() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAgentState();
    }

    @Override
    protected com.bralatec.atlas.sdk.iface.AliveRequest getAliveRequestBase() {
        try {
            checkBase();
        } catch (AtlasExceptionImpl ex) {
            Logger.getLogger(SLContainerImpl.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return base.getAliveRequest();
    }

    @Override
    public com.bralatec.atlas.sdk.iface.AliveRequest getAliveRequest() {
        return getAliveRequestBase();
    }

    @Override
    public AgentState getAgentState() {
        return getAgentStateBase();
    }

    /**
     * Uses instanceof, so any ServiceContainer subclass keeps the requested version unchanged,
     * unlike the exact-class test used for the path root in init.
     */
    private Version getVersion(String name, Version version) throws AtlasException {
        if (this instanceof ServiceContainer) {
            return version;
        }
        if ((version.getRevision() == 0) && (version.getBuild() == 0)) {
            Version libraryVersion = fe.getLibraryVersion(name);
            // With no library version known to the environment for this name, the requested
            // version is used as given.
            if (libraryVersion == null) {
                return version;
            } else {
                // The library version is taken only when major and minor both match, so the
                // upgrade never crosses a major or minor boundary.
                if ((version.getMajor() == libraryVersion.getMajor())
                        && (version.getMinor() == libraryVersion.getMinor())) {
                    return libraryVersion;
                } else {
                    return version;
                }
            }
        } else {
            return version;
        }

    }

}
