// Stand-in for the MIB agent's SDK: the reconnect policy; the stand-in only records it.
package ru.bralatec.mibsdk.local;

public final class Resurrection {

    private int mode;

    Resurrection() {
    }

    public void setResurrection(int mode) {
        this.mode = mode;
    }

    public void delete() {
    }
}
