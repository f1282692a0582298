// Stand-in for the MIB agent's SDK: the agent's registry of trace/alarm classes and their instances.
package ru.bralatec.mibsdk.local;

import java.util.List;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.MibException;

public final class InstanceManager {

    InstanceManager() {
    }

    /** Creates the class, or returns it if it exists. */
    public ClassDescriptor registerClass(String cls, String ver, int flags) throws MibException, InvalidArgException {
        return Agent.AGENT.registerClass(cls, ver);
    }

    /** The class of that name with the highest version that is at least ver, or null if there is none. */
    public ClassDescriptor findClass(String cls, String ver) throws MibException, InvalidArgException {
        return Agent.AGENT.findClass(cls, ver);
    }

    public List<ClassDescriptor> enumClass() throws MibException {
        return Agent.AGENT.enumClass();
    }

    public ClassInfo getClassInfo(ClassDescriptor cd) throws MibException {
        Agent.AGENT.check();
        Agent.ClassRec c = (Agent.ClassRec) cd;
        return new ClassInfo(c.name, c.version);
    }

    /** Creates the instance of the class, or returns it if it exists. */
    public InstanceDescriptor newInstance(ClassDescriptor cd, String instanceName, String homePath, long flags)
            throws MibException {
        return Agent.AGENT.newInstance(cd, instanceName, homePath);
    }

    public void deleteInstance(InstanceDescriptor id) throws MibException {
        Agent.AGENT.deleteInstance(id);
    }

    public InstanceInfo getInstanceInfo(InstanceDescriptor id) throws MibException {
        Agent.AGENT.check();
        Agent.InstRec i = (Agent.InstRec) id;
        return new InstanceInfo(i.name, i.home);
    }

    public void delete() {
    }
}
