// Stand-in for the MIB agent's SDK: mixed trace records and the packed (binary) form of messages.
package ru.bralatec.mibsdk.local;

import java.util.ArrayList;

import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;

public final class AdvancedTrace2 {

    AdvancedTrace2() {
    }

    /** With parts: like Trace.writeMessage; with parts null: logs the text of the rawData items. */
    public void writeMixedMessage(InstanceDescriptor id, SchemeDescriptor sd, long level, long decoderId,
            long messageId, MessageParts parts, ArrayList<Object> rawData) throws MibException {
        String payload;
        if (parts != null) {
            payload = parts.text();
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object o : rawData) {
                String s = o instanceof byte[] ? Agent.text(o) : String.valueOf(o);
                sb.append(sb.length() == 0 ? "" : " ").append(s);
            }
            payload = sb.toString();
        }
        TraceLog.write(id, level, messageId, payload);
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
