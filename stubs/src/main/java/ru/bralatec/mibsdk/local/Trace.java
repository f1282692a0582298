// Stand-in for the MIB agent's SDK: writes trace and alarm records to the agent's log.
package ru.bralatec.mibsdk.local;

import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;

public final class Trace {

    Trace() {
    }

    public void writeMessage(InstanceDescriptor id, long level, long messageId, MessageParts parts) throws MibException {
        TraceLog.write(id, level, messageId, parts.text());
    }

    public void writeMessageString(InstanceDescriptor id, int level, String text) throws MibException {
        TraceLog.write(id, level, 0, text);
    }

    public void writeMessageBytes(InstanceDescriptor id, int level, byte[] data) throws MibException {
        TraceLog.write(id, level, 0, Agent.text(data));
    }

    public void writeMessageEx(InstanceDescriptor id, int level, long decoderId, byte[] raw) throws MibException {
        TraceLog.write(id, level, 0, "decoder=" + decoderId + " " + Agent.text(raw));
    }

    public void delete() {
    }
}
