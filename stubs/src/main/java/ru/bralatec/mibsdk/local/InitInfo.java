// Stand-in for the MIB agent's SDK: the application's own trace class and instance, made by init.
package ru.bralatec.mibsdk.local;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.InstanceDescriptor;

public final class InitInfo {

    private final ClassDescriptor cd;
    private final InstanceDescriptor id;

    InitInfo(ClassDescriptor cd, InstanceDescriptor id) {
        this.cd = cd;
        this.id = id;
    }

    public ClassDescriptor getClassDescriptor() {
        return cd;
    }

    public InstanceDescriptor getInstanceDescriptor() {
        return id;
    }

    public void delete() {
    }
}
