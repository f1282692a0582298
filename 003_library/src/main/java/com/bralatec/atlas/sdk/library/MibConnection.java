package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

import ru.bralatec.mibsdk.InvalidArgException;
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

/**
 * General connection interface with underlying MIB layer
 * Each underlying implementation should implement all methods defined here
 */
interface MibConnection {

	/**
	 * Returns a MIB container for the given area.
	 * 
	 * @param areaName - cell name
	 * @param version - version
	 * @param areaPath cell path
	 * @param containerType - container type
	 * @param ce - container environment
	 * 
	 * @return pair with the container and a boolean result
	 * 
	 * @throws MibException
	 * @throws InvalidArgException
	 * @throws AtlasException
	 */
	public Pair<MibContainer2, Boolean> getContainer(final String areaName, final Version version,
			String areaPath, final ContainerType containerType, final ContainerEnvironment ce)
			throws MibException, InvalidArgException, AtlasException;

    /**
     * Variant that works from an existing MIB container instead of an area path and environment.
     */
    public Pair<MibContainer2, Boolean> getContainer(final MibContainer2 mibContainer2, final String areaName, final Version version,
            final ContainerType containerType)
            throws MibException, InvalidArgException;

	/**
	 * Closes the connection
	 * 
	 * @throws MibException
	 */
	public void close(final String areaName, final String areaPath) throws MibException;

	/**
	 * Closes the connection bound to the given MIB container, without naming an area.
	 */
	public void close(final MibContainer2 mibContainer2);

	/**
	 * Sets a listener
	 * 
	 * @param listener - listener to set
	 */
	public void setListener(final MibConnectionListener listener);

	public LocalClient getLocalClient(final MibContainer2 mibContainer2);

	public AdvancedTrace2 getAdvancedTrace2(final MibContainer2 mibContainer2);

	public ConnectionPointContainer getConnectionPointContainer(final MibContainer2 mibContainer2);

	public AliveRequest getAliveRequest(final MibContainer2 mibContainer2) ;

	public Trace getTrace(final MibContainer2 mibContainer2);

	public AdvancedTrace getAdvancedTrace(final MibContainer2 mibContainer2);

	public InstanceManager getInstanceManager(final MibContainer2 mibContainer2);

	public SmartNotification getSmartNotification(final MibContainer2 mibContainer2);

	/**
	 * Returns the statistics manager for the area, identified by both name and numeric id, within
	 * the container.
	 */
	public StatisticsManager getStatisticsManager(final MibContainer2 mibContainer2,
												  final String areaName,
												  final int areaId);

	/**
	 * The value cache and the entity storage below are kept per area name within the container.
	 */
	public ValueCache getValueCache(final MibContainer2 mibContainer2, final String areaName);

	public ConnectionEntityCache getEntityStorage(final MibContainer2 mibContainer2, final String areaName);

	/**
	 * Increments reference counter 
	 * @return current value of reference counter
	 */
	public long addRef(final MibContainer2 mibContainer2);

	/**
	 * Decrements reference counter
	 * @return current value of reference counter
	 */
	public long release(final MibContainer2 mibContainer2);

	/**
	 * Returns the Atlas container attached to the given MIB container.
	 * @param areaName
	 * @return
	 */
	public SLContainer getAtlasContainer(final MibContainer2 mibContainer2, final String areaName);

	/**
	 * Binds an Atlas container to a MIB container; getAtlasContainer returns it afterwards by area
	 * name.
	 */
	public void setAtlasContainer(final SLContainer atlasContainer, final MibContainer2 mibContainer2);

	/**
	 * Sets storages accessor.
	 * @param areaName
	 * @param entityStorageAccess
	 */
	public void setInterfaces(final MibContainer2 mibContainer2,
							  final String areaName,
							  final GenericContainer entityStorageAccess);
}
