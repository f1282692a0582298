package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Type;
import com.bralatec.atlas.sdk.iface.mib.Value;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import javax.xml.namespace.QName;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MibReadTest {

    enum Color { RED, BLUE }

    enum Mode { Off, On }

    private static File dir;
    private static Container c;

    /** Writes a description (root element, about, then body) into a new temp directory. */
    static File description(String root, String body) throws Exception {
        File d = Files.createTempDirectory("mibdesc").toFile();
        Files.write(new File(d, "app.xml").toPath(),
                ("<" + root + "><about version=\"1.0\"/>" + body + "</" + root.split(" ")[0] + ">")
                        .getBytes(StandardCharsets.UTF_8));
        return d;
    }

    static void delete(File d) {
        for (File f : d.listFiles())
            f.delete();
        d.delete();
    }

    private static String v(String name, String type, String text) {
        return "<value name=\"" + name + "\" type=\"" + type + "\">" + text + "</value>";
    }

    private static String table(String name, String keyType, String... records) {
        StringBuilder sb = new StringBuilder("<group name=\"" + name + "\">" + v("@knam", "string", "Id")
                + v("@ktyp", "string", keyType));
        for (String r : records)
            sb.append("<group name=\"i@").append(r.replace("&", "&amp;")).append("\">")
                    .append(v("F", "string", "f" + r.replace("&", "&amp;"))).append("</group>");
        return sb.append("</group>").toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = description("component name=\"MibRd1\"", "<group name=\"Core\"><group name=\"Configuration\">"
                + v("Str", "string", "hello") + v("Pwd", "password", "secret") + v("Wide", "widestring", "w\u00e9")
                + v("Flag", "bool", "true") + v("Dbl", "double", "2.5") + v("Dw", "dword", "4000000000")
                + v("Dw64", "dword64", "9000000000") + v("Int", "int", "-12") + v("Lng", "long", "100000")
                + v("I64", "int64", "-9000000000") + v("Date", "date", "24.12.2020") + v("Time", "time", "10:20:30")
                + v("DT", "datetime", "24.12.2020 10:20:30") + v("Oct", "octetstring", "0A0B")
                + v("Enum", "string", "BLUE") + v("QN", "string", "{urn:x}item")
                + "<group name=\"Tables\">"
                + "<group name=\"Users\">" + v("@knam", "string", "login") + v("@ktyp", "string", "String")
                + "<group name=\"i@amy\">" + v("Age", "int", "25") + "<group name=\"Home\">" + v("City", "string", "Oslo")
                + "</group><group name=\"Pets\">" + v("@knam", "string", "pet") + v("@ktyp", "string", "String")
                + "<group name=\"i@cat\"/></group></group>"
                + "<group name=\"i@bob\">" + v("Age", "int", "30") + "</group></group>"
                + table("Q", "QName", "&7burn&3ax&7ditem") + table("B", "Boolean", "true") + table("D", "Dword", "4000000000")
                + table("D64", "Dword64", "9000000000") + table("I", "Integer", "-5") + "<group name=\"I64\"><group name=\"i@7\">" + v("F", "string", "f7") + "</group></group>"
                + table("E", "Enum", "BLUE")
                + "</group>"
                + "<group name=\"Sw\">" + v("@ctrl", "string", "/Core/Configuration/Mode") + v("@alt@On", "string", "OnCfg")
                + v("@alt@Off", "string", "OffCfg") + "<group name=\"OnCfg\"><group name=\"Inner\"/>"
                + v("Port", "int", "80") + "</group><group name=\"OffCfg\"/></group>" + v("Mode", "string", "On")
                + "</group></group><group name=\"@table\">" + v("@path0", "string", "/Core/Configuration/Tables/I64/")
                + v("@knam0", "string", "Id") + v("@ktyp0", "string", "Integer64") + "</group>");
        c = ContainersFactoryCreator.createFactory().createContainer(dir.toURI().toURL());
    }

    @AfterClass
    public static void stop() {
        if (c != null)
            c.close();
        delete(dir);
    }

    private static Group cfg(Container cont) {
        return cont.getMIB().getGroup("Core").getGroup("Configuration");
    }

    @Test
    public void groups() {
        Group root = c.getMIB();
        assertEquals("/CMP_MibRd1_v1.0/", root.getMIBPath());
        assertTrue(root.hasGroup("Core"));
        assertFalse(root.hasGroup("Nope"));
        Group cfg = cfg(c);
        assertEquals("Configuration", cfg.getName());
        assertEquals("/CMP_MibRd1_v1.0/Core/Configuration/", cfg.getMIBPath());
        assertEquals(new HashSet<>(Arrays.asList("Tables", "Sw")), new HashSet<>(Arrays.asList(cfg.readGroupNames())));
        Variable str = cfg.getVariable("Str");
        assertEquals("Str", str.getName());
        assertEquals("/CMP_MibRd1_v1.0/Core/Configuration/Str", str.getMIBPath());
        assertEquals("/CMP_MibRd1_v1.0/Core/Configuration/Tables/Users/", cfg.getGroup("Tables").getTable("Users").getMIBPath());
        assertEquals("Sw", cfg.getSwitch("Sw").getName());
    }

    @Test
    public void variablesOfEveryType() {
        Group cfg = cfg(c);
        assertEquals("hello", cfg.getVariable("Str").readValue().getString());
        assertEquals("secret", cfg.getVariable("Pwd").readValue().getPassword());
        assertEquals("w\u00e9", cfg.getVariable("Wide").readValue().getWidestring());
        assertTrue(cfg.getVariable("Flag").readValue().getBool());
        assertEquals(2.5, cfg.getVariable("Dbl").readValue().getDouble(), 0);
        assertEquals(4000000000L, cfg.getVariable("Dw").readValue().getDword());
        assertEquals(9000000000L, cfg.getVariable("Dw64").readValue().getDword64());
        assertEquals(-12, cfg.getVariable("Int").readValue().getInt());
        assertEquals(100000, cfg.getVariable("Lng").readValue().getInt());
        assertEquals(-9000000000L, cfg.getVariable("I64").readValue().getInt64());
        assertEquals(AtlasDateTime.parseDate("24.12.2020"), cfg.getVariable("Date").readValue().getDate());
        assertEquals(AtlasDateTime.parseTime("10:20:30"), cfg.getVariable("Time").readValue().getTime());
        assertEquals(AtlasDateTime.parseDateTime("24.12.2020 10:20:30"), cfg.getVariable("DT").readValue().getDateTime());
        assertArrayEquals(new byte[] {10, 11}, cfg.getVariable("Oct").readValue().getOctetString());
        assertEquals(Color.BLUE, cfg.getVariable("Enum").readValue().getEnumValue(Color.class));
        assertEquals(new QName("urn:x", "item"), cfg.getVariable("QN").readValue().getQName());
    }

    @Test
    public void missingVariableHasNoValue() {
        Variable v = cfg(c).getVariable("Nope");
        assertFalse(v.hasValue());
        assertFalse(v.readValue().hasValue());
        assertEquals(Type.typeUnknown, v.readValue().getType());
    }

    @Test
    public void tables() {
        Group tables = cfg(c).getGroup("Tables");
        Table users = tables.getTable("Users");
        Value[] keys = users.readKeys();
        assertEquals(2, keys.length);
        assertEquals("amy", keys[0].getString());
        assertTrue(users.hasRecordByStringKey("bob"));
        assertFalse(users.hasRecordByStringKey("zed"));
        TableRecord amy = users.readRecord(keys[0]);
        assertEquals("amy", amy.getKey().getString());
        assertEquals(25, amy.getField("Age").getInt());
        assertEquals("Oslo", amy.getGroup("Home").getVariable("City").readValue().getString());
        assertTrue(amy.getTable("Pets").hasRecordByStringKey("cat"));
        assertEquals(30, users.readRecordByStringKey("bob").getField("Age").getInt());

        QName q = new QName("urn:x", "item");
        assertTrue(tables.getTable("Q").hasRecordByQNameKey(q));
        assertEquals("f&7burn&3ax&7ditem", tables.getTable("Q").readRecordByQNameKey(q).getField("F").getString());
        assertEquals("ftrue", tables.getTable("B").readRecordByBoolKey(true).getField("F").getString());
        assertFalse(tables.getTable("B").hasRecordByBoolKey(false));
        assertEquals("f4000000000", tables.getTable("D").readRecordByDwordKey(4000000000L).getField("F").getString());
        assertTrue(tables.getTable("D").hasRecordByDwordKey(4000000000L));
        assertEquals("f9000000000", tables.getTable("D64").readRecordByDword64Key(9000000000L).getField("F").getString());
        assertTrue(tables.getTable("D64").hasRecordByDword64Key(9000000000L));
        assertEquals("f-5", tables.getTable("I").readRecordByIntKey(-5).getField("F").getString());
        assertTrue(tables.getTable("I").hasRecordByIntKey(-5));
        assertEquals("f7", tables.getTable("I64").readRecordByInt64Key(7).getField("F").getString());
        assertTrue(tables.getTable("I64").hasRecordByInt64Key(7));
        assertEquals("fBLUE", tables.getTable("E").readRecordByEnumKey(Color.BLUE).getField("F").getString());
        assertTrue(tables.getTable("E").hasRecordByEnumKey(Color.BLUE));
        assertFalse(tables.getTable("E").hasRecordByEnumKey(Color.RED));
        assertEquals(Color.BLUE, tables.getTable("E").readKeys()[0].getEnumValue(Color.class));
        assertEquals(q, tables.getTable("Q").readKeys()[0].getQName());
        assertEquals(-5, tables.getTable("I").readKeys()[0].getInt());
    }

    @Test
    public void switches() {
        Alternative alt = cfg(c).getSwitch("Sw").readAlternative();
        assertEquals(Mode.On, alt.getSwitchState(Mode.class));
        assertEquals(80, alt.getGroup().getVariable("Port").readValue().getInt());
        assertEquals("/CMP_MibRd1_v1.0/Core/Configuration/Sw/OnCfg/Inner/", alt.getGroup("Inner").getMIBPath());
    }

    @Test
    public void sessionReadsGoThroughTheWrappers() throws Exception {
        Container s = c.createContainer();
        try {
            Group cfg = cfg(s);
            assertTrue(cfg instanceof SessionGroupImpl);
            Variable str = cfg.getVariable("Str");
            assertTrue(str instanceof SessionVariableImpl);
            assertEquals("hello", str.readValue().getString());
            Table users = cfg.getGroup("Tables").getTable("Users");
            assertTrue(users instanceof SessionTableImpl);
            assertEquals(30, users.readRecordByStringKey("bob").getField("Age").getInt());
            assertEquals(2, users.readKeys().length);
            com.bralatec.atlas.sdk.iface.mib.Switch sw = cfg.getSwitch("Sw");
            assertTrue(sw instanceof SessionSwitchImpl);
            assertEquals(80, sw.readAlternative().getGroup().getVariable("Port").readValue().getInt());
        } finally {
            s.close();
        }
    }
}
