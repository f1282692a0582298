// Stand-in for the MIB agent's SDK: mixed trace records and the packed (binary) form of messages.
package ru.bralatec.mibsdk.local;

import java.util.ArrayList;

import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;

public final class AdvancedTrace2 {

    AdvancedTrace2() {
    }

    /** Logs the scheme, then the parts (if any) as Trace.writeMessage does, then the text of the rawData items. */
    public void writeMixedMessage(InstanceDescriptor id, SchemeDescriptor sd, long level, long decoderId,
            long messageId, MessageParts parts, ArrayList<Object> rawData) throws MibException {
        StringBuilder sb = new StringBuilder(parts != null ? parts.text() : "");
        for (Object o : rawData) {
            String s = o instanceof byte[] ? Agent.text(o) : String.valueOf(o);
            sb.append(sb.length() == 0 ? "" : " ").append(s);
        }
        TraceLog.write(id, level, messageId, (sd != null ? "scheme=" + sd.scheme + " " : "") + sb);
    }

    public byte[] packStdMessage(long messageId, MessageParts p) throws MibException {
        return p.pack(messageId);
    }

    public MessageParts unpackStdMessage(byte[] b) throws MibException {
        return MessageParts.unpack(b);
    }

    public long getStdMessageId(byte[] b) throws MibException {
        return MessageParts.messageId(b);
    }

    public void delete() {
    }
}
