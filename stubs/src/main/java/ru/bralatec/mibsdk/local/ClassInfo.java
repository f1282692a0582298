// Stand-in for the MIB agent's SDK: name and version of a trace/alarm class.
package ru.bralatec.mibsdk.local;

public final class ClassInfo {

    private final String name;
    private final String version;

    ClassInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getClassName() {
        return name;
    }

    public String getClassVersion() {
        return version;
    }
}
