/*
 * Backs a statistics switch whose state is an enum constant. setSwitchState writes the constant's
 * name to a control variable, records it under '@alt@<name>', creates the group '<base><name>/'
 * and caches the group entity for it. getGroup wraps that cached entity for a container. The
 * control variable's path is resolved lazily from the switch's '@ctrl' string and cached. A
 * read-write lock pairs the writer with concurrent getGroup readers, and MIB errors become alarms
 * on the container instead of exceptions.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsSwitchEntity extends BaseEntity
{
    private String ctrlPath = null;
    /**
     * Group for the last state that was set. It is null before any state, after a state whose
     * name() could not be read, and after release.
     */
    private GroupEntity actualGroup = null;
  
    private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock read_lock = rwlock.readLock();
    private ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();
    
    private String homepath_wo_slash;
    
    protected StatisticsSwitchEntity(String nameBase, 
                            String  MIBPathBase,
                            String parentPathBase,
                            LocalClient lc, 
                            ConnectionEntityCache connection_entity_cache,
                            String home_path) 
    {
        super(nameBase, MIBPathBase, parentPathBase, lc, connection_entity_cache, home_path);
        
        // Drops the last character of home_path, so '/home/' gives '/home', letting home-relative
        // values read from '@ctrl' be joined to it directly.
        homepath_wo_slash = home_path.substring(0, home_path.length()-1);
    }
    
    private String getCtrlPath(GenericContainer container) 
    {
        if (ctrlPath == null) {
            LocalClient lc = super.getLocalClient();
            String ctrlRefPath = "";
            try {
                ctrlRefPath = super.getMibPathBase() + "@ctrl";
                ctrlPath = homepath_wo_slash + lc.getStringValue(ctrlRefPath, null);
            }
            catch(MibException ex) {
                super.makeAlarm(container, 
                            ex, 
                            "Error StatisticsSwitch "+getMIBPath()+". Cannot read control variable "+ctrlRefPath+"; "+ex.getErrorDescription());
            }
        }
        
        // When reading fails, a default control variable beside the switch is used, and its
        // home-relative path is stored in the switch's @ctrl.
        if (ctrlPath == null) {
            ctrlPath = super.getParentPathBase() + "CtrlVar";
            LocalClient lc = super.getLocalClient();
            
            String ctrl_var_path = super.getMibPathBase() + "@ctrl";
            try {
                lc.setStringValue(ctrl_var_path, ctrlPath.substring(homepath_wo_slash.length()), null, 1); 
            }
            catch (MibException ex) {
                super.makeAlarm(container, 
                            ex, 
                                "Error StatisticsSwitch "+getMIBPath()+". Cannot set control variable "+ctrl_var_path+"; "+ex.getErrorDescription());
            }
        }
        
        return ctrlPath;
    }
    
    public void setSwitchState(Object state, GenericContainer container)
    {
        LocalClient lc = super.getLocalClient();
        
        write_lock.lock();
        try {
            String ctrl_path = getCtrlPath(container);

            Class<?> cl = state.getClass();
            Class<?>[] params = new Class<?>[0];
            String name = null;
            boolean ok = false;
            try {
                // the state is expected to be an enum constant
                Method method = cl.getMethod("name", params);
                Object[] args = new Object[0];
                // Any failure to find or invoke name(), including an exception thrown inside it,
                // leaves ok false. A MibException from writing the control variable skips to the
                // outer catch and leaves actualGroup as it was.
                name = (String)method.invoke(state, args);
                
                lc.setStringValue(ctrl_path, 
                    name, null, 1);
                
                ok = true;
                
            }
            catch (InvocationTargetException ex) {
            }
            catch (IllegalAccessException ex) {
            }
            catch (IllegalArgumentException ex) {
            }
            catch (NoSuchMethodException ex) {
            }
            catch (SecurityException ex) {
            }

            if (ok) {
                // For state DAY, the cached group is 'DAY' at '<base>DAY/', '<base>@alt@DAY' holds
                // 'DAY', and the group '<base>DAY/' is created. A MIB failure at any step raises
                // its own alarm without stopping the next step.
                String path = super.getMibPathBase() + name + "/";
                actualGroup = super.getConnectionEntityCache().getGroup(name, path, super.getMibPathBase());

                String alt_path = super.getMibPathBase() + "@alt@" + name;
                try {
                    lc.setStringValue(alt_path, 
                        name, null, 1);
                }
                catch (MibException ex) {
                    super.makeAlarm(container, 
                                ex, 
                                "Error StatisticsSwitch "+getMIBPath()+". Cannot set alternative "+alt_path+"; "+ex.getErrorDescription());
                }

                try {
                    lc.createGroup(super.getMibPathBase()+name+"/");
                }
                catch (MibException ex) {
                    super.makeAlarm(container, 
                            ex, 
                            "Error StatisticsSwitch "+getMIBPath()+". Cannot create Group "+super.getMibPathBase()+name+"/"+": "+ex.getErrorDescription());
                }
            }
            else {
                actualGroup = null;
                super.makeAlarm(container, 
                        null, 
                        "Error StatisticsSwitch "+getMIBPath()+". Cannot set switch state. State is not enum class");
            }
        }
        catch (MibException ex) {
            super.makeAlarm(container, 
                    ex, 
                    "Error StatisticsSwitch "+getMIBPath()+". Cannot set control variable: "+ex.getErrorDescription());
        }
        finally {
            write_lock.unlock();
        }
    }
    
    /**
     * Returns a new wrapper on each call, built from actualGroup as it stands when the read lock
     * is taken, which may be null.
     */
    public Group getGroup(GenericContainer container) 
    {
        GroupImpl res = null;
        
        read_lock.lock();
        try {
            res = new GroupImpl(this.actualGroup, container);
        }
        finally {
            read_lock.unlock();
        }
        
        return res;
    }
    
    public String getName()
    {
        return super.getNameBase();
    }
    
    public String getMIBPath()
    {
        return super.getMibPathBase();
    }

    @Override
    protected void release() 
    {
        super.release(); 
        // Drops the cached group, so getGroup afterwards wraps null.
        actualGroup = null;
    }

    @Override
    protected String getEntityTypeString() 
    {
        return "Switch";
    }

    @Override
    protected boolean isGroupExist() 
    {
        return super.isGroupExist();
    }

}
