// Stand-in for the MIB agent's SDK: connection options; the stand-in agent is always local.
package com.bralatec.mib.utils;

public final class Options {

    private Options() {
    }

    public static boolean isLocal() {
        return true;
    }

    public static String getHost() {
        return "localhost";
    }

    public static int getPort() {
        return 0;
    }
}
