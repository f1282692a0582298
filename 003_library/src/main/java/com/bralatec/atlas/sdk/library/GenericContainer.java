/*
 * Base class for containers. It keeps a static pool of container instances, grouped by root path
 * and guarded by a read-write lock, and declares the abstract accessors that subclasses supply. It
 * creates session containers in two ways: directly from an invoker container, or from a string
 * that Marshaling produces and demarshAndCreateContainer parses back into a ContainerContext. Both
 * paths pick the implementation class by container type and then apply any "log" value from the
 * invoker's data. releaseContainerEnvironment detaches the shared environment and closes it only
 * for containers that are neither SL nor session containers.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.AtlasInternalException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.Container2;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory2;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import com.bralatec.atlas.sdk.iface.containers.SessionDataManagerCreator;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.trace.ClassManager;
import com.bralatec.atlas.sdk.iface.trace.LogLevel;
import com.bralatec.atlas.sdk.iface.trace.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.local.AdvancedTrace;
import ru.bralatec.mibsdk.local.AdvancedTrace2;
import ru.bralatec.mibsdk.local.AliveRequest;
import ru.bralatec.mibsdk.local.ConnectionPointContainer;
import ru.bralatec.mibsdk.local.InstanceManager;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;
import ru.bralatec.mibsdk.local.SmartNotification;

abstract class GenericContainer implements Container2 {
	/**
	 * Environment handed to every session container created here. It is set to null by
	 * releaseContainerEnvironment, after which getFactory returns null and new session containers
	 * receive null.
	 */
	protected ContainerEnvironment fe = null;
	/**
	 * Cached result of isAtlasContainer; null means it has not been computed yet.
	 */
	private Boolean isAtlasContainer = null;

	protected ImperativeChecker imperativeChecker = null;

	// keep references to child containers (container pool)
	protected final static Map<String, Set<GenericContainer>> containers =
			new HashMap<String, Set<GenericContainer>>();
	/**
	 * One lock shared by all instances of every subclass. It guards both the containers map and
	 * the sets stored in it.
	 */
	private final static ReentrantReadWriteLock rwlock =
			new ReentrantReadWriteLock();
	private final static ReentrantReadWriteLock.ReadLock readLock =
			rwlock.readLock();
	private final static ReentrantReadWriteLock.WriteLock writeLock =
			rwlock.writeLock();

	/**
	 * Registers the container under getPathRoot() and creates the set on first use for that root.
	 * getPathRoot must return the same value here as in remove, or the entry is never dropped.
	 * Because the pool is a HashSet, adding an equal container a second time leaves one entry.
	 */
	public static void add(GenericContainer c) {
		writeLock.lock();
		try {
			Set<GenericContainer> rootContainers = containers.get(c.getPathRoot());
			if (rootContainers == null) {
				rootContainers = new HashSet<GenericContainer>();
				containers.put(c.getPathRoot(), rootContainers);
			}
			rootContainers.add(c);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Drops the root's set once it becomes empty, so the map never keeps empty sets. A container
	 * that was never added, or whose root has changed, leaves the map untouched.
	 */
	public static void remove(GenericContainer c) {
		writeLock.lock();
		try {
			Set<GenericContainer> rootContainers = containers.get(c.getPathRoot());
			if (rootContainers != null) {
				rootContainers.remove(c);
				if (rootContainers.isEmpty())
					containers.remove(c.getPathRoot());
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns a copy taken under the read lock, so callers can iterate it while other threads add
	 * or remove containers. An unknown path yields an empty set rather than null.
	 */
	public static Set<GenericContainer> get(String home_path) {
		Set<GenericContainer> res = new HashSet<GenericContainer>();
		readLock.lock();
		try {
			Set<GenericContainer> rootContainers = containers.get(home_path);
			if (rootContainers != null)
				res.addAll(rootContainers);
		} finally {
			readLock.unlock();
		}
		return res;
	}

	protected GenericContainer(ContainerEnvironment fe) {
		this.fe = fe;
	}

	/**
	 * True unless the object is an SLBaseContainer or an SLContainer.
	 */
	protected boolean notSLContainer() {
		boolean sl = (this instanceof SLBaseContainer);
		sl |= (this instanceof SLContainer);
		return !sl;
	}

	protected boolean notSessionContainer() {
		return !(this instanceof SessionContainer);
	}

	public abstract void close();

	/**
	 * fe is cleared before close is called, so a second call finds null and does nothing. SL
	 * containers and session containers only drop their reference and never close the environment.
	 */
	public void releaseContainerEnvironment() {
		ContainerEnvironment ce = fe;
		fe = null;
		if (ce != null && notSLContainer() && notSessionContainer()) {
			ce.close(getInstanceManager());
		}
	}

	public ImperativeChecker getImperativeChecker() {
		return imperativeChecker;
	}

	// abstract methods for base functionality

	/**
	 * get atlas trace mechanism
	 */
	protected abstract Trace getAtlasTrace();

	/**
	 * get atlas alarm mechanism
	 */
	protected abstract Alarm getAtlasAlarm();

	/**
	 * get container name
	 */
	protected abstract String getName();

	/**
	 * set container name
	 */
	protected abstract void setName(String n);

	/**
	 * get container version
	 */
	protected abstract Version getVersion();

	/**
	 * set container version
	 */
	protected abstract void setVersion(Version v);

	/**
	 * get container's BA name
	 */
	protected abstract String getBaName();

	/**
	 * get container's BA version
	 */
	protected abstract Version getBAVersion();

	/**
	 * get container identificator
	 */
	protected abstract String getId();

	/**
	 * get parent container name
	 */
	protected abstract String getParentName();

	/**
	 * get parent container version
	 */
	protected abstract Version getParentVersion();

	/**
	 * get parent container type
	 */
	protected abstract ContainerType getParentType();

	/**
	 * get container root folder
	 */
	protected abstract String getPathRoot();

	/**
	 * get mib trace mechanism
	 */
	protected abstract ru.bralatec.mibsdk.local.Trace getMibTrace();

	/**
	 * get mib container
	 */
	protected abstract MibContainer2 getMibContainer();

	protected abstract LocalClient getLocalClient();

	protected abstract void setLocalClient(LocalClient value);

	protected abstract void addAtlasAPIParameter(MessagePartsImpl mp);

	protected abstract AdvancedTrace getAdvancedTrace();

	protected abstract void setAdvancedTrace(AdvancedTrace at);

	protected abstract AdvancedTrace2 getAdvancedTrace2();

	protected abstract void setAdvancedTrace2(AdvancedTrace2 at2);

	protected abstract InstanceManager getInstanceManager();

	protected abstract void setInstanceManager(InstanceManager im);

	protected abstract SmartNotification getSmartNotification();

	protected abstract void setSmartNotification(SmartNotification sn);

	protected abstract ConnectionPointContainer getConnectionPointContainer();

	protected abstract void setCPC(ConnectionPointContainer c);

	protected abstract void setAliveRequest(AliveRequest a);

	protected abstract void setTrace(ru.bralatec.mibsdk.local.Trace t);

	public abstract ContainerType getType();

	protected abstract ValueCache getValueCache();

	protected abstract LogLevelInterface getLogLevel();

	protected abstract LogLevelInterface getAtlasLogLevel();

	protected abstract void setLogLevel(LogLevelInterface pureLogLevel,
			boolean isAtlasLogLevel);

	protected abstract void setValueCache(ValueCache value);

	protected abstract void setConnectionEntityCache(ConnectionEntityCache ceCache);

	protected abstract Agent_ATLAS_a getCoreAlarms();

	protected abstract Agent_ATLAS_t getCoreTraces();

	protected abstract AliveRequest getMibAliveRequest();

	protected abstract void onException(AtlasExceptionImpl e)
			throws AtlasExceptionImpl;

	protected abstract void onInternalException(AtlasInternalException internal);

	protected abstract ContainerEntityCache getContainerEntityCache();

	protected abstract boolean isImperativeVar(String var);

	protected abstract short getLogLevel(boolean isAtlas);

	protected abstract MibConnection getMibConnection();

	protected abstract ConnectionEntityCache getConnectionEntityCache();

	protected abstract StatisticsManager getStatisticsManager();

	protected abstract String getStringContextVar(BaseContainer.ContextVar name);

	protected abstract SLContainer getAtlasContainer();

	protected abstract Map<String, String> getImperativeVarPath();

	protected abstract ContainerContext getContainerContext();

	protected abstract ClassManagerImpl getClassManagerImpl();

	protected abstract Group _getMIB();

	protected abstract void checkImperativeParameters() throws AtlasException;

	protected abstract AgentState getAgentStateBase();

	protected abstract com.bralatec.atlas.sdk.iface.AliveRequest getAliveRequestBase();

	@Override
	public Container createContainer() throws AtlasException {
		return createContainer(this, null);
	}

	@Override
	public Container createContainer(String sessionId) throws AtlasException {
		return createContainer(this, sessionId);
	}

	/**
	 * A null invoker falls back to this container, and the session id comes from the invoker. An
	 * argument that is not a GenericContainer fails the cast with ClassCastException.
	 */
	@Override
	public Container createContainer(Container invoker) throws AtlasException {
		GenericContainer inv = (GenericContainer) invoker;
		if (inv == null)
			inv = this;
		String sessionId = inv.getSessionId();
		return createContainer(inv, sessionId);
	}

	/**
	 * The branch is chosen by this container's type, not the invoker's, and the new container
	 * receives this container as its base. containerSL has no case here, so it reaches default:
	 * onException gets "Invalid parameter", and if that handler does not throw, the method returns
	 * null.
	 */
	protected Container createContainer(GenericContainer invoker,
			String sessionId) throws AtlasException {
		SessionContainer container = null;
		switch (getType()) {
		case containerApplication:
			container =
					new ApplicationSessionContainerImpl(this, invoker, sessionId, fe);
			break;
		case containerBA:
			container =
					new BASessionContainerImpl(this, invoker, sessionId, fe);
			break;
		case containerBP:
			container =
					new BPSessionContainerImpl(this, invoker, sessionId, fe);
			break;
		case containerPortlet:
			container =
					new PortletSessionContainerImpl(this, invoker, sessionId, fe);
			break;
		case containerSA:
			container =
					new SASessionContainerImpl(this, invoker, sessionId, fe);
			break;
		case containerSE:
			container =
					new SESessionContainerImpl(this, invoker, sessionId, fe);
			break;
		default:
			// throw exception
			onException(new AtlasExceptionImpl("Invalid parameter"));
			return null;
		}
		// create new log_level from invoker
		String logLevel = invoker.getContainerInfo().getValueOfKey("log");
		// The invoker's "log" value must parse as a short, so "3" becomes LogLevel.fromNumber(3).
		// A non-numeric value throws NumberFormatException out of this method after the container
		// has already been built.
		if (logLevel != null) {
			container.setLogLevel(LogLevel.fromNumber(Short
					.parseShort(logLevel)));
		}
		return container;
	}

	public Container demarshAndCreateContainer(String invoker)
			throws AtlasException {
		GenericContainer base = this;
		// Walks the getBaseContainer chain until it reaches a container that is not a session
		// container. That root's type selects the implementation, while the new container is still
		// given this as its base.
		while (base instanceof SessionContainer)
			base = ((SessionContainer) base).getBaseContainer();
		SessionContainer container = null;
		ContainerContext cc = new ContainerContext();
		try {
			// Indices follow the argument order of Marshaling's createSessionData call. Index 2
			// holds the home path, which is not restored.
			String[] parsed = SessionDataManagerImpl.getStandartSessionData(invoker);

			// An empty type string gives a null type. An unknown name throws
			// IllegalArgumentException, which the catch below wraps.
			cc.type = parsed[0].isEmpty() ? null : ContainerType.valueOf(parsed[0]);
			cc.session_id = parsed[1];
			// ignore parsed[2] because it is home path
			cc.ba_name = parsed[3];
			String strVersion = parsed[4];
			// An empty string means no version, mirroring Marshaling, which writes "" for a null
			// version. For example, null is written as "" and read back as null.
			cc.ba_version = strVersion.length() > 0?new Version(strVersion):null;

			cc.name = parsed[5];
			strVersion = parsed[6];
			cc.version = strVersion.length() > 0?new Version(strVersion):null;
			cc.id = parsed[7];
			cc.parent_name = parsed[8];
			strVersion = parsed[9];
			cc.parent_version = strVersion.length() > 0?new Version(strVersion):null;
			cc.parent_id = parsed[10];
			cc.top_bp_name = parsed[11];

			cc.keyValueSet = SessionDataManagerCreator.getOne().getKeysValues(invoker);
		} catch (Throwable err) {
			AtlasExceptionImpl ex =
				    new AtlasExceptionImpl("Can't demarsh container. Data = " + invoker + "\nError: "
							+ err.getMessage());
			onException(ex);
			throw ex;
		}
		// create session container by base container type
		switch (base.getType()) {
		case containerBA:
			container = new BASessionContainerImpl(this, cc, fe);
			break;
		case containerBP:
			container = new BPSessionContainerImpl(this, cc, fe);
			break;
		case containerPortlet:
			container = new PortletSessionContainerImpl(this, cc, fe);
			break;
		case containerSA:
			container = new SASessionContainerImpl(this, cc, fe);
			break;
		case containerSE:
			container = new SESessionContainerImpl(this, cc, fe);
			break;
		case containerSL:
			container = new SLSessionContainerImpl(this, cc, fe);
			break;
		// Any type not listed above, including the application type, produces an application
		// session container.
		default:
			// application
			container = new ApplicationSessionContainerImpl(this, cc, fe);
			break;
		}
		// create new log_level from invoker
		String logLevel =
				SessionDataManagerCreator.getOne().getValueOfKey(invoker, "log");
		// Reads "log" straight from the marshaled string rather than from the parsed keyValueSet.
		// It needs the same numeric format as in createContainer.
		if (logLevel != null) {
			container.setLogLevel(LogLevel.fromNumber(Short
					.parseShort(logLevel)));
		}

		return container;
	}

	/**
	 * Inverse of demarshAndCreateContainer. It writes null versions as "" and takes the home path
	 * from getPathRoot() instead of the context. cc.type must be non-null, or name() throws
	 * NullPointerException.
	 */
	public String Marshaling() {
		ContainerContext cc = getContainerContext();
		return SessionDataManagerImpl.createSessionData(cc.type.name(),
				cc.session_id, getPathRoot(), cc.ba_name, cc.ba_version != null?cc.ba_version.toString():"", cc.name,
				cc.version != null?cc.version.toString():"", cc.id, cc.parent_name, cc.parent_version != null?cc.parent_version.toString():"",
				cc.parent_id, cc.top_bp_name, cc.keyValueSet);
	};

	/**
	 * Computed on the first call and cached afterwards, so a name change later is not seen.
	 * getName() must be non-null on that first call.
	 */
	protected boolean isAtlasContainer() {
		if (isAtlasContainer != null)
			return isAtlasContainer;
		isAtlasContainer = getName().equals(ContainersFactoryImpl.getAtlasApplicationName());
		return isAtlasContainer;
	}

	/**
	 * Returns null once releaseContainerEnvironment has run.
	 */
	public ContainersFactory2 getFactory() {
		return fe == null ? null : fe.getFactory();
	}

	public ClassManager getClassManager() {
		return getClassManagerImpl();
	}

	/**
	 * Exposes the MIB container as a plain Object.
	 */
	public Object getMibSdkConnection() {
		return getMibContainer();
	}

}
