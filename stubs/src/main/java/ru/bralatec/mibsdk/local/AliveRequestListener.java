// Stand-in for the MIB agent's SDK: answers the agent's periodic alive requests.
package ru.bralatec.mibsdk.local;

public abstract class AliveRequestListener {

    public AliveRequestListener() {
    }

    public abstract boolean onAliveRequest();

    public void delete() {
    }
}
