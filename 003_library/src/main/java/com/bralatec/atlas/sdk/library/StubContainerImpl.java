/*
 * Stands in for a container whose own Init connects to the MIB and wires Atlas tracing and alarms
 * at construction, but which hands out real containers through a second Container built lazily by
 * ContainersFactoryImpl. The public createContainer overloads go to that base container. The
 * protected one runs the imperative-parameter check once per instance and then the inherited
 * creation. A single lock object guards the base reference, the checked flag and the close
 * sequence. MIB access, marshaling, statistics listeners, alive requests and agent state throw
 * RuntimeException, and getStatisticsManager returns null.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AgentState;
import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.InternalExceptionHandler;
import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.mib.interfaces.MibException;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.local.MibContainer2;

class StubContainerImpl extends BaseContainer {

    private final Object lock = new Object();
    /**
     * Set only after checkImperativeParameters returns; if the check throws, the flag stays false
     * and the next creation runs the check again.
     */
    private boolean isChecked = false;

    protected boolean checked() {
        return isChecked;
    }

    protected void checked(boolean c) {
        isChecked = c;
    }
    
    @Override
    protected void addAtlasAPIParameter(MessagePartsImpl mp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Null until the first getBaseContainer call and set back to null by close, so a later call
     * would build a new one.
     */
    private Container base = null;


    protected StubContainerImpl(ContainerType type, String name, Version version, ContainerEnvironment fe) throws AtlasException {
        super(name, version, false, fe);
        // The type must be set before Init, which picks its MIB lookup from getType. For a BP
        // container the name is also stored as the top BP context variable before Init runs.
        setType(type);
        if (type == ContainerType.containerBP) {
            super.setStringContextVar(BaseContainer.ContextVar.contextVar_topBPName, name);
        }
        Init(null);


    }

    @Override
    protected final void Init(GenericContainer parent) throws AtlasException {

        // Holds the second element of the connection result so the failure paths can pass it to
        // closeBase; it is still false if the failure comes before the connection is obtained.
        boolean connectionInit = false;
        try {

            if ((this.getName() == null) || (this.getName().isEmpty()) || (this.getVersion() == null)) {
                Logger.getLogger(BaseContainer.class.getName()).log(Level.SEVERE, "Invalid arguments (name or version) for container initialization.");
                throw new AtlasExceptionImpl("Invalid arguments (name or version) for container initialization.");
            }


            setPathRoot();

            imperativeChecker = new ImperativeChecker(this);

            Pair<MibContainer2, Boolean> res;
            // A containerSL that already holds a MIB container reuses it with the context version;
            // every other case looks the container up by name and version.
            if (getType() == ContainerType.containerSL && getMibContainer() != null) {
                res = getMibConnection().getContainer(getMibContainer(), getPathRoot(), getContainerContext().version, getType());

            } else {
                res = getMibConnection().getContainer(getName(), getVersion(), getPathRoot(), getType(), fe);
            }
            setMibContainer(res.getFirst());
            connectionInit = res.getSecond();
            setInterfaces(null, false);


            createClassManager();


            if (!isAtlasContainer()) {
                initAtlasContainer();
                setAtlasTrace(getAtlasContainer().getTrace());
                setAtlasAlarm(getAtlasContainer().getAlarm());
                setCoreTraces(this);

                copyPreviousConfiguration();



                // On an initV3Xml failure the base is closed here and the MibException is
                // rethrown. The outer catch then converts it through onException without closing
                // again.
                try {
                    initV3Xml();
                } catch (MibException e) {
                    closeBase(connectionInit);
                    throw e;
                }

            }


            checkAgentVersion();

        } catch (MibException ex) {
            onException(new AtlasExceptionImpl(getName(), ex));
        } catch (InvalidArgException ex) {
            Logger.getLogger(BaseContainer.class.getName()).log(Level.SEVERE, "Container {0}: Invalid arguments for Container initialization; {1}", new Object[]{getName(), ex.getMessage()});
            onException(new AtlasExceptionImpl("Container " + getName() + ": Invalid arguments for Container initialization; " + ex.getMessage(), ex));
        } catch (AtlasException ex) {
            setCoreTraces((Agent_ATLAS_t) null);
            closeBase(connectionInit);
            throw ex;
        }


        // Reached after success or after onException returns. The init is reported through core
        // traces when they are set, otherwise it is logged at INFO.
        if (getCoreTraces() != null) {
            getCoreTraces().InitContainerWOXML(getContainerContext().name, getContainerContext().version.toString());
        } else {
            Logger.getLogger(BaseContainer.class.getName()).log(Level.INFO, String.format("Init base container. Component %s-%s", getContainerContext().name, getContainerContext().version.toString()));
        }


    }

    /**
     * Creates the base once under the lock. checkImperative on the shared environment is raised
     * only for the factory call and lowered after it returns.
     */
    private Container getBaseContainer() throws AtlasException {
        synchronized (lock) {
            if (base == null) {
                this.fe.checkImperative = true;
                base = ContainersFactoryImpl.createContainer(this.getType(), getName(), getVersion(), this.fe);
                this.fe.checkImperative = false;
            }
            return base;
        }
    }

    @Override
    public Container createContainer() throws AtlasException {
        return getBaseContainer().createContainer();
    }

    @Override
    public Container createContainer(String sessionId) throws AtlasException {
        return getBaseContainer().createContainer(sessionId);
    }

    @Override
    public Container createContainer(Container invoker) throws AtlasException {
        return getBaseContainer().createContainer(invoker);
    }

    /**
     * Under the lock the imperative check succeeds at most once, even when threads create
     * containers at the same time; super.createContainer runs outside the lock.
     */
    @Override
    protected Container createContainer(GenericContainer invoker, String sessionId) throws AtlasException {
        synchronized (lock) {
            if (!checked()) {
                checkImperativeParameters();
                checked(true);
            }
        }

        return super.createContainer(invoker, sessionId);
    }

    @Override
    public Group getMIB() {
        throw new RuntimeException("Invalid operation");
    }

    @Override
    public void setInternalExceptionHandler(InternalExceptionHandler handler) {
        throw new RuntimeException("Invalid operation");
    }

    @Override
    public String Marshaling() {
        throw new RuntimeException("Invalid operation");
    }

    @Override
    public void addStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        throw new RuntimeException("Invalid operation");
    }

    @Override
    public void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        throw new RuntimeException("Invalid operation");
    }

    @Override
    protected StatisticsManager getStatisticsManager() {
        // Callers of getStatisticsManager must handle null for this container.
        return null;
    }
    @Override
    public void close() {
        // Teardown order under the lock: close the class manager, remove this container from the
        // context and from the GenericContainer registry, then close the base. The environment is
        // released after the lock is dropped.
        synchronized (lock) {
            
            if (class_manager != null) {
                class_manager.close();
                class_manager = null;
            }
            getContainerContext().selfRemove(this);

            GenericContainer.remove(this);
            if (base != null) {
                base.close();
                base = null;
            }

        }
        releaseContainerEnvironment();
    }
    
    @Override
    public AliveRequest getAliveRequest() {
        throw new RuntimeException("Invalid operation");
    }
    
    @Override
    public AgentState getAgentState() {
        throw new RuntimeException("Invalid operation");
    }
}
