// Stand-in for the MIB agent's SDK: a handle to a trace/alarm class registered in the agent.
package ru.bralatec.mibsdk;

import java.util.concurrent.atomic.AtomicLong;

public abstract class ClassDescriptor {

    private static final AtomicLong NEXT = new AtomicLong();
    private final long pointer = NEXT.incrementAndGet();

    public static long getPointer(ClassDescriptor cd) {
        return cd == null ? 0 : cd.pointer;
    }

    public void delete() {
    }
}
