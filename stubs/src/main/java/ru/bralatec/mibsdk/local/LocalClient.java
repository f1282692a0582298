// Stand-in for the MIB agent's SDK: reads and writes the agent's MIB tree.
package ru.bralatec.mibsdk.local;

import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibDescriptor;
import ru.bralatec.mibsdk.MibException;

/**
 * Values are stored with their type code (2 String ... 19 OctetString) and flags; getters convert
 * the stored value to the Java type asked for. Setters create the value (and missing parent groups)
 * or overwrite it; without a flags argument an overwritten value keeps its flags.
 */
public final class LocalClient {

    private final Agent agent = Agent.AGENT;
    private final MibContainer2 conn;

    LocalClient(MibContainer2 conn) {
        this.conn = conn;
    }

    // ---- groups and items

    /** The direct children of a group ("/" is the root), in creation order; 1001 if it is missing. */
    public List<Item> getEntryList(String groupPath) throws MibException {
        return agent.list(groupPath);
    }

    public void createGroup(String groupPath) throws MibException {
        agent.createGroup(groupPath);
    }

    public void removeGroup(String groupPath) throws MibException {
        agent.removeGroup(groupPath);
    }

    public void removeGroup(String groupPath, int flags) throws MibException {
        agent.removeGroup(groupPath);
    }

    public void removeValue(String path) throws MibException {
        agent.removeValue(path);
    }

    public void removeValue(String path, int flags) throws MibException {
        agent.removeValue(path);
    }

    /** The flags of a value or a group (a group's are 0). */
    public int getFlags(String path) throws MibException {
        return agent.node(path).flags;
    }

    /** Existence probe: MibException if no group or value has this path. */
    public void getObject(String path, MibDescriptor md, int flags) throws MibException {
        agent.probe(path);
    }

    public void freeObject(MibDescriptor md) {
    }

    /** Builds the ATLAS description's items under this connection's home path (6000 on errors). */
    public void initV3Xml(String descriptionFile, int flags) throws MibException {
        agent.check();
        agent.loadDescription(conn, Description.read(descriptionFile));
        // the description's items are announced before the call returns, as a loaded configuration
        agent.awaitDelivery();
    }

    public void setOption(int option, byte[] value) throws MibException {
        agent.check();
    }

    public void delete() {
    }

    // ---- getters

    private long num(String path) throws MibException {
        Object v = agent.value(path).value;
        if (v instanceof Number)
            return ((Number) v).longValue();
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        try {
            return Long.parseLong(Agent.text(v).trim());
        } catch (NumberFormatException ex) {
            throw new MibException(1010, ex);
        }
    }

    private double real(String path) throws MibException {
        Object v = agent.value(path).value;
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        try {
            return Double.parseDouble(Agent.text(v).trim());
        } catch (NumberFormatException ex) {
            throw new MibException(1010, ex);
        }
    }

    private String str(String path) throws MibException {
        return Agent.text(agent.value(path).value);
    }

    public String getStringValue(String path, MibDescriptor md) throws MibException {
        return str(path);
    }

    public String getStringValue(String path, MibDescriptor md, int flags) throws MibException {
        return str(path);
    }

    public boolean getBoolValue(String path, MibDescriptor md) throws MibException {
        Object v = agent.value(path).value;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = Agent.text(v).trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    public short getByteValue(String path, MibDescriptor md) throws MibException {
        return (short) num(path);
    }

    public int getWordValue(String path, MibDescriptor md) throws MibException {
        return (int) num(path);
    }

    public long getDwordValue(String path, MibDescriptor md) throws MibException {
        return num(path);
    }

    public long getDword64Value(String path, MibDescriptor md) throws MibException {
        return num(path);
    }

    public byte getShortValue(String path, MibDescriptor md) throws MibException {
        return (byte) num(path);
    }

    public short getIntValue(String path, MibDescriptor md) throws MibException {
        return (short) num(path);
    }

    public int getLongValue(String path, MibDescriptor md) throws MibException {
        return (int) num(path);
    }

    public long getInt64Value(String path, MibDescriptor md) throws MibException {
        return num(path);
    }

    public float getFloatValue(String path, MibDescriptor md) throws MibException {
        return (float) real(path);
    }

    public double getDoubleValue(String path, MibDescriptor md) throws MibException {
        return real(path);
    }

    public String getTimeValue(String path, MibDescriptor md) throws MibException {
        return str(path);
    }

    public String getDateValue(String path, MibDescriptor md) throws MibException {
        return str(path);
    }

    public String getDateTimeValue(String path, MibDescriptor md) throws MibException {
        return str(path);
    }

    public String getPasswordValue(String path, MibDescriptor md) throws MibException {
        return str(path);
    }

    /** The raw bytes of a WideString (UTF-16) or OctetString; other values give their text in UTF-8. */
    public byte[] getCustomValue(String path, int type, MibDescriptor md) throws MibException {
        Object v = agent.value(path).value;
        return v instanceof byte[] ? ((byte[]) v).clone() : Agent.text(v).getBytes(StandardCharsets.UTF_8);
    }

    // ---- setters

    public void setStringValue(String path, String v, MibDescriptor md) throws MibException {
        agent.set(path, 2, v, null);
    }

    public void setStringValue(String path, String v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 2, v, flags);
    }

    public void setBoolValue(String path, boolean v, MibDescriptor md) throws MibException {
        agent.set(path, 13, v, null);
    }

    public void setBoolValue(String path, boolean v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 13, v, flags);
    }

    public void setByteValue(String path, short v, MibDescriptor md) throws MibException {
        agent.set(path, 3, (long) v, null);
    }

    public void setWordValue(String path, int v, MibDescriptor md) throws MibException {
        agent.set(path, 4, (long) v, null);
    }

    public void setDwordValue(String path, long v, MibDescriptor md) throws MibException {
        agent.set(path, 5, v, null);
    }

    public void setDwordValue(String path, long v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 5, v, flags);
    }

    public void setDword64Value(String path, long v, MibDescriptor md) throws MibException {
        agent.set(path, 6, v, null);
    }

    public void setDword64Value(String path, long v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 6, v, flags);
    }

    public void setShortValue(String path, byte v, MibDescriptor md) throws MibException {
        agent.set(path, 7, (long) v, null);
    }

    public void setIntValue(String path, short v, MibDescriptor md) throws MibException {
        agent.set(path, 8, (long) v, null);
    }

    public void setIntValue(String path, short v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 8, (long) v, flags);
    }

    public void setLongValue(String path, int v, MibDescriptor md) throws MibException {
        agent.set(path, 9, (long) v, null);
    }

    public void setLongValue(String path, int v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 9, (long) v, flags);
    }

    public void setInt64Value(String path, long v, MibDescriptor md) throws MibException {
        agent.set(path, 10, v, null);
    }

    public void setInt64Value(String path, long v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 10, v, flags);
    }

    public void setFloatValue(String path, float v, MibDescriptor md) throws MibException {
        agent.set(path, 11, v, null);
    }

    public void setDoubleValue(String path, double v, MibDescriptor md) throws MibException {
        agent.set(path, 12, v, null);
    }

    public void setDoubleValue(String path, double v, MibDescriptor md, int flags) throws MibException {
        agent.set(path, 12, v, flags);
    }

    /** Time "HH:mm:ss", kept as its string ("" allowed). */
    public void setTimeValue(String path, String v, MibDescriptor md) throws MibException, InvalidArgException {
        agent.set(path, 14, v, null);
    }

    public void setTimeValue(String path, String v, MibDescriptor md, int flags) throws MibException, InvalidArgException {
        agent.set(path, 14, v, flags);
    }

    /** Date "dd.MM.yyyy", kept as its string ("" allowed). */
    public void setDateValue(String path, String v, MibDescriptor md) throws MibException, InvalidArgException {
        agent.set(path, 15, v, null);
    }

    public void setDateValue(String path, String v, MibDescriptor md, int flags) throws MibException, InvalidArgException {
        agent.set(path, 15, v, flags);
    }

    /** DateTime "dd.MM.yyyy HH:mm:ss", kept as its string ("" allowed). */
    public void setDateTimeValue(String path, String v, MibDescriptor md) throws MibException, InvalidArgException {
        agent.set(path, 16, v, null);
    }

    public void setDateTimeValue(String path, String v, MibDescriptor md, int flags)
            throws MibException, InvalidArgException {
        agent.set(path, 16, v, flags);
    }

    public void setPasswordValue(String path, String v, MibDescriptor md) throws MibException {
        agent.set(path, 17, v, null);
    }

    /** Raw bytes with any type code (18 WideString as UTF-16, 19 OctetString). */
    public void setCustomValue(String path, byte[] v, int type, MibDescriptor md) throws MibException {
        agent.set(path, type, v.clone(), null);
    }
}
