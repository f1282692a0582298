/*
 * Builds and tears down the common core of an SDK container: its identity, its MIB path root, its
 * link to the local MIB agent, and the trace, alarm and statistics objects that hang off them.
 * Init runs the start-up sequence: path root, MIB container, interfaces (shared with the parent
 * when both have the same path root, otherwise supplied by the MIB connection), managers, the
 * ATLAS service container, configuration carried over from an older minor version, and the V3 XML,
 * statistics, agent version and imperative checks. Identity, parent links and child sets live in
 * one ContainerContext, and each child registers itself in its parent's context so that closing
 * the parent reaches it. closeBase undoes Init, and because it clears fe first, only its first
 * call does any work. The root MIB group is built on first use under a read/write lock.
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
import com.bralatec.atlas.sdk.iface.mib.Value;
import com.bralatec.atlas.sdk.iface.trace.ClassManager;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibDescriptor;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.AdvancedTrace;
import ru.bralatec.mibsdk.local.AdvancedTrace2;
import ru.bralatec.mibsdk.local.AliveRequest;
import ru.bralatec.mibsdk.local.ConnectionPointContainer;
import ru.bralatec.mibsdk.local.InstanceManager;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;
import ru.bralatec.mibsdk.local.SmartNotification;
import ru.bralatec.mibsdk.local.Trace;

abstract class BaseContainer extends GenericContainer {

    /**
     * Read through the local client by checkAgentVersion; the string found there is parsed into a
     * Version before it is compared.
     */
    protected static final String AGENT_VERSION_PATH = "/Agent/About/Version";
    /**
     * checkAgentVersion accepts an agent whose major is AGENT_MAJOR_MIN with a minor of at least
     * AGENT_MINOR_MIN, or any higher major; AGENT_MAJOR_ALARM is used only to build
     * ACTUAL_AGENT_VERSION.
     */
    private static final int AGENT_MAJOR_ALARM = 1;
    private static final int AGENT_MAJOR_MIN = 2;
    private static final int AGENT_MINOR_MIN = 2;
    private final static String ACTUAL_AGENT_VERSION = String.valueOf(AGENT_MAJOR_ALARM) + "." + String.valueOf(AGENT_MINOR_MIN) + ".0.0";
    /**
     * Placeholder inside AGENT_ERROR; checkAgentVersion swaps it for the version the agent
     * reported and puts "ATLAS" or "ATOMS" in front of the message.
     */
    private final static String VER_MACRO = "$CUR_VER$";
    private final static String AGENT_ERROR = " Agent Version " + VER_MACRO + " is not supported."
            + " You must start the ATLAS agent with version " + ACTUAL_AGENT_VERSION + " or higher.";

    /**
     * A child inherits this from its parent in setParentParameters, which makes Init reuse it
     * rather than connect by name; closeBase closes it directly when this Init did not open the
     * connection.
     */
    private MibContainer2 mibContainer = null;
    /**
     * Starts empty and is set by setPathRoot() in Init or by readExternal; MIB paths are built by
     * appending to it, so a set value ends in '/'.
     */
    private String pathRoot = "";

    /**
     * getTrace and getAlarm look up this container's classes through it and return null while it
     * is null, which is the case before Init and after closeBase.
     */
    protected ClassManagerImpl class_manager = null;
    private AgentStateImpl agentState = null;
    private AliveRequestImpl aliveReq = null;
    private InternalExceptionHandler exHandler = null;
    /**
     * These MIB interfaces are either copied from the parent in setInterfaces or filled by the MIB
     * connection through the setters further down; the getters return whatever was stored,
     * including null.
     */
    private ConnectionEntityCache connection_entity_cache = null;
    private LocalClient mib_local_client = null;
    private AdvancedTrace2 advanced_trace2 = null;
    private ConnectionPointContainer cpc = null;
    private AliveRequest alive_request = null;
    private Trace trace = null;
    private AdvancedTrace advanced_trace = null;
    private InstanceManager instance_manager = null;
    private SmartNotification smart_notification = null;
    private StatisticsManager statistics_manager = null;
    /**
     * Makes initStatistics look the manager up only once; it stays false when the connection
     * returns no manager, so the next getStatisticsManager call tries again.
     */
    private boolean statistics_is_initialized = false;
    private ValueCache value_cache = null;

    public String getRoot_name() {
        return root_name;
    }

    public void setRoot_name(String root_name) {
        this.root_name = root_name;
    }
    
    /**
     * Name of the root MIB group, computed by setPathRoot and passed with the path root to the
     * entity cache when _getMIB builds the root group.
     */
    private String root_name = "";
    /**
     * Built on first use in _getMIB and guarded by root_lock; closeBase clears it together with
     * the entity cache that produced it.
     */
    private GroupImpl root;
    private final ReentrantReadWriteLock root_lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock root_read_lock = root_lock.readLock();
    private final ReentrantReadWriteLock.WriteLock root_write_lock = root_lock.writeLock();
    private ContainerEntityCache container_entity_cache = new ContainerEntityCache(this);
    /**
     * When true, Init skips the imperative check unless the environment forces it through
     * checkImperative.
     */
    private boolean isDemarshaled = false;
    /**
     * Inherited from the parent; getTrace returns it only for SL containers, because the other
     * types look their trace up in the class manager.
     */
    protected com.bralatec.atlas.sdk.iface.trace.Trace trace_impl = null;
    /**
     * Trace of the ATLAS service container; other containers read it through getAtlasTrace when
     * setCoreTraces wraps it in atlas_core_trace.
     */
    private com.bralatec.atlas.sdk.iface.trace.Trace atlas_trace_impl = null;
    private SLContainer atlas_container = null;
    /**
     * Parent path handed to the entity cache with the root name; it defaults to "/" unless
     * setParentPathRoot changes it.
     */
    private String parent_path_root = "/";
    protected Alarm alarm_impl = null;
    private Alarm atlas_alarm_impl = null;
    /**
     * Wrappers that raise the core alarms and write the core trace messages; they exist only after
     * setCoreTraces found an ATLAS alarm or trace, so most callers test them for null first.
     */
    private Agent_ATLAS_a atlas_core_alarm = null;
    private Agent_ATLAS_t atlas_core_trace = null;
    private Map<String, String> imperative_var_path = new HashMap<String, String>();
    /**
     * setLogLevel and getLogLevel(boolean) choose between this field and atlas_log_level with a
     * flag; both are copied from the parent when interfaces are shared.
     */
    private LogLevelInterface log_level = null;
    private LogLevelInterface atlas_log_level = null;

    /**
     * Loads the V3 XML file only when the environment names one. A MibException with error code 14
     * is ignored, and every other code propagates to Init, which closes the container.
     */
    protected void initV3Xml() throws MibException {
        String v3XmlPath = fe.getV3XmlPath();
        if (v3XmlPath != null) {
            try {
                getLocalClient().initV3Xml(v3XmlPath, 0);
            } catch (MibException ex) {
                if(ex.getErrorCode() != 14)
                    throw ex;
            }
        }
    }

    /**
     * Keys for getStringContextVar and setStringContextVar; only some of them are handled by those
     * switches.
     */
    protected static enum ContextVar {

        contextVar_SessionId, contextVar_baName, contextVar_baVersion, contextVar_parentName,
        contextVar_parentVersion, contextVar_parentId, contextVar_parentType, contextVar_Name,
        contextVar_Version, contextVar_Id,contextVar_topBPName
    };

    /**
     * Holds the identity (name, version, type, ids, BA and parent fields, session id) and the
     * parent and child links; each identity getter and setter below reads or writes this object.
     */
    private final ContainerContext container_context = new ContainerContext();

    /**
     * Child constructor: setParentParameters copies the parent's identity fields, trace, alarm,
     * MIB container and ATLAS container, then adds this container to the parent's context, so the
     * parent's closeBase can find it among its SL or session children.
     */
    protected BaseContainer(GenericContainer parent, String name, Version version, boolean demarshaled, ContainerEnvironment fe) {
        super(fe);

        setParameters(name, version);
        setParentParameters(parent);
        isDemarshaled = demarshaled;
    }

    /**
     * Top-level constructor: the container is an application with an empty BA name and no parent
     * links, so it has no inherited MIB container and Init connects by name and version.
     */
    protected BaseContainer(String name, Version version, boolean demarshaled, ContainerEnvironment fe) {
        super(fe);
        container_context.ba_name = "";
        setParameters(name, version);
        container_context.type = ContainerType.containerApplication;
        isDemarshaled = demarshaled;
    }

    protected void setSessionId(String sessionId) {
        container_context.session_id = sessionId;
    }

    private void setParameters(String name, Version version) {
        container_context.name = name;
        container_context.version = version;
    }

    /**
     * The inherited mibContainer means Init takes the branch that reuses an existing MIB
     * container; the top BP name is passed down unchanged from the parent's context.
     */
    private void setParentParameters(GenericContainer parent) {
        container_context.ba_name = parent.getBaName();
        container_context.ba_version = parent.getBAVersion();
        container_context.parent_name = parent.getName();
        container_context.parent_id = parent.getId();
        container_context.parent_version = parent.getVersion();
        container_context.parent_type = parent.getType();
        trace_impl = parent.getTrace();
        alarm_impl = parent.getAlarm();
        imperative_var_path = parent.getImperativeVarPath();
        atlas_container = parent.getAtlasContainer();
        mibContainer = parent.getMibContainer();
        container_context.top_bp_name = parent.getContainerContext().top_bp_name;
        container_context.setParent(parent);
        parent.getContainerContext().addChild(this);
    }

    protected Map<String, String> getImperativeVarPath() {
        return imperative_var_path;
    }

    protected ContainerContext getContainerContext() {
        return container_context;
    }

    /**
     * The argument must be a GenericContainer, since it is cast to one. Existing wrappers are
     * re-pointed at the new alarm or trace rather than replaced, and a wrapper is left as it was
     * when the container has no ATLAS alarm or trace.
     */
    protected void setCoreTraces(Container container) {
        if (container == null) {
            return;
        }
        if (((GenericContainer) container).getAtlasAlarm() != null) {
            if (atlas_core_alarm == null) {
                atlas_core_alarm = new Agent_ATLAS_a(((GenericContainer) container).getAtlasAlarm());
            } else {
                atlas_core_alarm.setAlarm(((GenericContainer) container).getAtlasAlarm());
            }
        }
        
        if (((GenericContainer) container).getAtlasTrace() != null) {            
            // The wrapper built here is an Agent_ATLAS_trace held in a field typed Agent_ATLAS_t;
            // later calls reuse it through setTrace.
            if(atlas_core_trace == null)
                atlas_core_trace = new Agent_ATLAS_trace(((GenericContainer) container).getAtlasTrace());
            else 
                atlas_core_trace.setTrace(((GenericContainer) container).getAtlasTrace());
        }        
    }

    protected void setCoreTraces(Agent_ATLAS_t trace) {
        atlas_core_trace = trace;
    }

    protected Agent_ATLAS_a getCoreAlarms() {
        return atlas_core_alarm;
    }

    protected Agent_ATLAS_t getCoreTraces() {
        return atlas_core_trace;
    }

    /**
     * Keys are full paths, so the argument must include the path root, for example
     * "/CMP_Foo_v1.2/Core/Configuration/X" rather than "Core/Configuration/X".
     */
    protected boolean isImperativeVar(String path) {
        return imperative_var_path.containsKey(path);
    }

    /**
     * True only when a parent exists and builds the same path root, meaning the same type, name
     * and major.minor (and suffix); Init then shares the parent's MIB interfaces and statistics
     * manager.
     */
    private boolean useParentInterface(GenericContainer parent) {
        return parent != null && getPathRoot().equals(parent.getPathRoot());
    }

    /**
     * Order matters: the path root must be set before the MIB container is fetched, the interfaces
     * must be in place before the managers use them, and the atlas container must exist before the
     * version check, which may trace through it. Any failure closes what was opened and is
     * thrown on.
     */
    protected void Init(GenericContainer parent) throws AtlasException {
        // onException always throws, so an invalid name or version ends Init here, before
        // setPathRoot would format the name and version into the path root.
        if (getName() == null || getName().isEmpty() || getVersion() == null) {
            onException(new AtlasExceptionImpl("Failed to start the application " + getName() + ": invalid name or version."));
        }
        setPathRoot();
        // Computed after setPathRoot because it compares the two path roots; a child with a
        // different version gets its own interfaces.
        boolean is_copy = useParentInterface(parent);
        boolean connectionInit = false;
        try {
            // Emptied before the checker is made because checkImperativeParameters refills it from
            // the @imperative/ group.
            imperative_var_path.clear();
            imperativeChecker = new ImperativeChecker(this);
            Pair<MibContainer2, Boolean> res = null;
            // Without a MIB container the connection opens one by name and version; otherwise the
            // inherited one is reused. The Boolean in the result becomes connectionInit, which
            // later decides whether closeBase closes the whole environment or only the MIB
            // container.
            if (getMibContainer() == null) {
                res = getMibConnection().getContainer(getName(), getVersion(), getPathRoot(), getType(), fe);
            } else {
                res = getMibConnection().getContainer(getMibContainer(), getPathRoot(), container_context.version, getType());
            }
            setMibContainer(res.getFirst());
            connectionInit = res.getSecond().booleanValue();
            // Must come after setMibContainer, because the non-shared branch hands mibContainer to
            // the MIB connection.
            setInterfaces(parent, is_copy);
            createClassManager();
            createAgentState();
            createAliveRequest();
            // The ordinary path first; the else branch handles the case where this container is
            // the ATLAS service container itself.
            if (!isAtlasContainer()) {
                // An SL container gets its own trace and alarm objects, built on the parent's
                // parent trace and alarm, so messages carry the library's own name and version.
                if (getType() == ContainerType.containerSL) {
                    if (trace_impl != null) {
                        trace_impl = new TraceImpl(((TraceInner) getTrace()).getParentTrace(), this, getName(), getVersion(), getName());
                    }
                    if (alarm_impl != null) {
                        alarm_impl = new AlarmImpl(((AlarmInner) getAlarm()).getParentAlarm(), this, getName(), getVersion(), getName());
                    }
                }
                // initAtlasContainer sets atlas_trace_impl and atlas_alarm_impl, which
                // setCoreTraces(this) reads on the next line, so the order of these two calls
                // matters.
                initAtlasContainer();
                setCoreTraces(this);
                // Only an application container whose Init opened the connection registers; a
                // failure raises an internal error alarm when one is available, and the rethrown
                // exception reaches the AtlasException handler below, which closes the container.
                if (connectionInit && getType() == ContainerType.containerApplication) {
                    try {
                        // Register the component in SSM
                        SsmAutoRegistrator.regsterComponent(res.getFirst(), getName(), getPathRoot());
                    } catch (AtlasExceptionImpl ex) {
                        if (atlas_core_alarm != null) {
                            atlas_core_alarm.raiseInternalError(ex.getDescription());
                        }
                        throw ex;
                    }
                }
                // Only BP, SE and SA containers carry over configuration; this runs once the path
                // root and the local client exist.
                copyPreviousConfiguration();
                // SL containers never load V3 XML or statistics here, and other types do so only
                // when this Init opened the connection.
                if (getType() != ContainerType.containerSL) {
                    if (connectionInit) {
                        try {
                            initV3Xml();
                            // The statistics are set up once @stat/ is loaded, so their reset runs before the application writes.
                            getStatisticsManager();
                        } catch (MibException e) {
                            closeBase(connectionInit);
                            throw e;
                        }
                    }
                }
            } else {
                // In the service container its own trace and alarm become the ATLAS trace and
                // alarm, and m_owner points both back to this container.
                if (trace_impl != null) {
                    trace_impl = new AtlasServiceTraceImpl(
                            ((TraceInner) getTrace()).getParentTrace(),
                            this, getName(), getVersion(), getName());
                    atlas_trace_impl = trace_impl;
                }
                if (alarm_impl != null) {
                    alarm_impl = new AlarmImpl((BaseTraceAlarm) getAlarm(), this, getName(), getVersion(), getName());
                    atlas_alarm_impl = getAlarm();
                }
                if (atlas_trace_impl != null) {
                    ((BaseTraceAlarm) atlas_trace_impl).m_owner = this;
                }
                if (atlas_alarm_impl != null) {
                    ((BaseTraceAlarm) atlas_alarm_impl).m_owner = this;
                }
                // This branch requires the concrete class to be a ServiceBaseContainer.
                // Registering the SL container with the MIB connection lets other containers'
                // initAtlasContainer find it through getAtlasContainer.
                SLContainer slContainer = ((ServiceBaseContainer) this).getThisContainer();
                this.getMibConnection().setAtlasContainer(slContainer, this.getMibContainer());
                atlas_container = slContainer;                
                setCoreTraces(slContainer);
            }
            checkAgentVersion();
            // Takes over the parent's statistics manager and marks statistics as set up, so
            // getStatisticsManager never asks the connection for a second one.
            if (is_copy) {
                initStatisticsFromParent(parent);
            }
            // Example: outside debug mode, not demarshaled and with a fresh connection, the check
            // runs; in debug mode it runs only when fe.checkImperative is set.
            if ((!ContainerEnvironment.isDebugMode() && !demarshaled() && connectionInit) || fe.checkImperative) {
                imperativeChecker.check();
            }
        } catch (MibException ex) {
            closeBase(connectionInit);
            onException(new AtlasExceptionImpl(getName(), ex));
        } catch (InvalidArgException ex) {
            closeBase(connectionInit);
            onException(new AtlasExceptionImpl("Container " + getName() + ": Invalid arguments for Container initialization; " + ex.getMessage(), ex));
        } catch (AtlasException ex) {
            atlas_core_trace = null; //Не трейсим closeContainer
            closeBase(connectionInit);
            throw ex;
        }

        // Never runs after an MibException or InvalidArgException, since onException rethrows them
        // as AtlasExceptionImpl, which leaves Init before this point.
        if (ContainerEnvironment.isDebugMode() && isAtlasContainer() && atlas_core_trace != null) {
            atlas_core_trace.DebugModeOn();
        }

        // Worked case: a session id "abc" gives the session form of the init message, and an empty
        // id gives the plain one; without a core trace the message goes to java.util.logging at
        // FINE or INFO.
        if (!isAtlasContainer()) {
            if ((container_context.session_id != null)
                    && (!container_context.session_id.isEmpty())) {
                if (atlas_core_trace != null) {
                    atlas_core_trace.InitSessionContainer(
                            container_context.name, container_context.version.toString(), container_context.session_id);
                } else {
                    Logger.getLogger(BaseContainer.class.getName()).log(Level.FINE, String.format("Init container. Component %s-%s. Session: %s", container_context.name, container_context.version.toString(), container_context.session_id));
                }
            } else if (atlas_core_trace != null) {
                atlas_core_trace.InitContainer(container_context.name, container_context.version.toString());
            } else {
                Logger.getLogger(BaseContainer.class.getName()).log(Level.INFO, String.format("Init container. Component %s-%s",
                        container_context.name, container_context.version.toString()));
            }
        }
    }

    /**
     * Worked cases: "2.2" and "3.0" return; "1.1" writes the ATLAS fatal message; "1.5" (major
     * below 2, minor not below 2) writes the ATOMS one; "2.1" raises the invalid-version alarm.
     * Every case that does not return ends by throwing "Invalid agent version".
     */
    protected void checkAgentVersion() throws AtlasException, MibException {
        String agentVersion = getLocalClient().getStringValue(AGENT_VERSION_PATH, null, 0);
        Version ver = new Version(agentVersion);
        if ((ver.getMajor() == AGENT_MAJOR_MIN && ver.getMinor() >= AGENT_MINOR_MIN) || (ver.getMajor() > AGENT_MAJOR_MIN)) {
            return;
        } else if (ver.getMajor() < AGENT_MAJOR_MIN && ver.getMinor() < AGENT_MINOR_MIN) {
            TraceImpl aTrace = (TraceImpl) ((SLContainerImpl) getAtlasContainer()).getTrace();
            String error = "ATLAS" + AGENT_ERROR;
            error = Utils.replaceAll(error, VER_MACRO, agentVersion);
            aTrace.writeFatal(error);
        } else if (ver.getMajor() < AGENT_MAJOR_MIN) {
            TraceImpl aTrace = (TraceImpl) ((SLContainerImpl) getAtlasContainer()).getTrace();
            String error = "ATOMS" + AGENT_ERROR;
            error = Utils.replaceAll(error, VER_MACRO, agentVersion);
            aTrace.writeFatal(error);
        } else {
            atlas_core_alarm.raiseInvalidAgentVersion(agentVersion, ACTUAL_AGENT_VERSION);
        }
        throw new AtlasExceptionImpl("Invalid agent version");
    }

    /**
     * Looks up the SL container already registered for this MIB container. If none exists it
     * creates a service container at the ATLAS root path, inits it, writes the ATLAS version into
     * its ATLAS/Statistics/Version variable and calls release on this container's MIB container;
     * otherwise it wraps the parent's trace and alarm with that container as owner.
     */
    protected void initAtlasContainer() throws AtlasException {
        SLContainer container = getMibConnection().getAtlasContainer(getMibContainer(), getPathRoot());
        String atlas_root_path = ContainersFactoryImpl.getAtlasRootPath(mib_local_client);
        if (atlas_root_path != null) {
            Version atlas_version = ContainersFactoryImpl.getAtlasVersion();
            if (container == null) {
                container = createServiceContainer(atlas_root_path);
                container.init(ContainersFactoryImpl.getAtlasApplicationName(), atlas_version);
                Group atlas_stat_group = container.getMIB().getGroup("ATLAS").getGroup("Statistics");
                atlas_stat_group.getStatisticsVariable("Version").setStringValue(atlas_version.toString());
                getMibConnection().release(getMibContainer());
                atlas_trace_impl = container.getTrace();
                atlas_alarm_impl = container.getAlarm();
            } else {
                atlas_trace_impl = new AtlasServiceTraceImpl(((TraceInner) getTrace()).getParentTrace(), 
                        (GenericContainer) container, getName(),
                        getVersion(), getName());
                atlas_alarm_impl = new AlarmImpl(((AlarmInner) getAlarm()).getParentAlarm(), 
                        (GenericContainer) container, getName(),
                        getVersion(), getName());
            }
            atlas_container = container;
        } else {
            if (atlas_core_alarm != null) {
                atlas_core_alarm.raiseNoAtlasXML(container_context.name, ContainersFactoryImpl.getAtlasAgentName());
            }
            onException(new AtlasExceptionImpl("Failed to start the application " + getName() + ", an application needs to run ATLAS MIB Agent."));
        }
    }

    /**
     * With is_copy every interface, both caches and both log levels are taken from the parent;
     * otherwise MibConnection.setInterfaces is given the MIB container, the path root and this
     * container.
     */
    protected void setInterfaces(GenericContainer parent, boolean is_copy) {
        if (is_copy) {
            mib_local_client = parent.getLocalClient();
            advanced_trace2 = parent.getAdvancedTrace2();
            cpc = parent.getConnectionPointContainer();
            alive_request = parent.getMibAliveRequest();
            trace = parent.getMibTrace();
            advanced_trace = parent.getAdvancedTrace();
            instance_manager = parent.getInstanceManager();
            smart_notification = parent.getSmartNotification();
            value_cache = parent.getValueCache();
            connection_entity_cache = parent.getConnectionEntityCache();
            log_level = parent.getLogLevel();
            atlas_log_level = parent.getAtlasLogLevel();
        } else {
            getMibConnection().setInterfaces(mibContainer, getPathRoot(), this);
        }
    }

    protected LogLevelInterface getLogLevel() {
        return log_level;
    }

    protected LogLevelInterface getAtlasLogLevel() {
        return atlas_log_level;
    }

    protected void setLogLevel(LogLevelInterface log_level, boolean isAtlasLogLevel) {
        if (isAtlasLogLevel) {
            atlas_log_level = log_level;
        } else {
            this.log_level = log_level;
        }
    }

    protected void setLocalClient(LocalClient lc) {
        mib_local_client = lc;
    }

    protected void setAdvancedTrace(AdvancedTrace adv_trace) {
        advanced_trace = adv_trace;
    }

    protected void setAdvancedTrace2(AdvancedTrace2 adv_trace) {
        advanced_trace2 = adv_trace;
    }

    protected void setCPC(ConnectionPointContainer cpc) {
        this.cpc = cpc;
    }

    protected void setAliveRequest(AliveRequest alive_request) {
        this.alive_request = alive_request;
    }

    protected void setTrace(Trace trace) {
        this.trace = trace;
    }

    protected void setInstanceManager(InstanceManager inst_manager) {
        instance_manager = inst_manager;
    }

    protected void setSmartNotification(SmartNotification sm) {
        smart_notification = sm;
    }

    protected void setValueCache(ValueCache value_cache) {
        this.value_cache = value_cache;
    }

    protected void setConnectionEntityCache(ConnectionEntityCache con_entity_cache) {
        connection_entity_cache = con_entity_cache;
    }

    /**
     * Only contextVar_topBPName is stored; the other listed keys are ignored, and keys not listed,
     * such as the version and id keys, fall out of the switch with no effect.
     */
    protected void setStringContextVar(ContextVar var, String value) {
        switch (var) {
            case contextVar_SessionId:
            case contextVar_baName:
            case contextVar_parentName:
            case contextVar_Name:
                break;
            case contextVar_topBPName:
                container_context.top_bp_name = value;
                break;
        }
    }

    /**
     * Keys not handled here, such as contextVar_Version or contextVar_Id, give an empty string
     * rather than null.
     */
    protected String getStringContextVar(ContextVar var) {
        switch (var) {
            case contextVar_SessionId:
                return getSessionId();
            case contextVar_baName:
                return getBaName();
            case contextVar_parentName:
                return getParentName();
            case contextVar_Name:
                return getName();
            case contextVar_topBPName:
                return container_context.top_bp_name;
        }
        return "";
    }

    /**
     * BP containers keep the interval at Configuration/StatisticsInterval and the other types at
     * Core/Configuration/StatisticsInterval; an unset variable gives the default of 60.
     */
    private int getStatisticsIntervalFromMib() {
        Value si_value;
        if (container_context.type != ContainerType.containerBP) {
            si_value = getMIB().getGroup("Core").getGroup("Configuration")
                    .getVariable("StatisticsInterval").readValue();
        } else {
            si_value = getMIB().getGroup("Configuration").getVariable("StatisticsInterval").readValue();
        }
        int si = 60;
        if (si_value.hasValue()) {
            si = si_value.getInt();
        }
        return si;
    }

    /**
     * The ATLAS container never gets statistics. A parent without a manager leaves the flag false,
     * so a later getStatisticsManager asks the connection for one.
     */
    private void initStatisticsFromParent(GenericContainer parent) {
        if (isAtlasContainer()) {
            return;
        }
        statistics_manager = parent.getStatisticsManager();
        if (statistics_manager != null) {
            statistics_manager.setStatisticsInterval(getStatisticsIntervalFromMib());
            statistics_is_initialized = true;
        }
    }

    /**
     * The interval read from the MIB is passed both when the manager is created and again through
     * setStatisticsInterval.
     */
    private void initStatistics() {
        if (statistics_is_initialized) {
            return;
        }
        if (isAtlasContainer()) {
            return;
        }
        int si = getStatisticsIntervalFromMib();
        statistics_manager = getMibConnection().getStatisticsManager(mibContainer, getPathRoot(), si);
        if (statistics_manager != null) {
            statistics_manager.setStatisticsInterval(si);
            statistics_is_initialized = true;
        } else {
            statistics_is_initialized = false;
        }
    }

    protected LocalClient getLocalClient() {
        return mib_local_client;
    }

    protected AdvancedTrace2 getAdvancedTrace2() {
        return advanced_trace2;
    }

    protected ConnectionPointContainer getConnectionPointContainer() {
        return cpc;
    }

    protected AliveRequest getMibAliveRequest() {
        return alive_request;
    }

    protected Trace getMibTrace() {
        return trace;
    }

    protected AdvancedTrace getAdvancedTrace() {
        return advanced_trace;
    }

    protected InstanceManager getInstanceManager() {
        return instance_manager;
    }

    protected SmartNotification getSmartNotification() {
        return smart_notification;
    }

    /**
     * Sets statistics up on first call, so the result can still be null when the connection has no
     * manager for this container.
     */
    protected StatisticsManager getStatisticsManager() {
        initStatistics();
        return statistics_manager;
    }

    protected ValueCache getValueCache() {
        return value_cache;
    }

    @Override
    protected void checkImperativeParameters() throws AtlasException {
        String imperativesPath = getPathRoot() + "@imperative/";
        LocalClient lc = getLocalClient();
        List<Item> mibList = null;
        try {
            mibList = lc.getEntryList(imperativesPath);
        } catch (MibException ex) {            
            if (atlas_core_alarm != null) {
                if (isAtlasContainer()) {
                    atlas_core_alarm.raiseNoAtlasXML(ContainersFactoryImpl.getAtlasAgentName(), getName());
                } else {
                    atlas_core_alarm.raiseNoAtlasXML(getName(), getName());
                }
            }
            onException(new AtlasExceptionImpl("Container " + getName() + ": Cannot read @imperative path. "
                    + ex.getErrorDescription() + " " + String.valueOf(ex.getErrorCode())));
        }

        boolean some_vars_checked = false;
        if (mibList != null && mibList.size() > 0) {
            List<String> notFounds = new ArrayList<String>();
            for (Item item : mibList) {
                // only string entries hold paths of imperative variables
                if(item.getType() == 2) {
                    some_vars_checked = true;
                    String impParamPath = imperativesPath + item.getName();
                    String imperativeVarPath = "";
                    try {
                        imperativeVarPath = lc.getStringValue(impParamPath, null);
                    } catch (MibException ex) {                    
                        if (atlas_core_alarm != null) 
                           atlas_core_alarm.raiseImperativeVarReadFailed(impParamPath, container_context.name);
                        onException(new AtlasExceptionImpl(String.format("Container %s: Cannot read %s variable.", getName(), impParamPath)));
                    }
                    String impTmp;
                    // A value that starts with the path root is stored as it is; any other value
                    // loses its first character and gets the path root put in front, so map keys
                    // are always full paths.
                    if(imperativeVarPath.startsWith(getPathRoot())) {
                        impTmp = imperativeVarPath.substring(getPathRoot().length());
                        imperative_var_path.put(imperativeVarPath, item.getName());
                    } else {
                        impTmp = imperativeVarPath.substring(1);
                        imperative_var_path.put(getPathRoot() + impTmp, item.getName());
                    }
                    // Splits on '/' and also drops spaces around each slash; every part but the
                    // last names a nested group, and the last names the variable.
                    String[] splitted = impTmp.split("\\s*\\/\\s*");
                    Group group = _getMIB();
                    for(int i = 0; i < splitted.length - 1; i++) {
                        group = group.getGroup(splitted[i]);
                    }
                    VariableImpl var_impl = (VariableImpl)group.getVariable(splitted[splitted.length - 1]);
                    ValueImpl value = var_impl.readValue_i(true);
                    if(!value.hasValue()) {
                        notFounds.add(imperativeVarPath);
                    }
                }
                // Runs after each entry, so the first entry whose variable has no value ends the
                // loop through onException.
                if(notFounds.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    for(String notFoundPath : notFounds) {
                        sb.append(notFoundPath).append("\n");
                    }
                    onException(new AtlasExceptionImpl(String.format("Cannot found imperative variables or group: %s", sb.toString())));
                }
            }
        }
        // No string entry at all, including an empty or missing list, only raises the empty-group
        // alarm and does not throw.
        if (!some_vars_checked && atlas_core_alarm != null) {
            atlas_core_alarm.raiseImperativeGroupIsEmpty(container_context.name,
                    makePath(container_context.type, container_context.name, container_context.version));
        }
    }

    protected void createClassManager() {
        class_manager = new ClassManagerImpl(this);
    }

    protected void createAgentState() {
        agentState = new AgentStateImpl(this);
    }

    protected void createAliveRequest() {
        aliveReq = new AliveRequestImpl(this);
    }

    protected String getBaName() {
        return container_context.ba_name;
    }

    protected void setBaName(String baName) {
        container_context.ba_name = baName;
    }

    protected MibConnection getMibConnection() {
        return fe.getMibConnection();
    }

    protected MibContainer2 getMibContainer() {
        return mibContainer;
    }

    protected void setMibContainer(MibContainer2 mibContainer) {
        this.mibContainer = mibContainer;
    }

    protected Version getBAVersion() {
        return container_context.ba_version;
    }

    protected void setBAVersion(Version ver) {
        container_context.ba_version = ver;
    }

    @Override
    protected String getName() {
        return container_context.name;
    }
    
    @Override
    protected void setName(String name) {
        container_context.name = name;
    }    

    protected String getParentId() {
        return container_context.parent_id;
    }

    protected String getParentName() {
        return container_context.parent_name;
    }

    protected ContainerType getParentType() {
        return container_context.parent_type;
    }

    protected Version getParentVersion() {
        return container_context.parent_version;
    }

    protected String getPathRoot() {
        return pathRoot;
    }

    protected void setPathRoot(String pathRoot) {
        this.pathRoot = pathRoot;
    }

    /**
     * Example: application type, name "Foo", version 1.2 gives "CMP_Foo_v1.2" followed by
     * Utils.getAppSuffix("Foo"); SL type gives "LIB_Foo_v1.2" with no suffix. Only major and minor
     * are used, so builds that differ in revision share a root.
     */
    private static StringBuilder makeRootName(ContainerType type,
            String name, Version ver) throws AtlasException {
        return makeRootName(new StringBuilder(), type, name, ver);
    }

    private static StringBuilder makeRootName(StringBuilder builder,
            ContainerType type, String name, Version ver) throws AtlasException {
        return makeRootName(builder, type, name, ver, true);
    }

    private static StringBuilder makeRootName(StringBuilder builder,
            ContainerType type, String name, Version ver, boolean withSuffix)
            throws AtlasException {
        switch (type) {
            case containerBA:
                builder.append("BA_");
                break;
            case containerBP:
                builder.append("BP_");
                break;
            case containerPortlet:
                builder.append("PT_");
                break;
            case containerSA:
                builder.append("SA_");
                break;
            case containerSE:
                builder.append("SE_");
                break;
            case containerSL:
                builder.append("LIB_");
                withSuffix = false;
                break;
            case containerApplication:
                builder.append("CMP_");
                break;
        }
        builder.append(name)
                .append("_v")
                .append(ver.getMajor())
                .append('.')
                .append(ver.getMinor());
        if (withSuffix) {
            builder.append(Utils.getAppSuffix(name));
        }
        return builder;
    }

    /**
     * Must give the same path as setPathRoot for the same inputs. The artifacts layout applies
     * only to BP, SA and SE types when the atlas.artifacts property is set and the agent version,
     * compared part by part from the major one, is at least 2.6.10.103.
     */
    protected static String makePath(ContainerType type,
            String name, Version ver) throws AtlasException {
        // Example: BP "Foo" 1.2 under the artifacts layout gives the application container name,
        // then "@artifacts/BP_Foo_v1.2/"; otherwise it gives "/BP_Foo_v1.2" plus the suffix and a
        // trailing '/'.
        if (isArtifactsLayout(type)) {
            return Utils.getApplicationContainerName() + "@artifacts/"
                    + makeRootName(new StringBuilder(), type, name, ver, false)
                    .toString() + '/';
        }
        return makeRootName(new StringBuilder().append('/'), type, name, ver)
                .append('/')
                .toString();
    }

    /**
     * The one test of the artifacts layout, shared by makePath and setPathRoot so that both give
     * the same path.
     */
    private static boolean isArtifactsLayout(ContainerType type) {
        // The property is read with Boolean.valueOf, so only the text "true" (case ignored) turns
        // the layout on.
        if (Boolean.valueOf(System.getProperty("atlas.artifacts"))
                && (type == ContainerType.containerBP || type == ContainerType.containerSA || type == ContainerType.containerSE)
                && Utils.getAgentVersion() != null
                && Utils.getApplicationContainerName() != null) {
            Version ver = new Version(Utils.getAgentVersion());
            return Arrays.compare(new int[]{ver.getMajor(), ver.getMinor(), ver.getRevision(), ver.getBuild()}, new int[]{2, 6, 10, 103}) >= 0;
        }
        return false;
    }

    /**
     * The artifacts branch builds the root name without the suffix and does not add a leading '/',
     * because the application container name comes first; the plain branch wraps the suffixed root
     * name in slashes.
     */
    protected void setPathRoot() throws AtlasException {
        if (isArtifactsLayout(container_context.type)) {
            setRoot_name(makeRootName(new StringBuilder(), container_context.type,
                    container_context.name, container_context.version, false)
                    .toString());
            setPathRoot(Utils.getApplicationContainerName() + "@artifacts/"
                    + getRoot_name() + '/');
            return;
        }
        root_name = makeRootName(container_context.type, container_context.name, container_context.version).toString();
        pathRoot = '/' + root_name + '/';
    }

    protected String getId() {
        return container_context.id;
    }

    public String getSessionId() {
        return container_context.session_id;
    }

    protected ContainerType getTypeBase() {
        return container_context.type;
    }

    protected void setType(ContainerType type) {
        container_context.type = type;
    }

    protected Version getVersion() {
        return container_context.version;
    }

    protected void setVersion(Version version) {
        container_context.version = version;
    }

    protected InternalExceptionHandler getInternalExceptionHandler() {
        return exHandler;
    }

    /**
     * Unlike onException this never throws; the alarm is raised only in debug mode, and the
     * handler is called only when one has been set.
     */
    protected void onInternalException(AtlasInternalException ex) {
        if (ContainerEnvironment.isDebugMode() && atlas_core_alarm != null) {
            atlas_core_alarm.raiseInternalError(ex.getDescription() + Utils.getExMsg(ex));
        }
        InternalExceptionHandler handler = getInternalExceptionHandler();
        if (handler != null) {
            handler.onInternalException(ex);
        }
    }

    /**
     * Always throws the exception it is given, so any code after a call to it is unreachable; in
     * debug mode it first raises an internal error alarm with the exception's text.
     */
    protected void onException(AtlasExceptionImpl ex) throws AtlasExceptionImpl {
        if (ContainerEnvironment.isDebugMode() && atlas_core_alarm != null) {
            atlas_core_alarm.raiseInternalError(ex.getDescription() + Utils.getExMsg(ex));
        }
        throw ex;
    }

    /**
     * Swapping fe to null first makes the method run at most once per container. SL children and
     * then session children are closed before this container's own trace message and managers are
     * released.
     */
    protected synchronized void closeBase(boolean connectionInit) {
        ContainerEnvironment ce = fe;
        fe = null;
        if (ce == null) {
            return;
        }
        
        Set<GenericContainer> slChilds = container_context.getSLChilds();
        for (GenericContainer c : slChilds) {
            c.close();
        }
        
        Set<GenericContainer> sessionChilds = container_context.getSessionChilds();
        for (GenericContainer c : sessionChilds) {
            ((SessionContainer) c).close();
        }
        
        boolean atlas_cont = isAtlasContainer();
        // The close message goes out only for non-ATLAS containers, and the core trace is cleared
        // afterwards so nothing is traced after closing.
        if (atlas_core_trace != null && !atlas_cont) {
            // session_id is not null here: the context starts it as "" and only a session id
            // replaces it.
            if (!container_context.session_id.isEmpty()) {
                atlas_core_trace.CloseSessionContainer(container_context.name, container_context.version.toString(), container_context.session_id);
            } else {
                atlas_core_trace.CloseContainer(container_context.name, container_context.version.toString());
            }
            atlas_core_trace = null;
        }
        if (connection_entity_cache != null) {
            connection_entity_cache = null;
        }
        if (container_entity_cache != null) {
            container_entity_cache.close();
            container_entity_cache = null;
            root = null;
        }
        
        if (class_manager != null) {
            class_manager.close();
            class_manager = null;
        }
        
        if (agentState != null) {
            agentState.close();
            agentState = null;
        }
        
        if (aliveReq != null) {
            aliveReq.close();
            aliveReq = null;
        }
        
        // Unlinks this container from its context before the final step, which either closes the
        // whole environment through the instance manager (this Init opened the connection) or only
        // this MIB container; SL and session containers do neither.
        container_context.selfRemove(this);
        atlas_container = null;

        GenericContainer.remove(this);

        if (connectionInit) {
            if (notSLContainer() && notSessionContainer()) {
                ce.close(getInstanceManager());
            }

        } else {
            if (notSLContainer() && notSessionContainer()) {
                ce.getMibConnection().close(getMibContainer());
            }
        }
    }

    protected ConnectionEntityCache getConnectionEntityCache() {
        return connection_entity_cache;
    }

    protected ContainerEntityCache getContainerEntityCache() {
        return container_entity_cache;
    }

    public void setInternalExceptionHandler(InternalExceptionHandler handler) {
        exHandler = handler;
    }

    public ContainerType getType() {
        return container_context.type;
    }

    /**
     * A ReentrantReadWriteLock cannot turn a read lock into a write lock, so the read lock is
     * released first. root is tested again under the write lock because another thread may have
     * built it in between, and the read lock is taken back before the write lock is released so
     * the outer finally has a read lock to release.
     */
    @Override
    protected Group _getMIB() {
        Group res = null;
        root_read_lock.lock();
        try {
            if (root == null) {
                root_read_lock.unlock();
                root_write_lock.lock();
                try {
                    if (root == null) {
                        root = container_entity_cache.getGroup(
                                root_name, getPathRoot(), getParentPathRoot(), null);
                    }

                } finally {
                    root_read_lock.lock();
                    root_write_lock.unlock();
                }
            }
            res = root;
        } finally {
            root_read_lock.unlock();
        }
        return res;
    }

    public Group getMIB() {
        return _getMIB();
    }

    /**
     * Builds a new info object from the current context fields each time, so later changes to the
     * context do not show in an object already returned.
     */
    public ContainerInfo getContainerInfo() {
        return new ContainerInfoImpl(container_context.type, container_context.session_id, container_context.ba_name, container_context.ba_version, container_context.name, container_context.version, container_context.id, container_context.parent_name, container_context.parent_version, container_context.parent_id, container_context.top_bp_name, container_context.keyValueSet);
    }

    /**
     * Non-SL containers find their trace in the class manager by name and version and get null
     * without one; SL containers return the trace built for them in Init.
     */
    public com.bralatec.atlas.sdk.iface.trace.Trace getTrace() {
        if (getType() != ContainerType.containerSL) {
            if (class_manager != null) {
                return class_manager.findClass(container_context.name, container_context.version);
            }
            return null;
        } else {
            return trace_impl;
        }
    }

    protected com.bralatec.atlas.sdk.iface.trace.Trace getAtlasTrace() {
        return atlas_trace_impl;
    }
    
    protected void setAtlasTrace(com.bralatec.atlas.sdk.iface.trace.Trace tr) {
        atlas_trace_impl = tr;
    }

    protected Alarm getAtlasAlarm() {
        return atlas_alarm_impl;
    }
    
    protected void setAtlasAlarm(Alarm alarm) {
        atlas_alarm_impl = alarm;
    }
    
    /**
     * An AtlasException from the lookup is logged at SEVERE with its stack text and turned into a
     * null result, so callers must handle null.
     */
    public Alarm getAlarm() {
        if (getType() != ContainerType.containerSL) {
            try {
                if (class_manager == null) {
                    return null;
                }
                return class_manager.findAlarmClass(container_context.name, container_context.version);
            } catch (AtlasException ex) {
                Logger.getLogger(BaseContainer.class.getName()).log(Level.SEVERE, "{0} ; stack {1}", new Object[]{ex.getMessage(), Utils.getExMsg(ex)});
                return null;
            }
        } else {
            return alarm_impl;
        }
    }

    public ClassManager getClassManager() {
        return class_manager;
    }

    @Override
    public ClassManagerImpl getClassManagerImpl() {
        return class_manager;
    }

    /**
     * The objects must be read in the order they were written; only the path root and the identity
     * fields are restored, and the parent name, version and type keep their current values.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pathRoot = (String) in.readObject();
        container_context.session_id = (String) in.readObject();
        container_context.ba_name = (String) in.readObject();
        container_context.name = (String) in.readObject();
        container_context.version = (Version) in.readObject();
        container_context.type = (ContainerType) in.readObject();
        container_context.parent_id = (String) in.readObject();
        container_context.id = (String) in.readObject();
    }

    protected AgentState getAgentStateBase() {
        return agentState;
    }

    protected com.bralatec.atlas.sdk.iface.AliveRequest getAliveRequestBase() {
        return aliveReq;
    }

    private boolean demarshaled() {
        return isDemarshaled;
    }

    /**
     * Always fails here: it raises the invalid-operation alarm when possible, and onException
     * throws before the return.
     */
    public SLContainer createSLContainer() throws AtlasException {        
        if (atlas_core_alarm != null) {
            atlas_core_alarm.raiseInvalidOperation("createSLContainer", container_context.name, container_context.type.toString());
        }         
        onException(new AtlasExceptionImpl("This container doesn't support this operation!"));
        return null;
    }

    protected SLContainer createServiceContainer(String path) {
        return new ServiceContainer(path, this, fe);
    }

    protected SLContainer getAtlasContainer() {
        return atlas_container;
    }

    protected void setAtlasContainer(SLContainer ac) {
        atlas_container = ac;
    }

    protected String getParentPathRoot() {
        return parent_path_root;
    }

    protected void setParentPathRoot(String parent_path_root) {
        this.parent_path_root = parent_path_root;
    }

    /**
     * Reads from whichever log level interface the flag selects; both are filled when the
     * interfaces are set up in Init.
     */
    @Override
    protected short getLogLevel(boolean isAtlas) {
        if (isAtlas) {
            return atlas_log_level.getLogLevel();
        }
        return log_level.getLogLevel();
    }

    @Override
    public void addStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        getStatisticsManager().addStatisticsPreProcessListener(listener);
    }

    @Override
    public void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        getStatisticsManager().removeStatisticsPreProcessListener(listener);
    }

    /**
     * Raises the demarshaling alarm with the invoker's name, when the alarm exists, then rethrows
     * the same exception.
     */
    @Override
    public Container demarshAndCreateContainer(String invoker) throws AtlasException {
        try {
            return super.demarshAndCreateContainer(invoker);
        } catch (AtlasException ae) {
            if(atlas_core_alarm!=null){
                atlas_core_alarm.raiseDemarshalingFailed(invoker);                
            }
            throw ae;            
        }        
    }

    /**
     * Example: version 1.3 finds configuration at minor 3 under the plain layout while the path
     * root uses artifacts, so it transfers and then removes the old group; a hit at minor 1 is a
     * copy, and the old group stays.
     */
    protected void copyPreviousConfiguration() throws AtlasException {
        if (container_context.type != ContainerType.containerBP
                && container_context.type != ContainerType.containerSE
                && container_context.type != ContainerType.containerSA) {
            return;
        }
        try {
            String pathToConf = (container_context.type == ContainerType.containerBP)
                    ? "Configuration/" : "Core/Configuration/";
            Pair<Integer,String> currVer = findCurrentConfiguredMinorVersion(container_context.version.getMinor(), pathToConf);
            int minorVer = currVer.getFirst();
            // -1 means no minor version up to the current one has configuration; the same path
            // means the configuration is already in place, so nothing is copied.
            if (minorVer >= 0) {
                String oldPath = currVer.getSecond();
                String newPath = pathRoot;
                if (!oldPath.equals(newPath)) {
                    List entries = null;
                    int res = 0;
                    try {
                        entries = getLocalClient().getEntryList(newPath + pathToConf);
                    }
                    catch (MibException e) {
                        // Code 1001 is treated like an empty listing. The finally block runs even
                        // when the listing throws, so the copy is tried whenever no entries were
                        // read, and any other error then reaches the outer catch, which skips the
                        // removal.
                        if (e.getErrorCode() != 1001) {
                            throw e;
                        }
                    }
                    finally {
                        // copy the old configuration only when the new one is empty
                        if (entries == null || entries.isEmpty()) {
                            StringBuilder rep = new StringBuilder();
                            res = copyDirectory(rep, oldPath, newPath);
                            // The report drops "i@" and turns the escape sequences listed in the
                            // replace calls back into their characters before it goes to the core
                            // trace.
                            atlas_core_trace.ConfigurationTransferList(oldPath, newPath, rep.toString().replace("i@", "")
                                    .replace("&5c", "\\").replace("&2f", "/").replace("&7b", "{").replace("&3a", ":").replace("&7d", "}"));
                            if(res == 0) {
                                if (container_context.version.getMinor() == minorVer) {
                                    atlas_core_trace.SuccessfulConfigurationTransfer(oldPath, newPath);
                                } else {
                                    atlas_core_trace.SuccessfulConfigurationCopying(oldPath, newPath);
                                }
                            }
                        }
                    }
                    // Equal minor versions mean the same version moved to a new path (an artifacts
                    // or plain layout change), so the old group is removed once no item failed to
                    // copy. An older minor version is copied and left in place.
                    if(container_context.version.getMinor() == minorVer && res == 0) {
                        getLocalClient().removeGroup(oldPath);
                    }
                }
            }
        } catch (MibException e) {

        }
    }

    /**
     * Copies a group tree recursively and skips groups named with a leading "@" and the
     * Statistics, About and Status & Control groups. It returns 0 when every item copied and 1
     * otherwise; a failed item raises an alarm, and the loop goes on with the next one.
     */
    private int copyDirectory(StringBuilder report, String oldPath, String newPath) throws MibException {
        LocalClient lc = getLocalClient();        
        List<Item> items = lc.getEntryList(oldPath);
        int res = 0;
        for (Item item : items) {
            try {
                // type 1 is a group, the others are value types copied with the matching get/set pair
                switch (item.getType()) {
                    case 1:
                        if (!item.getName().startsWith("@")
                                && !item.getName().equals("Statistics")
                                && !item.getName().equals("About")
                                && !item.getName().equals("Status & Control")) {
                            // A failure in the nested copy is added to res, and a clean subgroup
                            // keeps an earlier failure at this level.
                            res |= copyDirectory(report, oldPath + item.getName() + "/",
                                    newPath + item.getName() + "/");
                        }
                        break;
                    case 13:
                        lc.setBoolValue(newPath + item.getName(),
                                lc.getBoolValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 2: {
                            String name = newPath + item.getName();
                            String val = lc.getStringValue(oldPath + item.getName(), new MibDescriptor());
                            lc.setStringValue(name, val, new MibDescriptor());
                            // When the copied string is this container's log level variable, the
                            // log level handler gets the new level at once; this requires
                            // log_level to be a LogLevelHandler.
                            if(name.equals(pathRoot + Utils.getLogLevelPath(container_context.type))) {
                                ((LogLevelHandler)log_level).onChangeLogLevel(TraceImpl.V3LogLevel.value(val));
                            }
                        }
                        break;
                    case 8:
                        lc.setIntValue(newPath + item.getName(),
                                lc.getIntValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 11:
                        lc.setFloatValue(newPath + item.getName(),
                                lc.getFloatValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 4:
                        lc.setWordValue(newPath + item.getName(),
                                lc.getWordValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 5:
                        lc.setDwordValue(newPath + item.getName(),
                                lc.getDwordValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 7:
                        lc.setShortValue(newPath + item.getName(),
                                lc.getShortValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 9:
                        lc.setLongValue(newPath + item.getName(),
                                lc.getLongValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 10:
                        lc.setInt64Value(newPath + item.getName(),
                                lc.getInt64Value(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 6:
                        lc.setDword64Value(newPath + item.getName(),
                                lc.getDword64Value(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 12:
                        lc.setDoubleValue(newPath + item.getName(),
                                lc.getDoubleValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 3:
                        lc.setByteValue(newPath + item.getName(),
                                lc.getByteValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 14:
                        lc.setTimeValue(newPath + item.getName(),
                                lc.getTimeValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 15:
                        lc.setDateValue(newPath + item.getName(),
                                lc.getDateValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 16:
                        lc.setDateTimeValue(newPath + item.getName(),
                                lc.getDateTimeValue(oldPath + item.getName(), new MibDescriptor()),
                                new MibDescriptor());
                        break;
                    case 17:
                        lc.setPasswordValue(newPath + item.getName(),
                                lc.getPasswordValue(
                                oldPath + item.getName(), new MibDescriptor()), new MibDescriptor());
                        break;
                   // Any type code not listed is copied as a custom value, with its type code
                   // passed on both the read and the write.
                   default:
                         lc.setCustomValue(newPath + item.getName(),
                                 lc.getCustomValue(oldPath + item.getName(), item.getType(), null), 
                                 item.getType(), new MibDescriptor());
                }
                // Only value items go into the report; groups show up through the items they
                // contain.
                if(item.getType() != 1) {
                    report.append(oldPath + item.getName() + "\n");
                }
            } catch (MibException e) {
                atlas_core_alarm.raiseConfigurationCopyingError(item.getName(), oldPath);
                res = 1;
            } catch (InvalidArgException e) {
                atlas_core_alarm.raiseConfigurationCopyingError(item.getName(), oldPath);
                res = 1;
            }
        }
        return res;
    }

    /**
     * Searches from minor version ver downwards and tries the artifacts path (no suffix) before
     * the plain path (with suffix) at each minor; a MibException at either listing counts as no
     * configuration. Example: current 1.3 with data only in "/BP_Foo_v1.1/" tries 3, then 2, then
     * 1 and returns (1, that path). The recursion depth is at most ver + 1.
     */
    private Pair<Integer,String> findCurrentConfiguredMinorVersion(int ver, String pathToConf) throws AtlasException {
        try {
            String path = (Utils.getApplicationContainerName()
                    + "@artifacts/"
                    + makeRootName(new StringBuilder(), container_context.type, 
                    container_context.name, 
                    new Version(container_context.version.getMajor(), ver), false) + "/");
            if (!getLocalClient().getEntryList(path + pathToConf).isEmpty()) {
                return new Pair<Integer,String>(ver, path);
            }
        }
        catch (MibException e) {}
        try {
            String path = ("/"
                    + makeRootName(container_context.type, container_context.name, 
                    new Version(container_context.version.getMajor(), ver)) + "/");
            if (!getLocalClient().getEntryList(path + pathToConf).isEmpty()) {
                return new Pair<Integer,String>(ver, path);
            }
        }
        catch (MibException e) {}
        // The search ends at version 0 whatever it found there: -1 means no configuration.
        if (ver == 0) {
            return new Pair<Integer,String>(-1, null);
        }
        ver--;
        return findCurrentConfiguredMinorVersion(ver, pathToConf);
    }
}
