// Stand-in for the MIB agent's SDK: one entry of a group listing (type 1 is a group).
package ru.bralatec.mibsdk;

public abstract class Item {

    public abstract String getName();

    public abstract int getType();
}
