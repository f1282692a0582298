/*
 * Implements MibConnection by forwarding every call, with its arguments and result unchanged, to
 * one MibConnectionCache created along with the factory. Containers are looked up through the two
 * getContainer overloads. Each container's interfaces, caches and reference counts are requested
 * by passing that container. close and setListener are passed on the same way. delete releases the
 * cache at most once, and finalize calls delete so that a factory never deleted by hand still
 * releases the cache when the collector finalizes it.
 */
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

class MibConnectionFactory implements MibConnection {
    /**
     * Becomes true once delete has run, so a factory deleted by hand and later finalized does not
     * delete the cache a second time.
     */
    private boolean deleted = false;
    /**
     * The single object every method below delegates to, so all connection state lives there and
     * not in the factory.
     */
    private MibConnectionCache mcc = new MibConnectionCache();

    @Override
    public LocalClient getLocalClient(MibContainer2 mc) {
        return mcc.getLocalClient(mc);
    }

    @Override
    public AdvancedTrace2 getAdvancedTrace2(MibContainer2 mc) {
        return mcc.getAdvancedTrace2(mc);
    }

    @Override
    public ConnectionPointContainer getConnectionPointContainer(MibContainer2 mc) {
        return mcc.getConnectionPointContainer(mc);
    }

    @Override
    public AliveRequest getAliveRequest(MibContainer2 mc) {
        return mcc.getAliveRequest(mc);
    }

    @Override
    public Trace getTrace(MibContainer2 mc) {
        return mcc.getTrace(mc);
    }

    @Override
    public AdvancedTrace getAdvancedTrace(MibContainer2 mc) {
        return mcc.getAdvancedTrace(mc);
    }

    @Override
    public InstanceManager getInstanceManager(MibContainer2 mc) {
        return mcc.getInstanceManager(mc);
    }

    @Override
    public SmartNotification getSmartNotification(MibContainer2 mc) {
        return mcc.getSmartNotification(mc);
    }

    @Override
    public StatisticsManager getStatisticsManager(MibContainer2 mc, String homepath, int statistics_interval) {
        return mcc.getStatisticsManager(mc, homepath, statistics_interval);
    }

    @Override
    public ValueCache getValueCache(MibContainer2 mc, String homepath) {
        return mcc.getValueCache(mc, homepath);
    }

    @Override
    public ConnectionEntityCache getEntityStorage(MibContainer2 mc, String homepath) {
        return mcc.getEntityStorage(mc, homepath);
    }

    @Override
    public void setInterfaces(MibContainer2 mc, String homepath, GenericContainer base_container) {
        mcc.setInterfaces(mc, homepath, base_container);
    }

    /**
     * Reference counts come from the cache; the long result is passed back as is.
     */
    @Override
    public long addRef(MibContainer2 mc) {
        return mcc.addRef(mc);
    }

    @Override
    public long release(MibContainer2 mc) {
        return mcc.release(mc);
    }

    @Override
    public SLContainer getAtlasContainer(MibContainer2 mc, String homepath) {
        return mcc.getAtlasContainer(mc, homepath);
    }

    @Override
    public void setAtlasContainer(SLContainer atlas_container, MibContainer2 mc) {
        mcc.setAtlasContainer(atlas_container, mc);
    }

    public MibConnectionFactory() {
    }

    /**
     * Both overloads return the cache's pair as is; only this one can also throw AtlasException,
     * as its signature allows.
     */
    @Override
    public Pair<MibContainer2, Boolean> getContainer(String appName, Version version, String appHomePath, ContainerType cont_type, ContainerEnvironment fe) throws MibException, InvalidArgException, AtlasException {
        return mcc.getContainer(appName, version, appHomePath, cont_type, fe);
    }

    @Override
    public Pair<MibContainer2, Boolean> getContainer(MibContainer2 mibContainer, String appHomePath, Version version, ContainerType cont_type) throws MibException, InvalidArgException {
        return mcc.getContainer(mibContainer, appHomePath, version, cont_type);
    }

    @Override
    public void close(String appName, String appVersion) throws MibException {
        mcc.close(appName, appVersion);
    }

    @Override
    public void close(MibContainer2 mc) {
        mcc.close(mc);
    }

    @Override
    public void setListener(MibConnectionListener mcl) {
        mcc.setListener(mcl);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs delete before the superclass finalizer; delete's flag makes this a no-op after an
        // explicit delete.
        delete();
        super.finalize();
    }

    public void delete() {
        if (!deleted) {
            // The flag is set only after mcc.delete returns, so if that call throws, a later
            // delete tries again.
            mcc.delete();
            deleted = true;
        }
    }
}
