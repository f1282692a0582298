/*
 * Wraps a group entity as a Group bound to a container and passes lookups of child groups,
 * variables, tables, switches and statistics to that entity, each after a Utils.checkEntity call.
 * Client listeners sit in a lock-guarded map, and one inner adapter is registered on the entity
 * only while that map is non-empty. The adapter forwards add-group and remove-group events back
 * into this wrapper. The wrapper then copies the listeners and calls each one under the class
 * loader it subscribed with, turning any throwable into an alarm. release detaches the adapter and
 * drops the entity.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.GroupEventsListener;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

class GroupImpl extends ContainerEntity
		implements
			Group {
	/**
	 * Becomes null in release. The copy constructor shares it with the copy.
	 */
	protected GroupEntity entity;
	// Each listener is mapped to the context class loader of the thread that subscribed it
	private final Map<GroupEventsListener, ClassLoader> events = new HashMap<GroupEventsListener, ClassLoader>();
	/**
	 * Guards the events map, and keeps adapter registration on the entity in step with whether
	 * that map is empty.
	 */
	private final ReentrantLock eventsLock = new ReentrantLock();

	public boolean hasValue() {
		Utils.checkEntity(entity);
		return entity.isExist();
	}

	/**
	 * Adapter handed to the entity in place of this wrapper. Its back-reference is cleared in
	 * release, so an entity still holding the adapter no longer keeps the wrapper reachable.
	 */
	private class EventsListener
			implements
				InternalGroupEventsListener {
		private GroupImpl parent;

		protected EventsListener(GroupImpl parent) {
			this.parent = parent;
		}

		public void onAddGroup(GroupEntity newGroup) {
			this.parent.onAddGroup(newGroup);
		}

		public void onRemoveGroup(String groupName) {
			this.parent.onRemoveGroup(groupName);
		}

		protected void release() {
			this.parent = null;
		}

		public void onRemove() {
			this.parent.onRemoveSelf();
		}
	}

	/**
	 * Field initializers run for every instance, including copies, so each wrapper gets its own
	 * adapter and an empty listener map.
	 */
	private EventsListener events_listener = new EventsListener(this);

	protected GroupImpl(GroupEntity entity, GenericContainer container) {
		super(container);
		this.entity = entity;
		// A null container is logged, not rejected. getName is safe here because entity was
		// assigned on the previous line.
		if (container == null) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Group {0} container == null", getName());
		}
	}

	/**
	 * Shares the entity, but starts with no listeners and a fresh adapter, so subscriptions on the
	 * source are not carried over.
	 */
	protected GroupImpl(GroupImpl group) {
		super(group);
		this.entity = group.entity;
	}

	public void addEventsListener(GroupEventsListener listener) {
		Utils.checkEntity(entity);
		// When this check fails, the method returns without touching the map or the entity.
		if (!Utils.checkNotificationsSupportAndAlarm(getContainer())) {
			return;
		}

		this.eventsLock.lock();
		try {
			// Registers the adapter only for the first listener. For example, adding A and then B
			// registers it once, removing A keeps it, and removing B unregisters it.
			if (this.events.isEmpty()) {
				this.entity.addEventsListener(this.events_listener);
			}
			// Keyed by listener equality, so subscribing the same listener twice keeps one entry
			// with the latest loader, and a single removal drops it.
			this.events.put(listener, Thread.currentThread()
					.getContextClassLoader());
		} finally {
			this.eventsLock.unlock();
		}

		getContainer()
				.getCoreTraces()
				.ComponentSubscribed(entity.getName(), entity.getMIBPath());
	}

	public void removeEventsListener(GroupEventsListener listener) {
		Utils.checkEntity(entity);
		if (!Utils.checkNotificationsSupportAndAlarm(getContainer())) {
			return;
		}

		this.eventsLock.lock();
		try {
			// Removing a listener that is not present leaves the map unchanged. If the map is
			// empty afterwards, the adapter is still unregistered from the entity.
			this.events.remove(listener);
			if (this.events.isEmpty()) {
				this.entity.removeEventsListener(this.events_listener);
			}
		} finally {
			this.eventsLock.unlock();
		}

		getContainer().getCoreTraces().ComponentUnsubscribed(
				getContainer().getName(),
				entity.getName() + " (" + entity.getMIBPath() + ")");
	}

	/**
	 * Runs through the adapter when the entity reports its own removal. It drops every listener
	 * without notifying them and unregisters the adapter, but keeps the entity reference.
	 */
	protected void onRemoveSelf() {
		Utils.checkEntity(entity);

		this.eventsLock.lock();
		try {
			if (this.events != null) {
				this.events.clear();
			}
			this.entity.removeEventsListener(this.events_listener);
		} finally {
			this.eventsLock.unlock();
		}
	}

	private void onAddGroup(GroupEntity newGroup) {
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		// Resolves the child wrapper through the container cache before notifying, so all
		// listeners receive the same instance.
		GroupImpl new_group_impl = getContainer().getContainerEntityCache()
				.getGroup(newGroup.getName(), newGroup.getMIBPath(),
						getMIBPath(), newGroup);

		getContainer().getImperativeChecker().addSubPath(
				newGroup.getMIBPath());

		// Copies the listeners under the lock and calls them after unlocking. Other threads are
		// then not blocked during callbacks, and a listener that subscribes or unsubscribes
		// mid-loop cannot disturb the iteration.
		Map<GroupEventsListener, ClassLoader> listeners = new HashMap<GroupEventsListener, ClassLoader>();
		this.eventsLock.lock();
		try {
			listeners.putAll(this.events);
		} finally {
			this.eventsLock.unlock();
		}
		try {
			if (!listeners.isEmpty()) {
				if (DebugOptions.isPrintNotifyEnabled()) {
					getContainer()
							.getCoreTraces()
							.Debug(
									String
											.format(
													"On handle path = %s: GroupImpl.onAddGroup('%s') notification listener call.",
													getMIBPath(),
													newGroup.getName()));
				}
			}
			for (GroupEventsListener listener : listeners.keySet()) {
				try {
					// Each listener runs with the context class loader captured when it
					// subscribed.
					Thread.currentThread().setContextClassLoader(
							listeners.get(listener));
					listener.onAddGroup(this, new_group_impl);
				} catch (Throwable ex) {
					getContainer().getCoreAlarms()
							.raiseOnHandleError(
									String
											.format(
													"On handle path = %s: GroupImpl.onAddGroup notification throwed exception. %s",
													getMIBPath(),
													ex.getMessage() != null
															? ex.getMessage()
															: ""),
									Utils.getExMsg(ex));
				}
			}
		} catch (Throwable ex) {
			// Catches failures outside the per-listener handler, such as in debug tracing, so the
			// loader restore below is still reached.
			getContainer().getCoreAlarms().raiseOnHandleError(
					String
							.format(
									"On handle path = %s: GroupImpl.onAddGroup notification throwed exception. %s",
									getMIBPath(),
									ex.getMessage() != null
											? ex.getMessage()
											: ""),
					Utils.getExMsg(ex));
		}
		// The caller's context class loader is restored afterwards.
		Thread.currentThread().setContextClassLoader(oldLoader);
	}

	private void onRemoveGroup(String groupName) {
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		// The group name is appended directly to this group's path with no separator added.
		getContainer().getImperativeChecker().removeSubPaths(
				getMIBPath() + groupName);

		Map<GroupEventsListener, ClassLoader> listeners = new HashMap<GroupEventsListener, ClassLoader>();
		this.eventsLock.lock();
		try {
			listeners.putAll(this.events);
		} finally {
			this.eventsLock.unlock();
		}
		try {
			if (!listeners.isEmpty()) {
				if (DebugOptions.isPrintNotifyEnabled()) {
					getContainer()
							.getCoreTraces()
							.Debug(
									String
											.format(
													"On handle path = %s: GroupImpl.onRemoveGroup('%s') notification listener call.",
													getMIBPath(), groupName));
				}
			}

			for (GroupEventsListener listener : listeners.keySet()) {
				try {
					Thread.currentThread().setContextClassLoader(
							listeners.get(listener));
					listener.onRemoveGroup(this, groupName);
				} catch (Throwable ex) {
					getContainer()
							.getCoreAlarms()
							.raiseOnHandleError(
									String
											.format(
													"On handle path = %s: GroupImpl.onRemoveGroup notification throwed exception. %s",
													getMIBPath(),
													ex.getMessage() != null
															? ex.getMessage()
															: ""),
									Utils.getExMsg(ex));
				}
			}
		} catch (Throwable ex) {
			getContainer().getCoreAlarms().raiseOnHandleError(
					String
							.format(
									"On handle path = %s: GroupImpl.onRemoveGroup notification throwed exception. %s",
									getMIBPath(),
									ex.getMessage() != null
											? ex.getMessage()
											: ""),
					Utils.getExMsg(ex));
		}
		// Reached on every path through the loop, since all throwables inside it are caught.
		Thread.currentThread().setContextClassLoader(oldLoader);
	}

	public Group getGroup(String groupName) {
		Utils.checkEntity(entity);
		return entity.getGroup(groupName, this.getContainer());
	}

	public String[] readGroupNames() {
		Utils.checkEntity(entity);
		return entity.readGroupNames(this.getContainer());
	}

	public Variable getVariable(String variableName) {
		Utils.checkEntity(entity);

		VariableImpl base = entity.getVariable(variableName, this
				.getContainer());

		GenericContainer c = this.getContainer();
		// In a session container the variable is wrapped in a SessionVariableImpl bound to that
		// session. Otherwise the entity's VariableImpl is returned as is.
		return (c instanceof SessionContainer)
				? new SessionVariableImpl(base, (SessionContainer) c)
				: base;
	}

	public Table getTable(String tableName) {
		Utils.checkEntity(entity);
		return entity.getTable(tableName, this.getContainer());
	}

	public Switch getSwitch(String switchName) {
		Utils.checkEntity(entity);
		return entity.getSwitch(switchName, this.getContainer());
	}

	public StatisticsVariable getStatisticsVariable(String variableName) {
		Utils.checkEntity(entity);
		return entity.getStatisticsVariable(variableName, this.getContainer());
	}

	public StatisticsTable getStatisticsTable(String tableName) {
		Utils.checkEntity(entity);
		return entity.getStatisticsTable(tableName, this.getContainer());
	}

	public StatisticsSwitch getStatisticsSwitch(String switchName) {
		Utils.checkEntity(entity);
		return entity.getStatisticsSwitch(switchName, this.getContainer());
	}

	public final String getName() {
		Utils.checkEntity(entity);
		return entity.getName();
	}

	public String getMIBPath() {
		Utils.checkEntity(entity);
		return entity.getMIBPath();
	}

	public boolean hasGroup(String name) {
		Utils.checkEntity(entity);
		return entity.isGroupExist(name);
	}

	/**
	 * Clears listeners and drops the entity; after this, every public method fails in
	 * Utils.checkEntity. The adapter is detached from the entity, which may outlive this wrapper.
	 */
	@Override
	protected void release() {
		// The superclass is released before the listeners are cleared and the adapter is detached.
		super.release();

		this.eventsLock.lock();
		try {
			if (this.events != null) {
				this.events.clear();
			}
			this.entity.removeEventsListener(this.events_listener);
		} finally {
			this.eventsLock.unlock();
		}

		// Nulled only after the adapter is unregistered, because unregistering needs the entity.
		this.entity = null;

		// Clears the adapter's back-reference, so any later event it receives no longer reaches
		// this wrapper.
		if (this.events_listener != null) {
			this.events_listener.release();
			this.events_listener = null;
		}
	}
}
