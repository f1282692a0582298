// Stand-in for the MIB agent's SDK: a handle to an instance of a trace/alarm class.
package ru.bralatec.mibsdk;

public abstract class InstanceDescriptor {

    public void delete() {
    }
}
