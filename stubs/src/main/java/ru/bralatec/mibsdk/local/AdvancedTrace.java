// Stand-in for the MIB agent's SDK: decoding schemes for trace classes.
package ru.bralatec.mibsdk.local;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.MibException;

public final class AdvancedTrace {

    AdvancedTrace() {
    }

    public SchemeDescriptor newDecodingScheme(String scheme) throws MibException {
        Agent.AGENT.check();
        return new SchemeDescriptor(scheme);
    }

    public void setDefaultDecodingSchemeForClass(ClassDescriptor cd, SchemeDescriptor sd) throws MibException {
        Agent.AGENT.check();
        ((Agent.ClassRec) cd).scheme = sd;
    }

    public void delete() {
    }
}
