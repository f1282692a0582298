// Stand-in for the MIB agent's SDK: receives the agent's change notifications.
package ru.bralatec.mibsdk.local;

public abstract class SmartNotificationListener {

    public SmartNotificationListener() {
    }

    /** Called before a remove or rename under the bound group; false refuses it. */
    public abstract boolean onChanging(int event, String path, short type, String value, long userData);

    /** Called after every change under the bound group, from the agent's dispatcher thread. */
    public abstract void onChange(int event, String path, short type, String value, long userData);

    public void delete() {
    }
}
