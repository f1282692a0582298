// Stand-in for the MIB agent's SDK: the base of the agent's checked errors.
package com.bralatec.mib.interfaces;

public abstract class MibException extends Exception {

    public abstract int getErrorCode();

    public abstract String getErrorDescription();
}
