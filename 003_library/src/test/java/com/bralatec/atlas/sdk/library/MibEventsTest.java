/*
 * Tests how a container's MIB objects react to changes that a second local client makes in the
 * agent. It covers variable, table, group and switch listeners, a listener removing itself, a
 * reopened library, string edge cases and imperative entries. @BeforeClass starts one container,
 * MibEv1, from a description, and tests share it along with the second client. Other tests start
 * their own containers under other names and close them in finally. Changes go through the other
 * client, and the tests wait with Poll.until because listeners are called on the agent's thread
 * rather than the test's.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.GroupEventsListener;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.SwitchEventsListener;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.TableEventsListener;
import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Value;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import com.bralatec.atlas.sdk.iface.mib.VariableEventsListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

public class MibEventsTest {

    /**
     * The absolute agent path of MibEv1's Core/Configuration group, in the form
     * /CMP_<name>_v<major.minor>/.
     */
    private static final String CFG = "/CMP_MibEv1_v1.0/Core/Configuration/";
    private static File dir;
    private static Container c;
    private static LocalClient other;

    @BeforeClass
    public static void start() throws Exception {
        // Level is listed as imperative. Users is a table keyed by a String login with one row,
        // i@bob. Sw is a switch driven by Mode, where On selects group A and Off selects group B.
        dir = MibReadTest.description("""
                <component name="MibEv1"><about version="1.0"/>
                 <group name="@imperative"><value name="i1" type="string">/Core/Configuration/Level</value></group>
                 <group name="Core"><group name="Configuration">
                  <value name="Level" type="string">low</value><value name="Count" type="int">1</value>
                  <value name="Mode" type="string">On</value><value name="Note" type="string">x</value>
                  <value name="Wide" type="widestring">aĀ</value>
                  <group name="Users"><value name="@knam" type="string">login</value>
                   <value name="@ktyp" type="string">String</value>
                   <group name="i@bob"><value name="Age" type="long">30</value></group></group>
                  <group name="Sw"><value name="@ctrl" type="string">/Core/Configuration/Mode</value>
                   <value name="@alt@On" type="string">A</value><value name="@alt@Off" type="string">B</value>
                   <group name="A"/><group name="B"><value name="Port" type="long">81</value></group></group>
                 </group></group>
                </component>""");
        // The container is static, so every test sees MibEv1 running; the start test relies on
        // this to get its "already running" refusal.
        c = ContainersFactoryCreator.createFactory().createContainer(dir.toURI().toURL());
        other = new MibContainer2().getLocalClient();
    }

    @AfterClass
    public static void stop() {
        // c is null if start failed before the container was created.
        if (c != null)
            c.close();
        MibReadTest.delete(dir);
    }

    private static Group cfg() {
        return c.getMIB().getGroup("Core").getGroup("Configuration");
    }

    @Test
    public void eventsFromTheOtherSide() throws Exception {
        // Listeners append from the agent's thread while the test thread polls and reads, so the
        // list must allow concurrent use.
        List<String> heard = new CopyOnWriteArrayList<>();
        Variable count = cfg().getVariable("Count");
        assertEquals(1, count.readValue().getInt());
        count.addEventsListener(new VariableEventsListener() {
            public void onChangeValue(Variable v, Value o, Value n) {
                heard.add("var " + v.getName() + " " + o.getInt() + ">" + n.getInt());
            }
        });
        Table users = cfg().getTable("Users");
        // The single key is bob, from the description.
        assertEquals(1, users.readKeys().length);
        users.addEventsListener(new TableEventsListener() {
            public void onAddRecord(Table t, TableRecord r) {
                heard.add("add " + r.getKey().getString() + " " + r.getField("Age").getInt());
            }

            public void onUpdateRecord(Table t, TableRecord o, TableRecord n) {
                heard.add("upd " + n.getKey().getString() + " " + o.getField("Age").getInt() + ">" + n.getField("Age").getInt());
            }

            public void onRemoveRecord(Table t, Value key) {
                heard.add("del " + key.getString());
            }
        });
        cfg().addEventsListener(new GroupEventsListener() {
            public void onAddGroup(Group parent, Group g) {
                heard.add("+group " + g.getName());
            }

            public void onRemoveGroup(Group parent, String name) {
                heard.add("-group " + name);
            }
        });
        Switch sw = cfg().getSwitch("Sw");
        // Mode starts as On, so the active alternative is A.
        assertEquals("/CMP_MibEv1_v1.0/Core/Configuration/Sw/A/", sw.readAlternative().getGroup().getMIBPath());
        sw.addEventsListener(new SwitchEventsListener() {
            public void onChangeSwitchState(Switch s, Alternative o, Alternative n) {
                heard.add("sw " + n.getGroup().getVariable("Port").readValue().getInt());
            }
        });

        other.setIntValue(CFG + "Count", (short) 2, null);
        Poll.until(() -> heard.contains("var Count 1>2"));
        assertEquals(2, count.readValue().getInt());

        // Setting a field of a row that does not exist yet (i@carl) creates it, which is heard as
        // an add; the second set on the same row is heard as an update.
        other.setLongValue(CFG + "Users/i@carl/Age", 40, null);
        Poll.until(() -> heard.contains("add carl 40"));
        other.setLongValue(CFG + "Users/i@carl/Age", 41, null);
        Poll.until(() -> heard.contains("upd carl 40>41"));
        assertEquals(41, users.readRecordByStringKey("carl").getField("Age").getInt());
        assertEquals(2, users.readKeys().length);
        // Removing the row's group is heard as a record removal whose key is carl, without the i@
        // prefix.
        other.removeGroup(CFG + "Users/i@carl/");
        Poll.until(() -> heard.contains("del carl"));
        assertEquals(1, users.readKeys().length);

        // A plain group created under Configuration reaches the group listener, not the table
        // listener.
        other.createGroup(CFG + "Extra/");
        Poll.until(() -> heard.contains("+group Extra"));
        other.removeGroup(CFG + "Extra/");
        Poll.until(() -> heard.contains("-group Extra"));

        // Mode Off selects alternative B; the listener reads B's Port, 81.
        other.setStringValue(CFG + "Mode", "Off", null);
        Poll.until(() -> heard.contains("sw 81"));
        assertEquals("/CMP_MibEv1_v1.0/Core/Configuration/Sw/B/", sw.readAlternative().getGroup().getMIBPath());
    }

    @Test(timeout = 30000) // fails rather than hangs should the agent's thread lock up
    public void switchListenerMayRemoveItselfWhileNotified() throws Exception {
        File d = MibReadTest.description("""
                <component name="MibEv3"><about version="1.0"/><group name="Core">
                 <value name="Mode" type="string">On</value><value name="Count" type="int">1</value>
                 <group name="Sw"><value name="@ctrl" type="string">/Core/Mode</value>
                  <value name="@alt@On" type="string">A</value><value name="@alt@Off" type="string">B</value>
                  <group name="A"/><group name="B"/></group>
                 <group name="Sw2"><value name="@ctrl" type="string">/Core/Mode</value></group></group>
                </component>""");
        Container app = ContainersFactoryCreator.createFactory().createContainer(d.toURI().toURL());
        try {
            List<String> heard = new CopyOnWriteArrayList<>();
            Group core = app.getMIB().getGroup("Core");
            core.getSwitch("Sw").addEventsListener(new SwitchEventsListener() {
                public void onChangeSwitchState(Switch s, Alternative o, Alternative n) {
                    heard.add("sw " + n.getGroup().getName());
                    // The listener removes itself while it is being notified; the later Count
                    // change is heard only if that notification returned.
                    s.removeEventsListener(this);
                }
            });
            core.getVariable("Count").addEventsListener((v, o, n) -> heard.add("var " + n.getInt()));
            other.setStringValue("/CMP_MibEv3_v1.0/Core/Mode", "Off", null);
            Poll.until(() -> heard.contains("sw B"));
            other.setIntValue("/CMP_MibEv3_v1.0/Core/Count", (short) 2, null); // heard only if the last call returned
            Poll.until(() -> heard.contains("var 2"));
            // Mode On is not heard because the switch listener is gone; the Count change to 3
            // marks the point by which it would have arrived.
            other.setStringValue("/CMP_MibEv3_v1.0/Core/Mode", "On", null);
            other.setIntValue("/CMP_MibEv3_v1.0/Core/Count", (short) 3, null);
            Poll.until(() -> heard.contains("var 3"));
            // Exactly three entries in this order: a second switch entry would mean the removal
            // did not take.
            assertEquals(List.of("sw B", "var 2", "var 3"), heard);

            // a reader of the switches of a control keeps its own map while another switch of it is made
            Map<String, SwitchEntity> sws = ((BaseContainer) app).getConnectionEntityCache().getSwitchesNO("/CMP_MibEv3_v1.0/Core/Mode");
            // Sw2 shares Mode as its control and is looked up only after sws was taken, so it is
            // added while that map is held.
            core.getSwitch("Sw2");
            assertEquals(Set.of("/CMP_MibEv3_v1.0/Core/Sw/"), sws.keySet());
        } finally {
            app.close();
            MibReadTest.delete(d);
        }
    }

    @Test
    public void aReopenedLibraryHearsChangesAfterTheEarlierOneClosed() throws Exception {
        File d = MibReadTest.description("""
                <component name="MibEv4"><about version="1.0"/></component>""");
        // The library sits in the same folder as the application description; its switch control
        // ./Mode is relative to the Sw group.
        Files.writeString(new File(d, "lib.xml").toPath(), """
                <Library name="EvLib"><about version="1.0"/><group name="Core">
                 <value name="Count" type="int">1</value>
                 <group name="Sw"><value name="@ctrl" type="string">./Mode</value><value name="Mode" type="string">On</value>
                  <value name="@alt@On" type="string">A</value><value name="@alt@Off" type="string">B</value>
                  <group name="A"/><group name="B"/></group></group>
                </Library>""");
        // Collects SEVERE messages from the variable and switch entity loggers, so errors raised
        // while dispatching changes make the test fail.
        List<String> severe = new CopyOnWriteArrayList<>();
        Handler log = new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE)
                    severe.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(VariableEntity.class.getName()).addHandler(log);
        Logger.getLogger(SwitchEntity.class.getName()).addHandler(log);
        Container app = ContainersFactoryCreator.createFactory().createContainer(d.toURI().toURL());
        try {
            List<String> heard = new CopyOnWriteArrayList<>();
            // Two libraries of the same name and version are opened one after the other, each with
            // its own listeners tagged lib0 and lib1.
            for (int i = 0; i < 2; i++) {
                SLContainer lib = app.createSLContainer();
                lib.init("EvLib", new Version(1, 0, 0, 0));
                String n = "lib" + i;
                Group core = lib.getMIB().getGroup("Core");
                core.getVariable("Count").addEventsListener((v, o, nv) -> heard.add(n + " var " + nv.getInt()));
                core.getSwitch("Sw").addEventsListener((s, o, nv) -> heard.add(n + " sw " + nv.getGroup().getName()));
                if (i == 0)
                    lib.close(); // the second library gets the entities the first one used
            }
            // The library lives under the application's @libs group, as LIB_<name>_v<major.minor>.
            String lib = "/CMP_MibEv4_v1.0/@libs/LIB_EvLib_v1.0/Core/";
            other.setIntValue(lib + "Count", (short) 2, null);
            other.setStringValue(lib + "Sw/Mode", "Off", null);
            Poll.until(() -> heard.contains("lib1 sw B"));
            other.setIntValue(lib + "Count", (short) 3, null); // both changes above are fully handled once this is heard
            Poll.until(() -> heard.contains("lib1 var 3"));
            // No lib0 entries and each lib1 change heard once: listeners of the closed library are
            // not called, and the reopened one hears every change.
            assertEquals(List.of("lib1 var 2", "lib1 sw B", "lib1 var 3"), heard);
            assertEquals(List.of(), severe);
        } finally {
            Logger.getLogger(VariableEntity.class.getName()).removeHandler(log);
            Logger.getLogger(SwitchEntity.class.getName()).removeHandler(log);
            app.close();
            MibReadTest.delete(d);
        }
    }

    @Test
    public void aQuoteAndAWideStringEndingInAZeroByteReachTheCache() throws Exception {
        Variable note = cfg().getVariable("Note");
        assertEquals("x", note.readValue().getString());
        other.setStringValue(CFG + "Note", "\"", null); // a lone quote is trimmed to nothing
        Poll.until(() -> note.readValue().getString().isEmpty());
        Variable wide = cfg().getVariable("Wide");
        assertEquals("a\u0100", wide.readValue().getWidestring());
        other.setCustomValue(CFG + "Wide", "\u0100b\u0100".getBytes(StandardCharsets.UTF_16BE), 18, null);
        Poll.until(() -> wide.readValue().getWidestring().equals("\u0100b\u0100"));
    }

    @Test
    public void imperativesAreCheckedAtStartAndTheirRemovalIsRefused() throws Exception {
        // The same dir as the shared container is used, so MibEv1 is already running.
        for (int i = 0; i < 3; i++) // refused starts of the same application leave the running one in charge
            try {
                ContainersFactoryCreator.createFactory().createContainer(dir.toURI().toURL()).close();
                fail("started twice");
            } catch (AtlasException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().contains("already running"));
            }
        try {
            // Level is named in @imperative, so removing it is refused with error 1020 and the
            // value stays.
            other.removeValue(CFG + "Level");
            fail("removed");
        } catch (MibException ex) {
            assertEquals(1020, ex.getErrorCode());
        }
        assertTrue(cfg().getVariable("Level").readValue().hasValue());

        // The imperative points at /Core/Nope, which the description never defines, so the start
        // must fail with a message about imperatives.
        File d = MibReadTest.description("""
                <component name="MibEv2"><about version="1.0"/><group name="Core"/>
                 <group name="@imperative"><value name="i1" type="string">/Core/Nope</value></group>
                </component>""");
        try {
            ContainersFactoryCreator.createFactory().createContainer(d.toURI().toURL()).close();
            fail("started");
        } catch (AtlasException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("imperative"));
        } finally {
            MibReadTest.delete(d);
        }
    }

    @Test
    public void imperativeEndingInAWildcardIsReportedAndTheStartGoesOn() throws Exception {
        // The test passes only if the container starts and closes without throwing.
        File d = MibReadTest.description("""
                <component name="MibEv3"><about version="1.0"/><group name="Core"/>
                 <group name="@imperative"><value name="i1" type="string">/Core/*</value></group>
                </component>""");
        try {
            ContainersFactoryCreator.createFactory().createContainer(d.toURI().toURL()).close();
        } finally {
            MibReadTest.delete(d);
        }
    }

    @Test
    public void renamedGroupKeepsItsImperatives() throws Exception {
        File d = MibReadTest.description("""
                <component name="MibEv4"><about version="1.0"/>
                 <group name="@imperative"><value name="i1" type="string">/Core/G/v</value></group>
                 <group name="Core"><group name="G"><value name="v" type="long">1</value></group></group>
                </component>""");
        // The cast gives access to the path root, the local client, the caches and the imperative
        // checker that the handler below needs.
        GenericContainer g = (GenericContainer) ContainersFactoryCreator.createFactory().createContainer(d.toURI().toURL());
        MibContainer2 mc = new MibContainer2();
        try {
            // the stand-in has no rename, so its notification is handed over as the agent would send it
            NotificationsHandler h = new NotificationsHandler(g.getPathRoot(), mc.getSmartNotification(),
                    g.getLocalClient(), g.getValueCache(), g.getConnectionEntityCache(), null);
            // The arguments name the old group path Core/G/ and the new name H; after handling,
            // the imperative entry must follow the group to Core/H/v.
            h.onChange(64, g.getPathRoot() + "Core/G/", (short) 1, "H", 0);
            h.close();
            assertTrue(g.getImperativeChecker().isImperative(g.getPathRoot() + "Core/H/v"));
        } finally {
            // The extra MibContainer2 is deleted before the application container is closed and
            // its description folder removed.
            mc.delete();
            g.close();
            MibReadTest.delete(d);
        }
    }
}
