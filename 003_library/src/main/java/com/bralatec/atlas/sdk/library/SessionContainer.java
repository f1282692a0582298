/*
 * Abstract container for one session layered over a shared base container. Identity data such as
 * name, version, session id, BA and parent live in its own ContainerContext, while MIB access,
 * caches, log levels, clients and exception handling are forwarded to the base, so state set
 * through a session is shared with the base. Construction registers the session as a child of the
 * base's context and announces it to the core trace agent, undoing the registration if that fails.
 * close tears this down in reverse, and afterwards base is null, so forwarding methods throw
 * NullPointerException. Trace and alarm objects are base objects wrapped with this session.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.AtlasInternalException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerInfo;
import com.bralatec.atlas.sdk.iface.containers.ContainerLogLevel;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.InternalExceptionHandler;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.trace.LogLevel;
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

abstract class SessionContainer
extends GenericContainer
implements ContainerLogLevel {
    /**
     * Built from the base and the parent in each constructor. The getters below read identity from
     * here rather than from the base.
     */
    protected ContainerContext containerContext;
    /**
     * Shared container that most calls forward to. It becomes null after close or
     * resetBaseContainer.
     */
    protected GenericContainer base;
    /**
     * Created lazily and cached by getCoreTraces(GenericContainer), then cleared in close.
     */
    private Agent_ATLAS_t coreTraces;
    /**
     * Created eagerly only by the first constructor, otherwise on the first getCoreAlarms call.
     * Cleared in close.
     */
    private Agent_ATLAS_a coreAlarms;
    private TraceSessionImpl trace;
    /**
     * -1 means no forced level. setLogLevel replaces it with the numeric form of a LogLevel.
     */
    private int forceLogLevel;

    /**
     * A null or blank sessionId gets a freshly generated UUID. A non-blank one is kept untrimmed,
     * so " abc " stays " abc ".
     */
    SessionContainer(GenericContainer base, GenericContainer parent, String sessionId, ContainerEnvironment fe) {
        super(fe);
        this.forceLogLevel = -1;
        this.base = base;
        this.containerContext = new ContainerContext(base, parent);
        if (sessionId != null && ! "".equalsIgnoreCase(sessionId.trim())) {
            this.containerContext.session_id = sessionId;
        } else {
            this.containerContext.session_id = UUIDGenerator.generateUUID().toString();
        }
        // Registration happens before the trace agent is set up, which is why the catch below must
        // remove this child again.
        base.getContainerContext().addChild(this);
        try {
            // Creates and caches the session trace agent, then reports the new session's name,
            // version and session id to it.
            this.coreTraces = this.getCoreTraces(base);
            if (this.coreTraces != null) {
                this.coreTraces.InitSessionContainer(this.containerContext.name, this.containerContext.version.toString(), this.containerContext.session_id);
            } else {
                Logger.getLogger(BaseContainer.class.getName()).log(Level.FINE, String.format("Init container. Component %s-%s. Session: %s", this.containerContext.name, this.containerContext.version.toString(), this.containerContext.session_id));
            }
            this.coreAlarms = this.getCoreAlarms();
        }
        catch (RuntimeException e) {
            base.getContainerContext().removeChild(this);
            throw e;
        }
    }

    /**
     * Restores a session from a parent context. The parent's session id is reused unless it is
     * null or blank, in which case a UUID is generated. Core alarms are not created here and stay
     * lazy.
     */
    SessionContainer(GenericContainer base, ContainerContext parent, ContainerEnvironment fe) {
        super(fe);
        this.forceLogLevel = -1;
        this.base = base;
        this.containerContext = new ContainerContext(base, parent);
        if (parent.session_id != null && ! "".equalsIgnoreCase(parent.session_id.trim())) {
            this.containerContext.session_id = parent.session_id;
        } else {
            this.containerContext.session_id = UUIDGenerator.generateUUID().toString();
        }
        base.getContainerContext().addChild(this);
        try {
            // getCoreTraces(GenericContainer) stores its result in coreTraces as well, so this
            // local refers to the cached agent.
            Agent_ATLAS_t cTraces = this.getCoreTraces(base);
            if (cTraces != null) {
                cTraces.InitSessionContainer(this.containerContext.name, this.containerContext.version.toString(), this.containerContext.session_id);
            } else {
                Logger.getLogger(BaseContainer.class.getName()).log(Level.FINE, String.format("Init container. Component %s-%s. Session: %s", this.containerContext.name, this.containerContext.version.toString(), this.containerContext.session_id));
            }
        }
        catch (RuntimeException e) {
            base.getContainerContext().removeChild(this);
            throw e;
        }
    }

    @Override
    public void close() {
        ContainerEnvironment ce = this.fe;
        GenericContainer bs = this.base;
        // After the first successful close, base is null, so a repeated call does nothing.
        if (ce != null && bs != null) {
            // Session children are closed first, as a main container closes its children.
            for (GenericContainer c : this.containerContext.getSessionChilds()) {
                ((SessionContainer) c).close();
            }
            try {
                // If reporting the close throws, the unlinking and detaching steps are skipped,
                // but the finally block still releases the environment.
                this.getCoreTraces(bs).CloseSessionContainer(this.containerContext.name, this.containerContext.version.toString(), this.containerContext.session_id);
                this.containerContext.clearContainerLinks(this);
                this.base.getContainerContext().removeChild(this);
                this.base = null;
                this.coreAlarms = null;
                this.coreTraces = null;
            }
            finally {
                this.releaseContainerEnvironment();
            }
        }
    }

    /**
     * Null once the session has been closed or reset.
     */
    GenericContainer getBaseContainer() {
        return this.base;
    }

    /**
     * Detaches without unregistering from the base's context. Afterwards close does nothing and
     * forwarding methods throw NullPointerException.
     */
    void resetBaseContainer() {
        this.base = null;
    }

    @Override
    protected Trace getAtlasTrace() {
        return this.getTraceImpl();
    }

    /**
     * Builds a new alarm wrapper on every call, unlike getCoreAlarms, which caches one.
     */
    @Override
    protected Alarm getAtlasAlarm() {
        return new AlarmSessionImpl(this.base.getAtlasAlarm(), this);
    }

    /**
     * Name, version, BA, id, session id and parent getters read this session's own context, not
     * the base.
     */
    @Override
    protected String getName() {
        return this.containerContext.name;
    }

    @Override
    protected void setName(String name) {
        this.containerContext.name = name;
    }

    @Override
    protected Version getVersion() {
        return this.containerContext.version;
    }

    @Override
    protected void setVersion(Version version) {
        this.containerContext.version = version;
    }

    @Override
    protected String getBaName() {
        return this.containerContext.ba_name;
    }

    @Override
    protected Version getBAVersion() {
        return this.containerContext.ba_version;
    }

    @Override
    protected String getId() {
        return this.containerContext.id;
    }

    @Override
    public String getSessionId() {
        return this.containerContext.session_id;
    }

    @Override
    protected String getParentName() {
        return this.containerContext.parent_name;
    }

    @Override
    protected Version getParentVersion() {
        return this.containerContext.parent_version;
    }

    @Override
    protected ContainerType getParentType() {
        return this.containerContext.parent_type;
    }

    /**
     * Sessions have no root of their own. Marshaling also uses the base's root.
     */
    @Override
    protected String getPathRoot() {
        return this.base.getPathRoot();
    }

    /**
     * From here on, most getters and setters forward to the base, so setting a client, trace,
     * cache or log level through a session changes it for the base and every session over it.
     */
    @Override
    protected ru.bralatec.mibsdk.local.Trace getMibTrace() {
        return this.base.getMibTrace();
    }

    @Override
    protected MibContainer2 getMibContainer() {
        return this.base.getMibContainer();
    }

    @Override
    protected LocalClient getLocalClient() {
        return this.base.getLocalClient();
    }

    @Override
    protected void setLocalClient(LocalClient lc) {
        this.base.setLocalClient(lc);
    }

    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        this.base.addAtlasAPIParameter(mp);
    }

    @Override
    protected AdvancedTrace getAdvancedTrace() {
        return this.base.getAdvancedTrace();
    }

    @Override
    protected void setAdvancedTrace(AdvancedTrace adv_trace) {
        this.base.setAdvancedTrace(adv_trace);
    }

    @Override
    protected AdvancedTrace2 getAdvancedTrace2() {
        return this.base.getAdvancedTrace2();
    }

    @Override
    protected void setAdvancedTrace2(AdvancedTrace2 adv_trace) {
        this.base.setAdvancedTrace2(adv_trace);
    }

    @Override
    protected InstanceManager getInstanceManager() {
        return this.base.getInstanceManager();
    }

    @Override
    protected void setInstanceManager(InstanceManager inst_manager) {
        this.base.setInstanceManager(inst_manager);
    }

    @Override
    protected SmartNotification getSmartNotification() {
        return this.base.getSmartNotification();
    }

    @Override
    protected void setSmartNotification(SmartNotification sm) {
        this.base.setSmartNotification(sm);
    }

    @Override
    protected ConnectionPointContainer getConnectionPointContainer() {
        return this.base.getConnectionPointContainer();
    }

    @Override
    protected void setCPC(ConnectionPointContainer cpc) {
        this.base.setCPC(cpc);
    }

    @Override
    protected void setAliveRequest(AliveRequest alive_request) {
        this.base.setAliveRequest(alive_request);
    }

    @Override
    protected void setTrace(ru.bralatec.mibsdk.local.Trace trace) {
        this.base.setTrace(trace);
    }

    @Override
    public ContainerType getType() {
        return this.containerContext.type;
    }

    @Override
    protected ValueCache getValueCache() {
        return this.base.getValueCache();
    }

    @Override
    protected LogLevelInterface getLogLevel() {
        return this.base.getLogLevel();
    }

    @Override
    protected LogLevelInterface getAtlasLogLevel() {
        return this.base.getAtlasLogLevel();
    }

    @Override
    protected void setLogLevel(LogLevelInterface log_level, boolean isAtlasLogLevel) {
        this.base.setLogLevel(log_level, isAtlasLogLevel);
    }

    @Override
    protected void setValueCache(ValueCache value_cache) {
        this.base.setValueCache(value_cache);
    }

    @Override
    protected void setConnectionEntityCache(ConnectionEntityCache con_entity_cache) {
        this.base.setConnectionEntityCache(con_entity_cache);
    }

    /**
     * Lazily wraps the base's Atlas alarm in a session alarm and caches the agent, so later calls
     * return the same instance until close.
     */
    @Override
    protected Agent_ATLAS_a getCoreAlarms() {
        if (this.coreAlarms != null) {
            return this.coreAlarms;
        }
        Alarm alarm = new AlarmSessionImpl(this.base.getAtlasAlarm(), this);
        this.coreAlarms = new Agent_ATLAS_a(alarm);
        return this.coreAlarms;
    }

    /**
     * Returns the cached agent if present, otherwise builds one over the current base.
     */
    @Override
    protected Agent_ATLAS_t getCoreTraces() {
        if (this.coreTraces != null) {
            return this.coreTraces;
        }
        return this.getCoreTraces(this.base);
    }

    /**
     * Takes the base explicitly because the constructors call it. It wraps that base's Atlas trace
     * in a session trace, caches the resulting agent and returns the cache on later calls.
     */
    private Agent_ATLAS_t getCoreTraces(GenericContainer baseContainer) {
        if (this.coreTraces != null) {
            return this.coreTraces;
        }
        Trace trace = new TraceSessionImpl(baseContainer.getAtlasTrace(), this);
        this.coreTraces = new Agent_ATLAS_trace(trace);
        return this.coreTraces;
    }

    @Override
    protected AliveRequest getMibAliveRequest() {
        return this.base.getMibAliveRequest();
    }

    @Override
    protected void onException(AtlasExceptionImpl ex) throws AtlasExceptionImpl {
        this.base.onException(ex);
    }

    @Override
    protected void onInternalException(AtlasInternalException ex) {
        this.base.onInternalException(ex);
    }

    @Override
    protected ContainerEntityCache getContainerEntityCache() {
        return this.base.getContainerEntityCache();
    }

    @Override
    protected boolean isImperativeVar(String path) {
        return this.base.isImperativeVar(path);
    }

    @Override
    protected short getLogLevel(boolean isAtlas) {
        return this.base.getLogLevel(isAtlas);
    }

    @Override
    protected MibConnection getMibConnection() {
        return this.base.getMibConnection();
    }

    @Override
    protected ConnectionEntityCache getConnectionEntityCache() {
        return this.base.getConnectionEntityCache();
    }

    @Override
    protected StatisticsManager getStatisticsManager() {
        return this.base.getStatisticsManager();
    }

    /**
     * Each listed variable is read from this session's context and may be null if that field is
     * unset. Any other ContextVar gives "".
     */
    @Override
    protected String getStringContextVar(BaseContainer.ContextVar var) {
        switch (var) {
            case contextVar_SessionId: {
                return this.getSessionId();
            }
            case contextVar_baName: {
                return this.getBaName();
            }
            case contextVar_parentName: {
                return this.getParentName();
            }
            case contextVar_Name: {
                return this.getName();
            }
            case contextVar_topBPName: {
                return this.containerContext.top_bp_name;
            }
        }
        return "";
    }

    @Override
    protected SLContainer getAtlasContainer() {
        return this.base.getAtlasContainer();
    }

    @Override
    protected Map<String, String> getImperativeVarPath() {
        return this.base.getImperativeVarPath();
    }

    @Override
    protected ContainerContext getContainerContext() {
        return this.containerContext;
    }

    /**
     * Container creation is left to the base, with the session not involved.
     */
    @Override
    public Container createContainer(String sessionId) throws AtlasException {
        return this.base.createContainer(sessionId);
    }

    @Override
    public Container createContainer(Container invoker) throws AtlasException {
        return this.base.createContainer(invoker);
    }

    /**
     * Unlike createContainer, this passes the session itself as parent of the new SL container.
     */
    @Override
    public SLContainer createSLContainer() throws AtlasException {
        return new SLContainerImpl(this, this.fe);
    }

    /**
     * The base's raw MIB must be a GroupImpl for the cast. The session wrapper is created anew on
     * each call.
     */
    @Override
    public Group getMIB() {
        return new SessionGroupImpl((GroupImpl)this.base._getMIB(), this);
    }

    @Override
    protected Group _getMIB() {
        return this.base._getMIB();
    }

    @Override
    protected void checkImperativeParameters() throws AtlasException {
        this.base.checkImperativeParameters();
    }

    @Override
    protected AgentState getAgentStateBase() {
        return this.base.getAgentStateBase();
    }

    @Override
    protected com.bralatec.atlas.sdk.iface.AliveRequest getAliveRequestBase() {
        return this.base.getAliveRequestBase();
    }

    /**
     * Builds a new snapshot from the context on every call, so later context changes do not alter
     * an info object already returned.
     */
    @Override
    public ContainerInfo getContainerInfo() {
        return new ContainerInfoImpl(this.containerContext.type, this.containerContext.session_id, this.containerContext.ba_name, this.containerContext.ba_version, this.containerContext.name, this.containerContext.version, this.containerContext.id, this.containerContext.parent_name, this.containerContext.parent_version, this.containerContext.parent_id, this.containerContext.top_bp_name, this.containerContext.keyValueSet);
    }

    /**
     * Wraps the base's public trace per call, separately from the cached wrapper getAtlasTrace
     * uses.
     */
    @Override
    public Trace getTrace() {
        return new TraceSessionImpl(this.base.getTrace(), this);
    }

    @Override
    public Alarm getAlarm() {
        return new AlarmSessionImpl(this.base.getAlarm(), this);
    }

    @Override
    public void setInternalExceptionHandler(InternalExceptionHandler handler) {
        this.base.setInternalExceptionHandler(handler);
    }

    /**
     * Serializes the context with the base's path root, turning each null version into "". With a
     * null parent_version, for example, that slot is written as "" while the other fields pass
     * through as they are.
     */
    @Override
    public String Marshaling() {
        return SessionDataManagerImpl.createSessionData(this.containerContext.type.name(), this.containerContext.session_id, this.base.getPathRoot(), this.containerContext.ba_name, this.containerContext.ba_version != null ? this.containerContext.ba_version.toString() : "", this.containerContext.name, this.containerContext.version != null ? this.containerContext.version.toString() : "", this.containerContext.id, this.containerContext.parent_name, this.containerContext.parent_version != null ? this.containerContext.parent_version.toString() : "", this.containerContext.parent_id, this.containerContext.top_bp_name, this.containerContext.keyValueSet);
    }

    @Override
    public void addStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        this.base.addStatisticsPreProcessListener(listener);
    }

    @Override
    public void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        this.base.removeStatisticsPreProcessListener(listener);
    }

    protected String getParentId() {
        return this.containerContext.parent_id;
    }

    @Override
    public ClassManagerImpl getClassManagerImpl() {
        return this.base.getClassManagerImpl();
    }

    /**
     * Stores the numeric form of the level in forceLogLevel, the field getForceLogLevel reports,
     * so it is no longer -1.
     */
    public void setLogLevel(LogLevel logLevel) {
        this.forceLogLevel = LogLevel.toNumber(logLevel);
    }

    int getForceLogLevel() {
        return this.forceLogLevel;
    }

    /**
     * Created on first use from the base's Atlas trace and reused afterwards. Unlike the core
     * trace agent, it is not cleared in close.
     */
    private TraceSessionImpl getTraceImpl() {
        if (this.trace == null) {
            this.trace = new TraceSessionImpl(this.base.getAtlasTrace(), this);
        }
        return this.trace;
    }
}
