// Stand-in for the MIB agent's SDK: name and home group of a trace/alarm instance.
package ru.bralatec.mibsdk.local;

public final class InstanceInfo {

    private final String name;
    private final String home;

    InstanceInfo(String name, String home) {
        this.name = name;
        this.home = home;
    }

    public String getInstanceName() {
        return name;
    }

    public String getHomeGroup() {
        return home;
    }
}
