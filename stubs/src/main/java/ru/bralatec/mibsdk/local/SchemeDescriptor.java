// Stand-in for the MIB agent's SDK: a decoding scheme created in the agent; it keeps the scheme text.
package ru.bralatec.mibsdk.local;

public final class SchemeDescriptor {

    final String scheme;

    SchemeDescriptor(String scheme) {
        this.scheme = scheme;
    }
}
