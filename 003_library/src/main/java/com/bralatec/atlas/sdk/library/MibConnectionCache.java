/*
 * Keeps one native MIB connection per application name and short version, shares it among callers
 * by reference counting, and hands its native interfaces and per-home-path caches to containers.
 * getContainer creates or reuses a MibConnectionWrapper and registers it in two maps guarded by
 * one read-write lock, one keyed by name plus short version and one by its MibContainer2. The
 * per-container getters then resolve a wrapper through the second map. Each wrapper holds the
 * native interfaces and one service container per home path, which owns value, entity and
 * notification caches, log-level handlers and a lazily built statistics manager. close drops a
 * reference and, at zero, unregisters the wrapper under the write lock and tears it down after the
 * lock is released.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.AdvancedTrace;
import ru.bralatec.mibsdk.local.AdvancedTrace2;
import ru.bralatec.mibsdk.local.AliveRequest;
import ru.bralatec.mibsdk.local.ConnectionPointContainer;
import ru.bralatec.mibsdk.local.InitInfo;
import ru.bralatec.mibsdk.local.InstanceManager;
import ru.bralatec.mibsdk.local.InstanceManager2;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;
import ru.bralatec.mibsdk.local.Resurrection;
import ru.bralatec.mibsdk.local.SmartNotification;
import ru.bralatec.mibsdk.local.Trace;

/**
 * Shared between threads: lookups take the read lock, and inserts, evictions and removals take the
 * write lock.
 */
class MibConnectionCache {
	
	/**
	 * Guards connections and connections_map. Methods that hold the read lock and must insert or
	 * evict release it, take the write lock and recheck. They then take the read lock again before
	 * releasing the write lock, so their final read unlock stays balanced.
	 */
	private final ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock read_rwlock = rwlock.readLock();
	private final ReentrantReadWriteLock.WriteLock write_rwlock = rwlock.writeLock();

	/**
	 * Wrappers keyed by application name concatenated with Version.toStringShort(). getMCW treats
	 * a different full version under the same key as a conflict.
	 */
	private final Map<String, MibConnectionWrapper> connections = new HashMap<String, MibConnectionWrapper>();
	/**
	 * The same wrappers indexed by their MibContainer2, used by every per-container lookup below.
	 */
	private final Map<MibContainer2, MibConnectionWrapper> connections_map = new HashMap<MibContainer2, MibConnectionWrapper>();
	/**
	 * Static prefix placed before the application name when a new wrapper is created; while it is
	 * null the name is used as given.
	 */
	private static String atomsPrefix = null;

	/**
	 * One native connection: the MibContainer2, its InstanceManager2 with class and instance
	 * descriptors, the interfaces fetched from the container, and one service container per home
	 * path. A reference count and a close timestamp track its use.
	 */
	private class MibConnectionWrapper {
		private MibContainer2 m_mibContainer = null;
		private boolean connected = false;
        private InstanceManager2 m_InstanceManager = null;
        private InstanceDescriptor m_InstanceDescriptor = null;
        private ClassDescriptor m_ClassDescriptor = null;
        private String m_appName;
        private String m_appVersion;
        private boolean m_deleted = false;
		/**
		 * Millisecond time of the last close(). Interface and cache getters reset it to 0, and
		 * compareTimestamp reads 0 as not closed.
		 */
		private long m_close_time;

		private LocalClient mib_local_client = null;
		private AdvancedTrace2 advanced_trace2 = null;
		private ConnectionPointContainer cpc = null;
		private AliveRequest alive_request = null;
		private Trace trace = null;
		private AdvancedTrace advanced_trace = null;
		private InstanceManager instance_manager = null;
		private SmartNotification smart_notification = null;
		private Resurrection resurrection = null;

		/**
		 * Guards service_containers only; the wrapper's other fields are not accessed under it.
		 */
		private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
		private ReentrantReadWriteLock.ReadLock read_lock = rwlock.readLock();
		private ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();

		/**
		 * Serves both as the log level reader given to containers and as the handler that
		 * log-level caches call on a change. It is volatile, so a change made on one thread is
		 * seen by readers on others without locking. It starts at the "minimum" level.
		 */
		private class MCWLogLevel implements LogLevelInterface, LogLevelHandler {
			private volatile short log_level;

			private MCWLogLevel() {
				log_level = TraceImpl.V3LogLevel.value("minimum");
			}

			public short getLogLevel() {
				return log_level;
			}

			public void onChangeLogLevel(Short ll) {
				log_level = ll;
			}
		}

		/**
		 * Per-home-path services sharing the wrapper's LocalClient: a value cache, an entity cache
		 * built on it, a notification handler over both, and two log-level holders registered with
		 * the environment and atlas caches. It also owns an optional statistics manager built on
		 * first request.
		 */
		private class MCWServiceContainer {
			private StatisticsConfiguration statisticsConfiguration = null;
			private StatisticsManagerImpl statistics_manager = null;
			/**
			 * Guards statistics_manager and statisticsConfiguration during lazy creation.
			 */
			private ReentrantReadWriteLock sm_rwlock = new ReentrantReadWriteLock();
			private ReentrantReadWriteLock.ReadLock sm_read_lock = sm_rwlock.readLock();
			private ReentrantReadWriteLock.WriteLock sm_write_lock = sm_rwlock.writeLock();

			private ValueCache value_cache = null;
			private ConnectionEntityCache entity_storage = null;
			private NotificationsHandler notify_handler = null;

			private String homepath;
			private LocalClient lc;
			private MCWLogLevel log_level = new MCWLogLevel();
			private MCWLogLevel atlas_log_level = new MCWLogLevel();
			private String log_level_path;
			private ContainerEnvironment fe;
			private String component_name;  // for logging level cache

			private String getComponentName4AtlasLogLevelCache(ContainerType cont_type) {
				String c_name = homepath;
				if (cont_type == ContainerType.containerSL) {
					// Searches the shortened string again on each pass. 7 is the length of
					// "/@libs/", so the cut starts right after the marker.
					for (int index = c_name.indexOf("/@libs/"); index >= 0; index = c_name.indexOf("/@libs/")) {
						c_name = c_name.substring(index + 7);
					}
				}
				c_name = (c_name.charAt(0) == '/' ? c_name.substring(1) : c_name);
				int slash_index = c_name.indexOf("/");
				if (slash_index > 0) {
					c_name = c_name.substring(0, slash_index);
				}
				return c_name;
			}

			/**
			 * Order matters: the entity cache needs the value cache, and the notification handler
			 * needs both. The statistics manager is not built here; the first getStatisticsManager
			 * call builds it and links it to notify_handler.
			 */
			@SuppressWarnings("ResultOfObjectAllocationIgnored")
			private MCWServiceContainer(LocalClient lc, SmartNotification sn, String homepath, Version version,
					ContainerType cont_type, ContainerEnvironment fe) {
				this.homepath = homepath;
				this.lc = lc;
				this.fe = fe;
				try {
					// A failure to create the group is ignored and construction goes on.
					this.lc.createGroup(homepath);
				} catch(MibException ex) {}

				value_cache = new ValueCache(lc);
				entity_storage = new ConnectionEntityCache(lc, value_cache, homepath);
				// Добавляем потом statistics_manager
				notify_handler = new NotificationsHandler(homepath, sn, lc, value_cache, entity_storage, fe);
				// Registers log_level under homepath plus the container type's log-level path, so
				// later changes at that path reach it. close removes it by the same path.
				log_level_path = homepath + Utils.getLogLevelPath(cont_type);
				fe.getLogLevelCache().addLogLevelHandler(log_level_path, log_level);

				component_name = getComponentName4AtlasLogLevelCache(cont_type);
				AtlasLogLevelCache.addLogLevelHandler(lc, component_name, atlas_log_level);

				try {
					// Reads the current level once; if the read or the conversion throws, the
					// "minimum" default stays.
					log_level.onChangeLogLevel(TraceImpl.V3LogLevel.value(lc.getStringValue(log_level_path, null)));
				} catch(Throwable ex) {}

				DebugOptions.loadValues(lc);

				// Home paths starting with "/CMP_Agent_v" get no About/Version value and no
				// StatisticsConfiguration. statisticsConfiguration then stays null, so
				// getStatisticsManager's build step throws inside its try and returns null.
				if(!homepath.startsWith("/CMP_Agent_v")) {
					createAbout(homepath, version);
					statisticsConfiguration = new StatisticsConfiguration(this.homepath, this.lc);
				}
			}

			/**
			 * Unregisters both log-level handlers by the keys used in the constructor. It then
			 * closes the notification handler and any statistics manager, and empties the entity
			 * cache.
			 */
			private void close() {
				AtlasLogLevelCache.removeLogLevelHandler(component_name, atlas_log_level);
				fe.getLogLevelCache().removeLogLevelHandler(log_level_path);
				if(fe != null)
					fe = null;
				notify_handler.close();
				if(statistics_manager != null) statistics_manager.close();
				entity_storage.clear();
				value_cache = null;
				entity_storage = null;
				lc = null;
			}

			/**
			 * Returns the shared statistics manager, building it with the given interval on the
			 * first call. Later calls return the same one and ignore statistics_interval. Any
			 * failure yields null.
			 */
			private StatisticsManager getStatisticsManager(int statistics_interval) {
				StatisticsManager res = null;
				sm_read_lock.lock();
				try {
					if(statistics_manager != null) {
						res = statistics_manager;
					} else {
						// A thread holding the read lock cannot acquire the write lock, so the
						// read lock is dropped first. Another thread may build the manager in
						// between, hence the recheck.
						sm_read_lock.unlock();
						sm_write_lock.lock();
						try {
							if(statistics_manager == null) {
								// An invalidated configuration is replaced with a fresh one read
								// from homepath before it is handed to the manager.
								if(statisticsConfiguration.isInvalide())
									statisticsConfiguration = new StatisticsConfiguration(homepath, lc);
								// The manager receives the wrapper's atlas_container cast to
								// GenericContainer; another type throws, and the call returns
								// null.
								statistics_manager = new StatisticsManagerImpl(homepath, lc, (GenericContainer)atlas_container,
										statistics_interval, statisticsConfiguration);
								notify_handler.setStatisticsManager(statistics_manager);
							}
							res = statistics_manager;
						} catch(Throwable ex) {
						} finally {
							// Retakes the read lock before releasing the write lock, which the
							// lock permits, so the outer finally's unlock is balanced.
							sm_read_lock.lock();
							sm_write_lock.unlock();
						}
					}
				} catch(Throwable ex) {
				} finally {
					sm_read_lock.unlock();
				}
				return res;
			}

			private ValueCache getValueCache() {
				return value_cache;
			}

			private ConnectionEntityCache getConnectionEntityCache() {
				return entity_storage;
			}

			/**
			 * Called from the wrapper's setInterfaces after the native interfaces have been set on
			 * the container.
			 */
			private void setInterfaces(GenericContainer base_container) {
				base_container.setLogLevel(log_level, false);
				base_container.setLogLevel(atlas_log_level, true);
				base_container.setValueCache(value_cache);
				base_container.setConnectionEntityCache(entity_storage);
			}
		}

		/**
		 * Maps home path to service container. The constructor and add_service fill it and delete
		 * empties it.
		 */
		private Map<String, MCWServiceContainer> service_containers = new HashMap<String, MCWServiceContainer>();

		private SLContainer atlas_container = null;

		private String m_appVersionShort;

		private final Object count_lock = new Object();
		/**
		 * Starts at 1 for the caller that created the wrapper. getContainer adds one per reuse,
		 * and the cache's close methods remove one.
		 */
		private long object_count = 1;

		/**
		 * Returns the count after the change; the monitor keeps the update and the read together,
		 * as in release.
		 */
		protected long addRef() {
			long count;
			synchronized (count_lock) {
				object_count++;
				count = object_count;
			}
			return count;
		}

		protected long release() {
			long count;
			synchronized (count_lock) {
				object_count--;
				count = object_count;
			}
			return count;
		}

		protected long getRefCount() {
			long object_count;
			synchronized (count_lock) {
				object_count = this.object_count;
			}
			return object_count;
		}

		private ContainerEnvironment fe = null;

        /**
         * Creates the native container. If it provides an InstanceManager2, the constructor
         * registers the application and collects its descriptors, its interfaces and a service
         * container for homepath. Otherwise nothing else is set and connected stays false.
         */
        private MibConnectionWrapper(
				String name, Version version, String homepath, ContainerType cont_type,
				ContainerEnvironment fe)
					throws MibException, InvalidArgException, AtlasException {
            m_appName = name;
			this.fe = fe;
            m_appVersion = version.toString();
			m_appVersionShort = version.toStringShort();
			m_close_time = 0;
            m_mibContainer = new MibContainer2();
			m_InstanceManager = m_mibContainer.getInstanceManager2();
			if (m_InstanceManager != null) {
				InitInfo ii = null;
				try {
					resurrection = m_mibContainer.getResurrection();
					resurrection.setResurrection(0x2f);

					long flags = Utils.getConnectionFlags(cont_type);

					// For BP and SE containers, option 15 is set to a single zero byte before
					// init; a failure there is ignored.
					if (cont_type == ContainerType.containerBP || cont_type == ContainerType.containerSE) {
						byte[] off = new byte[1];
						off[0] = 0; // нулевой байт - признак
						try {
							m_mibContainer.getLocalClient().setOption(15, off);
						} catch(MibException ex) {
						}
					}

					String nameWithSuffix = Utils.getAppWithSuffix(name);
					m_InstanceManager.init(nameWithSuffix, m_appVersion, name, m_appVersion, nameWithSuffix, homepath, flags);
					// Set only after init returns, so the finally block can tell a failed init
					// from a failure in a later step.
					connected = true;
					ii = m_InstanceManager.getInitInfo();
					m_ClassDescriptor = ii.getClassDescriptor();
					m_InstanceDescriptor = ii.getInstanceDescriptor();

					mib_local_client = m_mibContainer.getLocalClient();
					advanced_trace2 = m_mibContainer.getAdvancedTrace2();
					cpc = m_mibContainer.getConnectionPointContainer();
					alive_request = m_mibContainer.getAliveRequest();
					trace = m_mibContainer.getTrace();
					advanced_trace = m_mibContainer.getAdvancedTrace();
					instance_manager = m_mibContainer.getInstanceManager();
					smart_notification = m_mibContainer.getSmartNotification();

					// The first home path's service container is created here; further ones come
					// through add_service.
					service_containers.put(
							homepath, new MCWServiceContainer(
								mib_local_client, smart_notification, homepath, version, cont_type, fe));
				} finally {
					// The InitInfo is only needed to read the descriptors, so it is deleted
					// whether or not init succeeded.
					if (ii != null)
						ii.delete();
					// A failed init leaves no wrapper to close, so its native objects go now.
					if (!connected)
						delete();
				}
			}
        }

		/**
		 * Adds a service container for another home path. Returns true only if a new one was
		 * created, and false if the path already had one or creation threw.
		 */
		protected boolean add_service(
					String appHomePath, Version version, ContainerType cont_type) {
			boolean result = true;
			read_lock.lock();
			try {
				MCWServiceContainer sc = service_containers.get(appHomePath);
				if (sc != null) {
					result = false;
				} else {
					// Upgrades to the write lock and looks again, since another thread may have
					// added the path in between.
					read_lock.unlock();
					write_lock.lock();
					try {
						sc = service_containers.get(appHomePath);
						if (sc == null) {
							service_containers.put(
								appHomePath,
								new MCWServiceContainer(
										mib_local_client, smart_notification,
										appHomePath, version, cont_type, fe));
						} else {
							result = false;
						}
					} catch(Throwable ex) {
						result = false;
					} finally {
						// Downgrades so the outer finally releases a lock this thread still holds.
						read_lock.lock();
						write_lock.unlock();
					}
				}
			} catch(Throwable ex) {
				result = false;
			} finally {
				read_lock.unlock();
			}
			return result;
		}

		/**
		 * Writes the full version at root + "About/Version", so root is expected to end with a
		 * slash: "/App/" gives "/App/About/Version". Write failures are ignored.
		 */
		private void createAbout(String root, Version version) {
			try {
				String path = root + "About/Version";
				mib_local_client.setStringValue(path, version.toString(),
						null, 2);
			} catch(MibException ex) {}
		}

		/**
		 * Wires a container to this connection. It sets the native interfaces, then the service
		 * container's log levels and caches for homepath. It then stores the class and instance
		 * descriptors in the environment's caches under hash keys built from the app name and
		 * version.
		 */
		private void setInterfaces(String homepath, GenericContainer base_container) {
			m_close_time = 0;
			base_container.setLocalClient(mib_local_client);
			base_container.setAdvancedTrace2(advanced_trace2);
			base_container.setCPC(cpc);
			base_container.setAliveRequest(alive_request);
			base_container.setTrace(trace);
			base_container.setAdvancedTrace(advanced_trace);
			base_container.setInstanceManager(instance_manager);
			base_container.setSmartNotification(smart_notification);
			read_lock.lock();
			try {
				// An unknown homepath throws here and the exception is swallowed, so the container
				// gets no caches, but the descriptors are still registered.
				service_containers.get(homepath).setInterfaces(base_container);
			} catch(Throwable ex) {
			} finally {
				read_lock.unlock();
			}
			ClassDescriptorsCache cdc = base_container.fe.getClassDescriptorsCache();
			long classKey = ClassManagerImpl.getClassDescriptorKeyHash(m_appName, m_appName, m_appVersion);
			cdc.put(classKey, m_ClassDescriptor);
			InstanceDescriptorCache idc = base_container.fe.getInstanceDescriptorCache();
			// The instance key uses the class descriptor's pointer, so it must come from the same
			// m_ClassDescriptor stored above.
			long instanceKey = ClassManagerImpl.getInstanceDescriptorKeyHash(ClassDescriptor.getPointer(m_ClassDescriptor), m_appName);
			idc.put(instanceKey, m_InstanceDescriptor);
		}

		/**
		 * Like the other interface and cache getters, this resets m_close_time to 0, marking the
		 * connection as in use again.
		 */
		protected LocalClient getLocalClient() {
			m_close_time = 0;
			return mib_local_client;
		}

		protected AdvancedTrace2 getAdvancedTrace2() {
			m_close_time = 0;
			return advanced_trace2;
		}

		protected ConnectionPointContainer getConnectionPointContainer() {
			m_close_time = 0;
			return cpc;
		}

		protected AliveRequest getAliveRequest() {
			m_close_time = 0;
			return alive_request;
		}

		protected Trace getTrace() {
			m_close_time = 0;
			return trace;
		}

		protected AdvancedTrace getAdvancedTrace() {
			m_close_time = 0;
			return advanced_trace;
		}

		protected InstanceManager getInstanceManager() {
			m_close_time = 0;
			return instance_manager;
		}

		protected SmartNotification getSmartNotification() {
			m_close_time = 0;
			return smart_notification;
		}

		/**
		 * Delegates to the home path's service container; an unknown path throws inside the try
		 * and gives null. getValueCache and getEntityStorage below work the same way.
		 */
		public StatisticsManager getStatisticsManager(String homepath, int statistics_interval) {
			m_close_time = 0;
			StatisticsManager res = null;
			read_lock.lock();
			try {
				res = service_containers.get(homepath).getStatisticsManager(statistics_interval);
			} catch(Throwable ex) {
			} finally {
				read_lock.unlock();
			}
			return res;
		}

		public ValueCache getValueCache(String homepath) {
			m_close_time = 0;
			ValueCache res = null;
			read_lock.lock();
			try {
				res = service_containers.get(homepath).getValueCache();
			} catch(Throwable ex) {
			} finally {
				read_lock.unlock();
			}
			return res;
		}

		public ConnectionEntityCache getEntityStorage(String homepath) {
			m_close_time = 0;
			ConnectionEntityCache res = null;
			read_lock.lock();
			try {
				res = service_containers.get(homepath).getConnectionEntityCache();
			} catch(Throwable ex) {
			} finally {
				read_lock.unlock();
			}
			return res;
		}

		/**
		 * The home path is not used; each wrapper keeps a single atlas container.
		 */
		public SLContainer getAtlasContainer(String homepath) {
			m_close_time = 0;
			return atlas_container;
		}

		public void setAtlasContainer(SLContainer atlas_container) {
			this.atlas_container = atlas_container;
		}

		@Override
		public String toString() {
			Date date = new Date();
			return date.toString() + " - " + m_appName + " " + m_appVersion + " container " +
					(m_mibContainer == null ? "null" : m_mibContainer.toString()) + " close timestamp " +
					String.valueOf(m_close_time);
		}

		/**
		 * An overload, not an override of Object.equals: it compares the container by identity.
		 */
		public boolean equals(MibContainer2 obj) {
			return m_mibContainer == obj;
		}

		/**
		 * Milliseconds since close, or -1 while m_close_time is 0. Example: closed at 1000 and
		 * asked at 1500 gives 500.
		 */
		public long compareTimestamp(long timestamp) {
			return m_close_time > 0 ? timestamp - m_close_time : -1;
		}

		/**
		 * Releases the native objects if the wrapper is collected without close or delete;
		 * delete's flag makes a second run a no-op.
		 */
		@Override
		@SuppressWarnings("deprecation")
        protected void finalize() throws Throwable {
            delete();
            super.finalize();
        }

		/**
		 * Records the close time before releasing everything through delete.
		 */
		public void close() {
			m_close_time = System.currentTimeMillis();
			delete();
		}

        /**
         * Runs once. The m_deleted flag is set under the monitor, so a later close or finalize
         * returns early. The interfaces and descriptors exist only if init succeeded (connected);
         * otherwise only the native container and the instance manager are released.
         */
        public void delete() {
			synchronized(this) {
				if (m_deleted)
					return;
				m_deleted = true;
			}
			// Service containers and the atlas container are closed before the native objects
			// below, since their caches were built on mib_local_client.
			Set<Entry<String, MCWServiceContainer>> entries = service_containers.entrySet();
			for(Entry<String, MCWServiceContainer> entry : entries) {
				entry.getValue().close();
			}
			service_containers.clear();

			if(atlas_container != null) {
				atlas_container.close();
				atlas_container = null;
			}

			if(fe != null) fe =null;

			// The resurrection object can exist even after a failed init, so it is released in
			// both branches.
			if (resurrection != null) {
				resurrection.delete();
				resurrection = null;
			}
			// done() is called on the container before any handle is deleted.
			if (connected) {
				m_mibContainer.done();
				m_mibContainer.delete();
				m_InstanceDescriptor.delete();
				m_InstanceDescriptor = null;
				m_ClassDescriptor.delete();
				m_ClassDescriptor = null;
				m_InstanceManager.delete();
				m_InstanceManager = null;
				mib_local_client.delete();
				mib_local_client = null;
				advanced_trace2.delete();
				advanced_trace2 = null;
				cpc.delete();
				cpc = null;
				alive_request.delete();
				alive_request = null;
				trace.delete();
				trace = null;
				advanced_trace.delete();
				advanced_trace = null;
				instance_manager.delete();
				instance_manager = null;
				smart_notification.delete();
				smart_notification = null;
			} else {
				m_mibContainer.delete();
				if (m_InstanceManager != null) {
					m_InstanceManager.delete();
					m_InstanceManager = null;
				}
			}
        }

        public MibContainer2 getContainer() {
			m_close_time = 0;
            return m_mibContainer;
        }

        public InstanceDescriptor getInstanceDescriptor() {
            return m_InstanceDescriptor;
        }

        public ClassDescriptor getClassDescriptor() {
            return m_ClassDescriptor;
        }

        public String getName() {
            return m_appName;
        }

		public String getVersion() {
			return m_appVersion;
		}

		public String getVersionShort() {
			return m_appVersionShort;
		}
    }

	/**
	 * Set through setListener; delete resets it to null.
	 */
	private MibConnectionListener connection_listener = null;

	/**
	 * Lists each cached wrapper on its own line under the read lock, headed by the current date
	 * and thread name.
	 */
	@Override
	public String toString() {
		Date date = new Date();
		String ret = date.toString() + " " + Thread.currentThread().getName() + " - connections pool --<\n";
		read_rwlock.lock();
		try {
			Set<Entry<String, MibConnectionWrapper>> entries = connections.entrySet();
			Iterator<Entry<String, MibConnectionWrapper>> it = entries.iterator();
			while(it.hasNext())
				ret += it.next().getValue().toString() + "\n";
		} finally {
			read_rwlock.unlock();
		}
		ret += ">--";
		return ret;
	}

	/**
	 * Each per-container getter below resolves the wrapper through connections_map under the read
	 * lock and returns null for an unknown container. The wrapper-level getter also marks the
	 * connection as in use.
	 */
	public LocalClient getLocalClient(MibContainer2 mc) {
		LocalClient res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getLocalClient();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public AdvancedTrace2 getAdvancedTrace2(MibContainer2 mc) {
		AdvancedTrace2 res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getAdvancedTrace2();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public ConnectionPointContainer getConnectionPointContainer(MibContainer2 mc) {
		ConnectionPointContainer res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getConnectionPointContainer();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public AliveRequest getAliveRequest(MibContainer2 mc) {
		AliveRequest res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getAliveRequest();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public Trace getTrace(MibContainer2 mc) {
		Trace res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getTrace();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public AdvancedTrace getAdvancedTrace(MibContainer2 mc) {
		AdvancedTrace res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getAdvancedTrace();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public InstanceManager getInstanceManager(MibContainer2 mc) {
		InstanceManager res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getInstanceManager();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public SmartNotification getSmartNotification(MibContainer2 mc) {
		SmartNotification res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getSmartNotification();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	/**
	 * homepath selects the service container; an unknown path also gives null.
	 */
	public StatisticsManager getStatisticsManager(MibContainer2 mc, String homepath, int statistics_interval) {
		StatisticsManager res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getStatisticsManager(homepath, statistics_interval);
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public ValueCache getValueCache(MibContainer2 mc, String homepath) {
		ValueCache res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getValueCache(homepath);
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public ConnectionEntityCache getEntityStorage(MibContainer2 mc, String homepath) {
		ConnectionEntityCache res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getEntityStorage(homepath);
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	/**
	 * Does nothing for an unknown container.
	 */
	public void setInterfaces(MibContainer2 mc, String homepath, GenericContainer base_container) {
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null) 
				mcw.setInterfaces(homepath, base_container);
		} finally {
			read_rwlock.unlock();
		}
	}

	/**
	 * Returns the new count, or 0 when the container is unknown.
	 */
	public long addRef(MibContainer2 mc) {
		long res = 0;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.addRef();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	/**
	 * Only decrements. Unlike close, reaching zero here neither unregisters nor closes the
	 * wrapper, and an unknown container also gives 0.
	 */
	public long release(MibContainer2 mc) {
		long res = 0;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.release();
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public SLContainer getAtlasContainer(MibContainer2 mc, String homepath) {
		SLContainer res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				res = mcw.getAtlasContainer(homepath);
		} finally {
			read_rwlock.unlock();
		}
		return res;
	}

	public void setAtlasContainer(SLContainer atlas_container, MibContainer2 mc) {
		read_rwlock.lock();
		try {
			MibConnectionWrapper mcw = connections_map.get(mc);
			if(mcw != null)
				mcw.setAtlasContainer(atlas_container);
		} finally {
			read_rwlock.unlock();
		}
	}

	/**
	 * The caller must hold the read lock, since the eviction path releases and retakes it. Returns
	 * the cached wrapper when the full version matches, or null when none is cached. When the
	 * short version matches but the full version differs, an unreferenced wrapper is evicted and
	 * closed and null is returned; a referenced one causes an AtlasExceptionImpl.
	 */
	private MibConnectionWrapper getMCW(String appName, Version version)
			throws MibException, AtlasExceptionImpl  {
		String app = appName + version.toStringShort();
		MibConnectionWrapper mc = connections.get(app);
		if (mc != null && !mc.m_appVersion.equals(version.toString())) {
			long ref_count = mc.getRefCount();
			if (ref_count == 0) {
				try {
					read_rwlock.unlock();
					write_rwlock.lock();
					// The count is read again under the write lock, since a reference may have
					// been added while no lock was held.
					ref_count = mc.getRefCount();
					if (ref_count == 0) {
						connections_map.remove(mc.getContainer());
						connections.remove(app);
						mc.close();
						mc = null;
					}
				} finally {
					read_rwlock.lock();
					write_rwlock.unlock();
				}
			}
			// Reached only when the count was positive at the first read or at the recheck, so mc
			// is still set.
			if (ref_count > 0) {
				throw new AtlasExceptionImpl(
					"Cannot create MIB connection for " +
							appName + " " + version.toString() +
							" \ncontainer with connection " +
							mc.m_appName + " " + mc.m_appVersion +
							" already exist.");
			}
		}
		return mc;
	}

	/**
	 * Returns the container for appName and version, plus a flag that is true only when this call
	 * created the connection. A reused connection gets one more reference; a new one starts with
	 * one.
	 */
	protected Pair<MibContainer2, Boolean> getContainer(
			String appName, Version version, String appHomePath,
			ContainerType cont_type, ContainerEnvironment fe)
				throws MibException, InvalidArgException, AtlasException {
		Boolean init = false;
		MibContainer2 res = null;
		read_rwlock.lock();
		try {
			String app = appName + version.toStringShort();
			MibConnectionWrapper mc = getMCW(appName, version);
			if (mc != null) {
				mc.addRef();
			} else {
				// Upgrades with a second lookup, so two threads asking for the same app at once
				// create only one wrapper.
				read_rwlock.unlock();
				write_rwlock.lock();
				try {
					// Проверяем существует ли контейнер
					// после блокировки record'а на запись
					mc = getMCW(appName, version);
					if (mc != null) {
						mc.addRef();
					} else {
						try {
							// The wrapper's name carries atomsPrefix when it is set, while the map
							// key uses the unprefixed name.
							mc = new MibConnectionWrapper(
									prefixAppName(appName), version,
									appHomePath, cont_type, fe);
							init = true;
						} catch(MibException ex) {
							throw(ex);
						} catch(InvalidArgException ex) {
							throw(ex);
						}
						// Registered in both maps only after construction succeeds. A constructor
						// exception propagates and leaves both maps unchanged.
						connections.put(app, mc);
						connections_map.put(mc.getContainer(), mc);
					}
				} finally {
					// Downgrades before releasing the write lock, so the outer finally's unlock is
					// balanced.
					read_rwlock.lock();
					write_rwlock.unlock();
				}
			}
			res = mc.getContainer();
		} finally {
			read_rwlock.unlock();
		}
		return new Pair<>(res, init);
	}

	/**
	 * Attaches another home path to an existing connection and adds a reference. If the container
	 * is unknown, the result is (null, false). init is false when the home path was already
	 * registered or its service container could not be created.
	 */
	protected Pair<MibContainer2, Boolean> getContainer(
			MibContainer2 mib_cont, String appHomePath,
			Version version, ContainerType cont_type) throws MibException, InvalidArgException {
		Boolean init = false;
		MibContainer2 res = null;
		read_rwlock.lock();
		try {
			MibConnectionWrapper mc = connections_map.get(mib_cont);
			if(mc != null) {
				// A reference is added even when add_service returns false, so each such call
				// needs a matching close.
				mc.addRef();
				init = mc.add_service(appHomePath, version, cont_type);
				res = mc.getContainer();
			}
		} finally {
			read_rwlock.unlock();
		}
		return new Pair<>(res, init);
	}

	/**
	 * Drops one reference of the wrapper found by appName + appVersion, so appVersion must be in
	 * the short form used as the key. At zero, the wrapper is removed from both maps under the
	 * write lock and closed after the lock is released, so native teardown does not block other
	 * callers.
	 */
	protected void close(String appName, String appVersion) throws MibException {
		write_rwlock.lock();
		MibConnectionWrapper mc = null;
		long ref_count = -1;
		try {
			String app = appName + appVersion;
			mc = connections.get(app);
			if(mc != null) {
				ref_count = mc.release();
				if(ref_count == 0) {
					connections_map.remove(mc.getContainer());
					connections.remove(app);
				}
			}
		} finally {
			write_rwlock.unlock();
		}
		if(mc != null && ref_count == 0)
			mc.close();
	}

	/**
	 * Works like the name-based close, but finds the wrapper by its container.
	 */
	protected void close(MibContainer2 mc) {
		write_rwlock.lock();
		MibConnectionWrapper mcw = null;
		long ref_count = -1;
		try {
			mcw = connections_map.get(mc);
			if(mcw != null) {
				ref_count = mcw.release();
				if(ref_count == 0) {
					connections_map.remove(mcw.getContainer());
					// The connections key is rebuilt from the wrapper's stored name and short
					// version.
					String app = mcw.getName() + mcw.getVersionShort();
					connections.remove(app);
				}
			}
		} finally {
			write_rwlock.unlock();
		}
		if(mcw != null && ref_count == 0)
			mcw.close();
	}

	protected void setListener(MibConnectionListener mcl) {
		connection_listener = mcl;
	}

	protected MibConnectionListener getListener() {
		return connection_listener;
	}

	/**
	 * Deletes every wrapper regardless of its reference count, empties both maps and drops the
	 * listener. m_close_time is not set, since close is not called.
	 */
	protected void delete() {
		write_rwlock.lock();
		try {
			Set<Entry<String, MibConnectionWrapper>> entries = new HashSet<Entry<String, MibConnectionWrapper>>(connections.entrySet());
			Iterator<Entry<String, MibConnectionWrapper>> it = entries.iterator();
			while (it.hasNext()) {
				MibConnectionWrapper mc = it.next().getValue();
				mc.delete();
			}
			connections_map.clear();
			connections.clear();
		} finally {
			write_rwlock.unlock();
		}
		setListener(null);
    }
	
	private String prefixAppName(String appName) {
		if (atomsPrefix != null)
			return atomsPrefix+appName;

		return appName;
	}
}
