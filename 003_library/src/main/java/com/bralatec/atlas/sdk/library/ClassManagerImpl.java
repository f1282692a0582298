/*
 * Exposes the classes registered in a MIB instance manager as Atlas Trace and Alarm objects, and
 * caches the descriptors it gets along the way. Each lookup first derives a numeric key from the
 * container name, class name and version, and checks the container's class-descriptor cache. It
 * asks the lazily obtained instance manager only on a miss. Instance descriptors are then looked
 * up or created under a write lock in a second cache, keyed by the class descriptor's pointer and
 * the instance name. Failures from the MIB layer are not thrown to callers of the public methods;
 * they raise core internal-error alarms, or go to the container's onException, and the method
 * returns null.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.trace.ClassManager;
import com.bralatec.atlas.sdk.iface.trace.Trace;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.ClassInfo;
import ru.bralatec.mibsdk.local.InstanceManager;
import ru.bralatec.mibsdk.local.MibContainer2;

/**
 * Implementation of the Atlas class manager
 *
 */
class ClassManagerImpl implements ClassManager {

    /**
     * Cleared by close; of the members here, only getMIBContainer tolerates it being null.
     */
    protected GenericContainer container = null;
    /**
     * Filled on the first call to getMibInstanceManager and reused afterwards; close resets it, so
     * a later call would fetch it again through container.
     */
    protected InstanceManager instanceManager = null;
    
    protected ClassManagerImpl(GenericContainer container) {
        this.container = container;
    }

    /**
     * Drops both references; once this has run, any method that reaches container, other than
     * getMIBContainer, fails with a NullPointerException.
     */
    protected void close(){
        container = null;
        instanceManager = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }    
 
    
    /**
     * Asks the container's MIB connection for a manager bound to the container's MIB container
     * once, then returns the stored one.
     */
    protected InstanceManager getMibInstanceManager(){
        if (instanceManager != null) return instanceManager;
        instanceManager = container.getMibConnection().
                                getInstanceManager(container.getMibContainer());
        return instanceManager;
    }

    protected GenericContainer getGenericContainer(){
        return container;
    }
    
    protected MibContainer2 getMIBContainer(){
        return (container != null ? container.getMibContainer() : null);
    }
    
    
    /**
     * Returns the cached instance descriptor for this class and instance name, creating it through
     * the instance manager on a miss. A MibException during creation is logged and yields null
     * without caching anything, so the next call tries again.
     */
    protected InstanceDescriptor findMibInstanceDescriptor(ClassDescriptor mibcd, String instanceName)
        throws MibException, InvalidArgException, AtlasException{
        
        InstanceDescriptor result = null;
        long descId = getInstanceDescriptorKeyHash(ClassDescriptor.getPointer(mibcd), instanceName);
        InstanceDescriptorCache idc = container.fe.getInstanceDescriptorCache();

        // The lock taken here is held until the finally block, so lookup, creation and insertion
        // form one step for callers that go through this lock.
        result = idc.getWithWriteLock(descId);
        
        try {            
            if(result == null) {
                try{
                    // Connection flags depend on the container type and are passed on when the
                    // instance is created under the container's path root.
                    long flags = Utils.getConnectionFlags4Atlas(container.getType());
                
                    result = getMibInstanceManager().newInstance(mibcd, instanceName ,container.getPathRoot(),flags);
                    idc.putInWriteLock(descId, result);
                }
                catch(MibException e){
                    Logger.getLogger(this.getClass().getName()).
                        log(Level.SEVERE, "error new instance {0}: {1}",
                                new Object[]{instanceName, e.getErrorDescription()});
                }
            }
        }finally {
            idc.releaseWriteLock();
        }
        return result;
    }



    /**
     * Registers the class with flags 0 and binds a Trace whose instance name is the class name. If
     * the manager returns no descriptor, null is returned with no alarm. Any of the three caught
     * exceptions raises an internal-error alarm when core alarms are present, and also yields
     * null.
     */
    @Override
    public Trace registerClass(String className, Version version) {
        TraceImpl trace = null;
        try {
            ClassDescriptor mibcd = getMibInstanceManager().
                    registerClass(className, version.toString(),0);
            if(mibcd != null){
                String instanceName = className;
                InstanceDescriptor mibId = findMibInstanceDescriptor(mibcd, instanceName);
                trace = new TraceImpl(container, mibcd,
                                mibId, instanceName, className);
                // Same key that getClassDescriptor computes, so a later findClass for this class
                // and version is served from the cache.
                long id = getClassDescriptorKeyHash(className, version.toString());
                container.fe.getClassDescriptorsCache().put(id, mibcd);
            }
        } catch (MibException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getErrorDescription());
        } catch (InvalidArgException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getMessage());
        } catch (AtlasException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getDescription());
        }

        return trace;
    }


    /**
     * Builds a Trace for an existing class only; it never registers. It returns null when the
     * class is unknown or when a failure was reported as an alarm.
     */
    protected TraceImpl findClass(String className, Version version, String instanceName){
        try {
            ClassDescriptor mibcd = getClassDescriptor(className, version.toString());
            if (mibcd == null) return null;
            
            InstanceDescriptor mibId = findMibInstanceDescriptor(mibcd, instanceName);
            return new TraceImpl(container, mibcd, mibId,
                    instanceName, className);
        } catch (MibException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getErrorDescription());
            return null;
        } catch (InvalidArgException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getMessage());
            return null;
        } catch (AtlasException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getDescription());
            return null;
        }
    }




    /**
     * The default instance of a class shares the class's name.
     */
    @Override
    public Trace findClass(String className, Version version) {
        return findClass(className, version, className);
    }

    /**
     * Plain concatenation with one separator, e.g. container "c", class "k", version "1" gives
     * "c_k1".
     */
    protected static String getClassDescriptorKey(String containerName, String className, String version ){
        return containerName+'_'+className+version;
    }

    protected  String getClassDescriptorKey(String className, String version ){
        return getClassDescriptorKey(container.getName(),className, version);
        
    }


    /**
     * Instance name followed by the decimal handle, e.g. "x" and 5 give "x5".
     */
    protected static String getInstanceDescriptorKey(long handle, String instanceName){
        return instanceName+handle;
    }
    

    /**
     * Multiplies by 41 and adds each part's hashCode in long arithmetic. For container "a" (97),
     * class "b" (98) and version "1" (49): 7 becomes 41*7+97=384, then 41*384+98=15842, then
     * 41*15842+49=649571.
     */
    protected static long getClassDescriptorKeyHash(String container_name, String className, String version ){
        long hash = 7;
        hash = 41*hash + container_name.hashCode();
        hash = 41*hash + className.hashCode();
        hash = 41*hash + version.hashCode();
        return hash;
    }    
    
    /**
     * Same scheme over the class pointer and instance name. For pointer 1000 and instance "b"
     * (98): 41*7+1000=1287, then 41*1287+98=52865.
     */
    protected static long getInstanceDescriptorKeyHash(long classDescriptorHash, String instanceName) {
        long hash = 7;
        hash = 41 * hash + classDescriptorHash;
        hash = 41 * hash + instanceName.hashCode();
        return hash;        
    }

    protected long getClassDescriptorKeyHash(String className, String version ){
        return getClassDescriptorKeyHash(container.getName(), className, version);
    }

    /**
     * Cache-first registration. A MIB failure is handed to the container's onException, which may
     * throw AtlasExceptionImpl. If it does not throw, null is returned and nothing is cached, so a
     * later call retries the registration.
     */
    protected ClassDescriptor registerClassDescriptor(String className, String version)
        throws AtlasExceptionImpl{
        long id = getClassDescriptorKeyHash(className,version);
        ClassDescriptorsCache cdc = container.fe.getClassDescriptorsCache();
        ClassDescriptor mibcd = cdc.get(id);
        if(mibcd == null){
            try {
                mibcd = getMibInstanceManager().registerClass(className, version, 0);
            } catch (MibException e) {
                getGenericContainer().onException( new AtlasExceptionImpl(e.getErrorDescription(),e));
            } catch (InvalidArgException e) {
                getGenericContainer().onException(new AtlasExceptionImpl(e.getMessage(),e));
            }
            if(mibcd != null)
                cdc.put(id, mibcd);
        }
        return mibcd;
    }

    /**
     * Like registerClassDescriptor, but it only looks up an existing class through findClass, so
     * an unregistered class gives null.
     */
    protected ClassDescriptor getClassDescriptor(String className, String version)
        throws AtlasExceptionImpl{
        long id = getClassDescriptorKeyHash(className,version);
        ClassDescriptorsCache cdc = container.fe.getClassDescriptorsCache();
        ClassDescriptor mibcd = cdc.get(id);
        if(mibcd == null){
            try {
                mibcd = getMibInstanceManager().findClass(className, version);
            } catch (MibException e) {
                getGenericContainer().onException( new AtlasExceptionImpl(e.getErrorDescription(),e));
            } catch (InvalidArgException e) {
                getGenericContainer().onException(new AtlasExceptionImpl(e.getMessage(),e));
            }
            if(mibcd != null)
                cdc.put(id, mibcd);
        }
        return mibcd;
    }

    
    /**
     * Unlike the public overload, an AtlasException from getClassDescriptor or from onException
     * propagates to the caller here. MIB exceptions are passed to onException and then yield null.
     */
    protected AlarmImpl findAlarmClass(String className, Version version, String instanceName)
    throws AtlasException{
        try {
            ClassDescriptor mibcd = getClassDescriptor(className, version.toString());
            if ( mibcd == null ) return null;            
            InstanceDescriptor mibId = findMibInstanceDescriptor(mibcd, instanceName);
            return new AlarmImpl(container, mibcd, mibId,
                    instanceName, className);
        } catch (MibException e) {
            getGenericContainer().onException(new AtlasExceptionImpl(e.getErrorDescription(),e));
            return null;
        } catch (InvalidArgException e) {
            getGenericContainer().onException(new AtlasExceptionImpl(e.getMessage(),e));
            return null;
        }
    }    
    
    /**
     * Turns any AtlasException from the lookup into an internal-error alarm, when core alarms
     * exist, and returns null.
     */
    @Override
    public Alarm findAlarmClass(String className, Version version) throws AtlasException {
        try{
            return findAlarmClass(className, version, className);
        }catch(AtlasException e){
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getDescription());
            return null;
        }
    }

    /**
     * Builds one Trace per registered class, each bound to an instance named after its class. A
     * failure on any class discards the whole array, and the method returns null.
     */
    @Override
    public Trace[] enumClassDescriptors() {
        try {
            // The enumeration is copied into a ClassDescriptor[].
            ClassDescriptor[] mibcd =
                          getMibInstanceManager().enumClass().toArray(new ClassDescriptor[0]);
            Trace[] tclasses = new Trace[mibcd.length];
            for(int i=0;i < mibcd.length;i++) {

                // The class name is not known from the descriptor alone, so it is read from the
                // manager's ClassInfo and used both as class and instance name.
                ClassInfo cli = getMibInstanceManager().getClassInfo(mibcd[i]);

                String instName =cli.getClassName();
                InstanceDescriptor mibId = findMibInstanceDescriptor(mibcd[i], instName);
                tclasses[i] = new TraceImpl(container,mibcd[i],mibId,instName,cli.getClassName());
            }
            return tclasses;
        } catch (MibException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getErrorDescription());
            return null;
        } catch (InvalidArgException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getMessage());
            return null;
        } catch (AtlasException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getDescription());
        }
        return null;
    }


    @Override
    public com.bralatec.atlas.sdk.iface.trace.ClassInfo getClassInfo(String className, Version version) {
        try {
            // This cache is keyed by the raw concatenation, e.g. "k" and version "1" give "k1". It
            // does not use the hashed descriptor key or the container name.
            String id = className + version.toString();
            ClassInfo ci = container.fe.getClassInfoCache().getInfo(id);
            // A cached entry is wrapped in a new ClassInfoImpl on each call; only the underlying
            // ClassInfo is shared.
            if (ci != null) return new ClassInfoImpl(ci);
            ClassDescriptor mibcd = getClassDescriptor(className, version.toString());
            if (mibcd == null) {
                return null;
            }
            ci = getMibInstanceManager().getClassInfo(mibcd);
            container.fe.getClassInfoCache().addInfo(id, ci);
            return new ClassInfoImpl(ci);
        } catch (MibException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getErrorDescription());
            return null;
        } catch (AtlasException e) {
            if(getGenericContainer().getCoreAlarms() != null)
                getGenericContainer().getCoreAlarms().
                        raiseInternalError(e.getDescription());
            return null;
        }
    }

    /**
     * Reports the class named after the container itself, at the container's version.
     */
    @Override
    public com.bralatec.atlas.sdk.iface.trace.ClassInfo getClassInfo() throws
            AtlasException {
        return getClassInfo(container.getName(), container.getVersion());
    }
    
}
