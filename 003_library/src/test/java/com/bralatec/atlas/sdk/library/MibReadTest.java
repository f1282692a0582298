/*
 * Writes one component description to a temporary directory, opens a Container on it and checks
 * what the MIB interfaces read back from it: group and variable paths, values of each supported
 * type, table records under each key type, switches with their alternatives, and the session
 * wrappers of a child container. start builds the single shared container before any test runs,
 * and stop closes it and removes the directory after all of them. The tests only read, so they can
 * share that container in any order. cfg is the common walk to Core/Configuration that most tests
 * start from.
 */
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
import java.util.Set;
import javax.xml.namespace.QName;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MibReadTest {

    /**
     * Enum for getEnumValue and the E table key. BLUE matches the stored text, and RED, the first
     * constant, is what an unmatched name such as "hello" comes back as.
     */
    enum Color { RED, BLUE }

    enum Mode { Off, On }

    /**
     * Temp directory that holds app.xml; start creates it and stop empties and removes it.
     */
    private static File dir;
    /**
     * Container read by every test; it stays null if createContainer throws in start.
     */
    private static Container c;

    /** Writes the description into app.xml of a new temp directory. */
    static File description(String xml) throws Exception {
        File d = Files.createTempDirectory("mibdesc").toFile();
        // The file name is fixed as app.xml, and the container is later opened on the directory
        // URL, not on this file.
        Files.write(new File(d, "app.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return d;
    }

    /**
     * Goes one level deep, which covers the single app.xml that description writes. listFiles
     * returns null when d is not a directory, so d must exist here.
     */
    static void delete(File d) {
        for (File f : d.listFiles())
            f.delete();
        d.delete();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Tables: records i@<key>/, key name and type in @knam/@ktyp, or in <home>@table/ (I64).
        // Switch: @ctrl names the control variable, @alt@<state> the alternative group.
        dir = description("""
                <component name="MibRd1"><about version="1.0"/>
                 <group name="Core"><group name="Configuration">
                  <value name="Str" type="string">hello</value><value name="Pwd" type="password">secret</value>
                  <value name="Wide" type="widestring">wé</value><value name="Flag" type="bool">true</value>
                  <value name="Dbl" type="double">2.5</value><value name="Dw" type="dword">4000000000</value>
                  <value name="Dw64" type="dword64">9000000000</value><value name="Int" type="int">-12</value>
                  <value name="Lng" type="long">100000</value><value name="I64" type="int64">-9000000000</value>
                  <value name="Date" type="date">24.12.2020</value><value name="Time" type="time">10:20:30</value>
                  <value name="DT" type="datetime">24.12.2020 10:20:30</value>
                  <value name="Oct" type="octetstring">0A0B</value><value name="Enum" type="string">BLUE</value>
                  <value name="QN" type="string">{urn:x}item</value>
                  <group name="Tables">
                   <group name="Users"><value name="@knam" type="string">login</value>
                    <value name="@ktyp" type="string">String</value>
                    <group name="i@amy"><value name="Age" type="long">25</value>
                     <group name="Home"><value name="City" type="string">Oslo</value></group>
                     <group name="Pets"><value name="@knam" type="string">pet</value>
                      <value name="@ktyp" type="string">String</value><group name="i@cat"/></group></group>
                    <group name="i@bob"><value name="Age" type="long">30</value></group></group>
                   <group name="Q"><value name="@knam" type="string">k</value><value name="@ktyp" type="string">QName</value>
                    <group name="i@&amp;7burn&amp;3ax&amp;7ditem"><value name="F" type="long">1</value></group></group>
                   <group name="B"><value name="@knam" type="string">k</value><value name="@ktyp" type="string">Boolean</value>
                    <group name="i@true"><value name="F" type="long">2</value></group></group>
                   <group name="D"><value name="@knam" type="string">k</value><value name="@ktyp" type="string">Dword</value>
                    <group name="i@4000000000"><value name="F" type="long">3</value></group></group>
                   <group name="D64"><value name="@knam" type="string">k</value><value name="@ktyp" type="string">Dword64</value>
                    <group name="i@9000000000"><value name="F" type="long">4</value></group></group>
                   <group name="I"><value name="@knam" type="string">k</value><value name="@ktyp" type="string">Integer</value>
                    <group name="i@-5"><value name="F" type="long">5</value></group></group>
                   <group name="I64"><group name="i@7"><value name="F" type="long">6</value></group></group>
                   <group name="E"><value name="@knam" type="string">k</value><value name="@ktyp" type="string">Enum</value>
                    <group name="i@BLUE"><value name="F" type="long">7</value></group></group>
                  </group>
                  <value name="Mode" type="string">On</value>
                  <group name="Sw"><value name="@ctrl" type="string">/Core/Configuration/Mode</value>
                   <value name="@alt@On" type="string">OnCfg</value><value name="@alt@Off" type="string">OffCfg</value>
                   <group name="OnCfg"><group name="Inner"/><value name="Port" type="long">80</value></group>
                   <group name="OffCfg"/></group>
                 </group>
                 <group name="Dflt"><value name="@ctrl" type="string">/Core/Configuration/NoMode</value>
                  <value name="@alt@Off" type="string">OffCfg</value><group name="OffCfg"><value name="Port" type="long">81</value></group></group>
                 <group name="Rel"><value name="Mode" type="string">Off</value>
                  <group name="Sw"><value name="@ctrl" type="string">../Mode</value>
                   <value name="@alt@On" type="string">OnCfg</value><value name="@alt@Off" type="string">OffCfg</value>
                   <group name="OnCfg"/><group name="OffCfg"/></group></group></group>
                 <group name="@table"><value name="@path0" type="string">/Core/Configuration/Tables/I64/</value>
                  <value name="@knam0" type="string">k</value><value name="@ktyp0" type="string">Integer64</value></group>
                </component>""");
        // The component name and version in the description become the root path /CMP_MibRd1_v1.0/
        // that the groups test checks.
        c = ContainersFactoryCreator.createFactory().createContainer(dir.toURI().toURL());
    }

    @AfterClass
    public static void stop() {
        // Skips close when start failed before the container existed; the directory is removed
        // either way.
        if (c != null)
            c.close();
        delete(dir);
    }

    private static Group cfg(Container cont) {
        // Walks from the root of the container it is given, so the same helper serves the shared
        // container and the session one.
        return cont.getMIB().getGroup("Core").getGroup("Configuration");
    }

    @Test
    public void groups() {
        Group root = c.getMIB();
        // The root path is built from the component element as /CMP_<name>_v<version>/ with a
        // trailing slash.
        assertEquals("/CMP_MibRd1_v1.0/", root.getMIBPath());
        assertTrue(root.hasGroup("Core"));
        assertFalse(root.hasGroup("Nope"));
        Group cfg = cfg(c);
        assertEquals("Configuration", cfg.getName());
        // Str is a value, and hasGroup does not find values.
        assertFalse(cfg.hasGroup("Str")); // a value
        assertEquals("/CMP_MibRd1_v1.0/Core/Configuration/", cfg.getMIBPath());
        // Only the direct subgroups Tables and Sw are listed, not values such as Str or Mode. The
        // order is not asserted, hence the comparison as sets.
        assertEquals(new HashSet<>(Arrays.asList("Tables", "Sw")), new HashSet<>(Arrays.asList(cfg.readGroupNames())));
        Variable str = cfg.getVariable("Str");
        assertEquals("Str", str.getName());
        // Variable paths end without a slash, while group and table paths end with one.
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
        // 4000000000 is beyond int range, so the dword is read as a long.
        assertEquals(4000000000L, cfg.getVariable("Dw").readValue().getDword());
        assertEquals(9000000000L, cfg.getVariable("Dw64").readValue().getDword64());
        assertEquals(-12, cfg.getVariable("Int").readValue().getInt());
        // A long-typed value is read with getInt, which works here because 100000 fits in an int.
        assertEquals(100000, cfg.getVariable("Lng").readValue().getInt());
        assertEquals(-9000000000L, cfg.getVariable("I64").readValue().getInt64());
        assertEquals(AtlasDateTime.parseDate("24.12.2020"), cfg.getVariable("Date").readValue().getDate());
        assertEquals(AtlasDateTime.parseTime("10:20:30"), cfg.getVariable("Time").readValue().getTime());
        assertEquals(AtlasDateTime.parseDateTime("24.12.2020 10:20:30"), cfg.getVariable("DT").readValue().getDateTime());
        // The octetstring text 0A0B is read as hex, giving the two bytes 10 and 11.
        assertArrayEquals(new byte[] {10, 11}, cfg.getVariable("Oct").readValue().getOctetString());
        assertEquals(Color.BLUE, cfg.getVariable("Enum").readValue().getEnumValue(Color.class));
        assertEquals(Color.RED, cfg.getVariable("Str").readValue().getEnumValue(Color.class)); // no such constant: the first
        // The text {urn:x}item is split into the namespace urn:x and the local part item.
        assertEquals(new QName("urn:x", "item"), cfg.getVariable("QN").readValue().getQName());
    }

    @Test
    public void missingVariableHasNoValue() {
        // Asking for an absent variable returns an object instead of throwing. The absence shows
        // in hasValue and in a value of typeUnknown.
        Variable v = cfg(c).getVariable("Nope");
        assertFalse(v.hasValue());
        assertFalse(v.readValue().hasValue());
        assertEquals(Type.typeUnknown, v.readValue().getType());
    }

    @Test
    public void tables() {
        Group tables = cfg(c).getGroup("Tables");
        Table users = tables.getTable("Users");
        // Two keys, one per i@ group under Users; the test expects amy to come first.
        Value[] keys = users.readKeys();
        assertEquals(2, keys.length);
        assertEquals("amy", keys[0].getString());
        assertTrue(users.hasRecordByStringKey("bob"));
        assertFalse(users.hasRecordByStringKey("zed"));
        // readRecord takes a Value from readKeys. Within the record, fields are read with getField
        // and nested groups and tables with getGroup and getTable.
        TableRecord amy = users.readRecord(keys[0]);
        assertEquals("amy", amy.getKey().getString());
        assertEquals(25, amy.getField("Age").getInt());
        assertEquals("Oslo", amy.getGroup("Home").getVariable("City").readValue().getString());
        // Pets is a table inside amy's record with its own @knam/@ktyp; cat is its only record.
        assertTrue(amy.getTable("Pets").hasRecordByStringKey("cat"));
        assertEquals(30, users.readRecordByStringKey("bob").getField("Age").getInt());

        QName q = new QName("urn:x", "item");
        // The Q record's group name holds the key in escaped form, and lookup by the QName still
        // finds it.
        assertTrue(tables.getTable("Q").hasRecordByQNameKey(q));
        assertEquals(1, tables.getTable("Q").readRecordByQNameKey(q).getField("F").getInt());
        assertEquals(2, tables.getTable("B").readRecordByBoolKey(true).getField("F").getInt());
        // Only the record for true exists, so false finds nothing.
        assertFalse(tables.getTable("B").hasRecordByBoolKey(false));
        assertEquals(3, tables.getTable("D").readRecordByDwordKey(4000000000L).getField("F").getInt());
        assertTrue(tables.getTable("D").hasRecordByDwordKey(4000000000L));
        assertEquals(4, tables.getTable("D64").readRecordByDword64Key(9000000000L).getField("F").getInt());
        assertTrue(tables.getTable("D64").hasRecordByDword64Key(9000000000L));
        assertEquals(5, tables.getTable("I").readRecordByIntKey(-5).getField("F").getInt());
        assertTrue(tables.getTable("I").hasRecordByIntKey(-5));
        // The key type for I64 comes from the root @table entry for its path, because the group
        // itself declares none.
        assertEquals(6, tables.getTable("I64").readRecordByInt64Key(7).getField("F").getInt());
        assertTrue(tables.getTable("I64").hasRecordByInt64Key(7));
        assertEquals(7, tables.getTable("E").readRecordByEnumKey(Color.BLUE).getField("F").getInt());
        assertTrue(tables.getTable("E").hasRecordByEnumKey(Color.BLUE));
        assertFalse(tables.getTable("E").hasRecordByEnumKey(Color.RED));
        // readKeys turns record names back into values of the table's key type, so they read as an
        // enum, a QName or an int.
        assertEquals(Color.BLUE, tables.getTable("E").readKeys()[0].getEnumValue(Color.class));
        assertEquals(q, tables.getTable("Q").readKeys()[0].getQName());
        assertEquals(-5, tables.getTable("I").readKeys()[0].getInt());
    }

    @Test
    public void switches() {
        // Mode holds On, so the @alt@On entry selects the OnCfg group.
        Alternative alt = cfg(c).getSwitch("Sw").readAlternative();
        assertEquals(Mode.On, alt.getSwitchState(Mode.class));
        assertEquals(80, alt.getGroup().getVariable("Port").readValue().getInt());
        assertEquals("/CMP_MibRd1_v1.0/Core/Configuration/Sw/OnCfg/Inner/", alt.getGroup("Inner").getMIBPath());
        // The entity cache maps the path of a control variable to the switches it drives. Only Sw
        // names Core/Configuration/Mode, since Dflt names NoMode and Rel's ../Mode resolves under
        // Rel.
        assertEquals(Set.of("/CMP_MibRd1_v1.0/Core/Configuration/Sw/"),
                ((BaseContainer) c).getContainerEntityCache().getSwitches("/CMP_MibRd1_v1.0/Core/Configuration/Mode").keySet());
        // "../" names the variable beside the switch
        Alternative rel = c.getMIB().getGroup("Core").getGroup("Rel").getSwitch("Sw").readAlternative();
        // Rel/Mode holds Off, so @alt@Off selects OffCfg.
        assertEquals("/CMP_MibRd1_v1.0/Core/Rel/Sw/OffCfg/", rel.getGroup().getMIBPath());
    }

    @Test
    public void switchWithoutControlValueTakesTheFirstState() {
        // NoMode does not exist, so no control value can be read. The state taken is Off, whose
        // OffCfg group holds Port 81.
        Alternative alt = c.getMIB().getGroup("Core").getSwitch("Dflt").readAlternative();
        assertEquals(Mode.Off, alt.getSwitchState(Mode.class));
        assertEquals(81, alt.getGroup().getVariable("Port").readValue().getInt());
    }

    @Test
    public void sessionReadsGoThroughTheWrappers() throws Exception {
        // A session container made from the shared one hands out session wrappers over the same
        // MIB. The finally closes it even if an assert fails.
        Container s = c.createContainer();
        try {
            Group cfg = cfg(s);
            assertTrue(cfg instanceof SessionGroupImpl);
            Variable str = cfg.getVariable("Str");
            assertTrue(str instanceof SessionVariableImpl);
            assertEquals("hello", str.readValue().getString());
            Table users = cfg.getGroup("Tables").getTable("Users");
            assertTrue(users instanceof SessionTableImpl);
            // Reads through the wrappers return the same data as the direct objects in the tables
            // test.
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
