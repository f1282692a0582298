// Stand-in for the MIB agent's SDK: marks the non-native SDK as present (the library probes for it).
package com.bralatec.mib.interfaces;

public interface MibDescriptor {
}
