// Stand-in for the MIB agent's SDK: the typed parts (tag, kind, value) of a trace/alarm message, in order.
package ru.bralatec.mibsdk.local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.bralatec.mibsdk.MibException;

public class MessageParts {

    private static final int STRING = 1, BYTE_STRING = 2, CHAR = 3, CHAR_BYTES = 4, INT8 = 5, UINT8 = 6,
            INT16 = 7, UINT16 = 8, INT32 = 9, UINT32 = 10, INT64 = 11, UINT64 = 12, FLOAT = 13, DOUBLE = 14,
            BOOL = 15, ENUM = 16, OCTETSTRING = 17;
    /** First two bytes of a packed message. */
    private static final int MAGIC = 0x4D50;

    private record Part(int kind, long tag, Object value) {
    }

    private final List<Part> parts;

    public MessageParts(int count) {
        parts = new ArrayList<>(Math.max(count, 0));
    }

    private void add(int kind, long tag, Object value) {
        parts.add(new Part(kind, tag, value));
    }

    public void setStringPart(String v, long tag) {
        add(STRING, tag, v);
    }

    public void setByteStringPart(byte[] v, long tag) {
        add(BYTE_STRING, tag, v);
    }

    public void setCharPart(char v, long tag) {
        add(CHAR, tag, v);
    }

    public void setCharPartBytes(byte[] v, long tag) {
        add(CHAR_BYTES, tag, v);
    }

    public void setInt8Part(byte v, long tag) {
        add(INT8, tag, v);
    }

    public void setUint8Part(short v, long tag) {
        add(UINT8, tag, v);
    }

    public void setInt16Part(short v, long tag) {
        add(INT16, tag, v);
    }

    public void setUint16Part(int v, long tag) {
        add(UINT16, tag, v);
    }

    public void setInt32Part(int v, long tag) {
        add(INT32, tag, v);
    }

    public void setUint32Part(long v, long tag) {
        add(UINT32, tag, v);
    }

    public void setInt64Part(long v, long tag) {
        add(INT64, tag, v);
    }

    public void setUint64Part(long v, long tag) {
        add(UINT64, tag, v);
    }

    public void setFloatPart(float v, long tag) {
        add(FLOAT, tag, v);
    }

    public void setDoublePart(double v, long tag) {
        add(DOUBLE, tag, v);
    }

    public void setBoolPart(boolean v, long tag) {
        add(BOOL, tag, v);
    }

    public void setEnumPart(int v, long tag) {
        add(ENUM, tag, v);
    }

    public void setOctetstringPart(byte[] v, long tag) {
        add(OCTETSTRING, tag, v);
    }

    /** "tag=value" for each part, in order; strings lose their trailing NULs, octet strings show as \xHH. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) {
            Object v = p.value();
            String s;
            if (p.kind() == OCTETSTRING)
                s = Agent.text(v);
            else if (v instanceof byte[])
                s = new String((byte[]) v, StandardCharsets.ISO_8859_1);
            else if (v instanceof Boolean)
                s = Agent.text(v);
            else
                s = String.valueOf(v);
            while (s.endsWith("\0"))
                s = s.substring(0, s.length() - 1);
            sb.append(sb.length() == 0 ? "" : " ").append(p.tag()).append('=').append(s);
        }
        return sb.toString();
    }

    /** Binary form: magic, message id, part count, then kind, tag and value of each part. */
    byte[] pack(long messageId) throws MibException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(MAGIC);
            out.writeLong(messageId);
            out.writeInt(parts.size());
            for (Part p : parts) {
                out.writeByte(p.kind());
                out.writeLong(p.tag());
                Object v = p.value();
                switch (p.kind()) {
                    case STRING -> writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
                    case BYTE_STRING, CHAR_BYTES, OCTETSTRING -> writeBytes(out, (byte[]) v);
                    case CHAR -> out.writeChar((Character) v);
                    case INT8 -> out.writeByte((Byte) v);
                    case UINT8, INT16 -> out.writeShort((Short) v);
                    case UINT16, INT32, ENUM -> out.writeInt((Integer) v);
                    case UINT32, INT64, UINT64 -> out.writeLong((Long) v);
                    case FLOAT -> out.writeFloat((Float) v);
                    case DOUBLE -> out.writeDouble((Double) v);
                    default -> out.writeBoolean((Boolean) v);
                }
            }
        } catch (IOException ex) {
            throw new MibException(1030, ex);
        }
        return bytes.toByteArray();
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static long messageId(byte[] packed) throws MibException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed));
            if (in.readUnsignedShort() != MAGIC)
                throw new IOException("not a packed message");
            return in.readLong();
        } catch (IOException | RuntimeException ex) {
            throw new MibException(1030, ex);
        }
    }

    static MessageParts unpack(byte[] packed) throws MibException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed));
            if (in.readUnsignedShort() != MAGIC)
                throw new IOException("not a packed message");
            in.readLong();
            int count = in.readInt();
            if (count < 0 || count > in.available())
                throw new IOException("bad part count " + count);
            MessageParts res = new MessageParts(count);
            for (int i = 0; i < count; i++) {
                int kind = in.readUnsignedByte();
                long tag = in.readLong();
                Object v = switch (kind) {
                    case STRING -> new String(readBytes(in), StandardCharsets.UTF_8);
                    case BYTE_STRING, CHAR_BYTES, OCTETSTRING -> readBytes(in);
                    case CHAR -> in.readChar();
                    case INT8 -> in.readByte();
                    case UINT8, INT16 -> in.readShort();
                    case UINT16, INT32, ENUM -> in.readInt();
                    case UINT32, INT64, UINT64 -> in.readLong();
                    case FLOAT -> in.readFloat();
                    case DOUBLE -> in.readDouble();
                    case BOOL -> in.readBoolean();
                    default -> throw new IOException("bad part kind " + kind);
                };
                res.add(kind, tag, v);
            }
            if (in.available() > 0)
                throw new IOException("trailing bytes");
            return res;
        } catch (IOException | RuntimeException ex) {
            throw new MibException(1030, ex);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available())
            throw new IOException("bad length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
