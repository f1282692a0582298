// Stand-in for the MIB agent's SDK: an object handle; the stand-in keeps nothing in it.
package ru.bralatec.mibsdk;

public class MibDescriptor implements com.bralatec.mib.interfaces.MibDescriptor {

    public MibDescriptor() {
    }
}
