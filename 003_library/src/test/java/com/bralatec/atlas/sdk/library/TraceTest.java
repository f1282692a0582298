/*
 * Tests the library's trace API against the in-process agent of the mibsdk stubs. Each test starts
 * a named application container, writes messages through its Trace, closes the container in
 * finally, and then searches the captured log text for the expected lines. Settings reach the
 * agent through a separate LocalClient. Level changes reach the container as agent notifications
 * delivered on the agent's dispatcher thread, so tests wait with Poll.until before relying on a
 * new level. The agent is one static instance shared by the whole JVM, so tests that change
 * agent-wide values put them back in finally.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.Container2;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.trace.AtlasTraceException;
import com.bralatec.atlas.sdk.iface.trace.ClassManager;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import com.bralatec.atlas.sdk.iface.trace.Trace;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

public class TraceTest {

    /**
     * A connection of its own to the shared agent, used only to write and remove the values that
     * the containers under test read.
     */
    private final LocalClient agent = new MibContainer2().getLocalClient();
    /**
     * log.text() gives the text that the assertions search for trace lines; it is read only after
     * the container has been closed.
     */
    @Rule
    public final AgentLog log = new AgentLog();

    static Container start(String name) throws AtlasException {
        return ContainersFactoryCreator.createFactory().createContainer(ContainerType.containerApplication, name, new Version(1, 0, 0, 0));
    }

    @Test
    public void levelsFilterMessagesAndFollowTheAgent() throws Exception {
        // Written before start, so the container begins at medium without waiting for a
        // notification.
        agent.setStringValue("/CMP_Trc1_v1.0/Core/Configuration/LogLevel", "medium", null);
        // Gives message 7 from source src a level of its own; message 8 has no such entry, which
        // is why the next two asserts differ.
        agent.setShortValue("/CMP_Trc1_v1.0/@trace/s@src/@t7", (byte) 3, null);
        Container c = start("Trc1");
        try {
            Trace t = c.getTrace();
            // At medium the per-message entry filters message 7 while message 8 passes, so the
            // first write of message 7 and the plain text below must not reach the log.
            assertFalse(t.TraceEnabled(7, "src"));
            assertTrue(t.TraceEnabled(8, "src"));
            MessageParts p = t.createMessageParts();
            p.addInt32Part(71, 1);
            t.writeMessage(7, p, "src");
            t.writeMessageString("text at medium");
            // The change reaches the container only through the agent's notification thread, so
            // the writes after it wait until TraceEnabled reports the new level.
            agent.setStringValue("/CMP_Trc1_v1.0/Core/Configuration/LogLevel", "maximum", null);
            Poll.until(() -> t.TraceEnabled(7, "src"));
            p = t.createMessageParts();
            p.addInt32Part(72, 1);
            t.writeMessage(7, p, "src");
            t.writeMessageString("text at maximum");
        } finally {
            c.close();
        }
        String text = log.text();
        // Neither the part value 71 nor the text written at medium may appear; both were filtered
        // before the level rose.
        assertFalse(text, text.contains("1=71") || text.contains("text at medium"));
        // Besides the written part 1=72, the line carries the container's name and version as two
        // extra tagged parts.
        assertTrue(text, text.contains("class=Trc1 instance=Trc1 level=4 id=7: 1=72 32533=Trc1 32534=1.0.0.0"));
        assertTrue(text, text.contains("class=Trc1 instance=Trc1 level=4 id=0: text at maximum"));
    }

    @Test
    public void coreTracesFollowTheAtlasLevel() throws Exception {
        String atlasLevel = "/CMP_Agent_v1.6/ATLAS/Configuration/LogLevel";
        // A per-message level for message 4 of the ATLAS source, raised above minimum so that the
        // close trace is filtered at first.
        String closeLevel = "/CMP_Agent_v1.6/@trace/s@ATLAS/@t4";
        agent.setStringValue(atlasLevel, "minimum", null);
        agent.setShortValue(closeLevel, (byte) 2, null);
        try {
            start("Trc2").close();
            String closed = "class=Agent_ATLAS_TRACES instance=ATLAS level=4 id=4: 1=Trc2 2=1.0.0.0";
            String text = log.text();
            // Start is traced as message 3 even at minimum, while the close trace (message 4) is
            // held back by the override set above.
            assertTrue(text, text.contains("class=Agent_ATLAS_TRACES instance=ATLAS level=4 id=3: 1=Trc2 2=1.0.0.0"));
            assertFalse(text, text.contains(closed));
            Container c = start("Trc2");
            try {
                agent.setStringValue(atlasLevel, "medium", null);
                // Medium reads back as 2 from getLogLevel(true); waiting for it ensures the close
                // below runs at the new level.
                Poll.until(() -> ((GenericContainer) c).getLogLevel(true) == 2);
            } finally {
                c.close();
            }
            // The same close, now at medium, is traced.
            assertTrue(log.text().contains(closed));
        } finally {
            // The agent is shared by every test in the JVM, so the common level and the override
            // are put back for the tests that follow.
            agent.setStringValue(atlasLevel, "minimum", null);
            agent.removeValue(closeLevel);
        }
    }

    @Test
    public void atlasLevelRowOutlivesARepeatedValueAndABareRecordPath() throws Exception {
        String atlasLevel = "/CMP_Agent_v1.6/ATLAS/Configuration/LogLevel";
        // A per-component row of the agent's LogLevelTable; its value is meant to win over the
        // common ATLAS level for Trc10 only.
        String row = "/CMP_Agent_v1.6/ATLAS/Configuration/LogLevelTable/i@CMP_Trc10_v1.0";
        Container c = start("Trc10");
        GenericContainer g = (GenericContainer) c;
        try {
            agent.setStringValue(row + "/LogLevel", "maximum", null);
            // Maximum reads back as 3.
            Poll.until(() -> g.getLogLevel(true) == 3);
            // The level must stay at 3 after the row path is handed over without its trailing
            // slash.
            AtlasLogLevelCache.onGroup(agent, row); // record path without its trailing slash
            assertEquals(3, g.getLogLevel(true));
            // The same value delivered again must not reset the row's level either.
            AtlasLogLevelCache.onSetValue(agent, row + "/LogLevel", "maximum", (short) 2); // same value again
            agent.setStringValue(atlasLevel, "medium", null);
            agent.setStringValue("/CMP_Trc10_v1.0/Core/Configuration/LogLevel", "debug", null);
            Poll.until(() -> g.getLogLevel(false) == 4); // delivered after the common level
            // Notifications are queued in tree order and delivered by one thread, so once level 4
            // is seen the earlier change to medium has been handled as well; the row's 3 must
            // still win over it.
            assertEquals(3, g.getLogLevel(true));
        } finally {
            c.close();
            // Removing the row group and restoring minimum keeps this component's override out of
            // later tests.
            agent.removeGroup(row + "/");
            agent.setStringValue(atlasLevel, "minimum", null);
        }
    }

    @Test
    public void partsReachTheLogWithTheirTags() throws Exception {
        Container c = start("Trc3");
        try {
            Trace t = c.getTrace();
            MessageParts p = t.createMessageParts();
            p.addStringPart("str", 1);
            p.addCharPart('c', 2);
            p.addUint8Part((short) 3, 3);
            p.addInt8Part((byte) -4, 4);
            p.addUint16Part(5, 5);
            p.addInt16Part((short) -6, 6);
            p.addUint32Part(7, 7);
            p.addInt32Part(-8, 8);
            p.addUint64Part(9, 9);
            p.addInt64Part(-10, 10);
            p.addFloatPart(1.5f, 11);
            p.addDoublePart(2.5, 12);
            p.addBoolPart(true, 13);
            p.addByteStringPart("bs".getBytes(), 14);
            p.addEnumPart(15, 15);
            p.addCharPartBytes("cb".getBytes(), 16);
            p.addOctetstringPart(new byte[] {1, 2}, 17);
            // One part of each kind, tagged 1 to 17, so a single log line shows how every kind is
            // rendered.
            t.writeMessage(30, p, "src");
        } finally {
            c.close();
        }
        // Parts appear in the order they were added; a bool prints as True, byte and char byte
        // strings print as text, and the octet string prints as hex escapes, so bytes 1 and 2 give
        // \x01\x02.
        assertTrue(log.text().contains("id=30: 1=str 2=c 3=3 4=-4 5=5 6=-6 7=7 8=-8 9=9 10=-10 11=1.5 12=2.5 13=True"
                + " 14=bs 15=15 16=cb 17=\\x01\\x02 32533=Trc3 32534=1.0.0.0"));
    }

    /** atlas.password.clear.enabled=true is set for the test JVM in the module's pom. */
    @Test
    public void passwordInAPartIsMasked() throws Exception {
        Container c = start("Trc4");
        try {
            Trace t = c.getTrace();
            MessageParts p = t.createMessageParts();
            p.addStringPart("<s:Body><password>secret</password></s:Body>", 1);
            t.writeMessage(40, p, "src");
        } finally {
            c.close();
        }
        String text = log.text();
        // The mask here is 11 asterisks for a 6-letter secret, so its length does not follow the
        // secret's length in this case.
        assertTrue(text, text.contains("id=40: 1=<s:Body><password>***********</password></s:Body>"));
        assertFalse(text, text.contains("secret"));
    }

    @Test
    public void schemeAndMixedMessages() throws Exception {
        Container c = start("Trc5");
        try {
            Trace t = c.getTrace();
            // The scheme set on the Trace is returned unchanged and is printed as scheme=... ahead
            // of the parts of every message written afterwards.
            t.setDecodingScheme("{sd=1}Trc5-1.0-3");
            assertEquals("{sd=1}Trc5-1.0-3", t.getDecodingScheme());
            MessageParts p = t.createMessageParts();
            p.addStringPart("std", 1);
            t.writeMessage(50, p, "src");
            p = t.createMessageParts();
            p.addStringPart("mixed", 1);
            ArrayList<Object> sub = new ArrayList<>();
            sub.add("sub");
            sub.add(new byte[] {9});
            // The raw items are logged after the parts: a string as it is, a byte array as hex
            // escapes, so the byte 9 prints as \x09.
            t.writeMixedMessage(2, 51, p, sub, "src");
        } finally {
            c.close();
        }
        String text = log.text();
        assertTrue(text, text.contains("class=Trc5 instance=Trc5 level=4 id=50: scheme={sd=1}Trc5-1.0-3 1=std 32533=Trc5 32534=1.0.0.0"));
        assertTrue(text, text.contains("class=Trc5 instance=Trc5 level=4 id=51: scheme={sd=1}Trc5-1.0-3 1=mixed 32533=Trc5 32534=1.0.0.0 sub \\x09"));
    }

    @Test
    public void packedMessageUnpacksToTheSameParts() throws Exception {
        Container c = start("Trc6");
        try {
            Trace t = c.getTrace();
            MessageParts p = t.createMessageParts();
            p.addStringPart("a", 1);
            p.addInt64Part(-2, 2);
            // The message id is carried inside the packed bytes, and getStdMessageId reads it back
            // without unpacking.
            byte[] packed = t.packStdMessage(60, p);
            assertEquals(60, t.getStdMessageId(packed));
            MessageParts back = t.unpackStdMessage(packed);
            // Packing the unpacked parts must give the very same bytes, which checks that
            // unpacking keeps every part's kind, tag and value.
            assertArrayEquals(packed, t.packStdMessage(60, back));
        } finally {
            c.close();
        }
    }

    @Test
    public void badPackedBytesThrow() throws Exception {
        Container c = start("Trc6");
        try {
            // Three arbitrary bytes are not a packed message, so unpacking must throw an
            // AtlasException rather than return parts.
            c.getTrace().unpackStdMessage(new byte[] {1, 2, 3});
            fail("no exception");
        } catch (AtlasException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("not a packed message"));
        } finally {
            c.close();
        }
    }

    @Test
    public void instancesOfOtherClasses() throws Exception {
        Container c = start("Trc7");
        try {
            Trace t = c.getTrace();
            assertEquals("Trc7", t.getClassInfo().getClassName());
            // Three ways to make an instance: by source name alone, within the container's own
            // class; by class, description and version for a container type; and the same with a
            // given container.
            Trace[] traces = {t.newInstance("Src"),
                t.newInstance("Cls", "Desc", new Version(2, 0, 0, 0), ContainerType.containerApplication),
                t.newInstance("Cls", "Desc", new Version(2, 0, 0, 0), c)};
            // An instance made by source name alone belongs to the name_name_TRACES class and
            // keeps the container's version 1.0.0.0.
            assertEquals("Trc7_Trc7_TRACES", traces[0].getClassInfo().getClassName());
            assertEquals("1.0.0.0", traces[0].getClassInfo().getClassVersion().toString());
            assertEquals("Cls_Desc_TRACES", traces[1].getClassInfo().getClassName());
            assertEquals("2.0.0.0", traces[2].getClassInfo().getClassVersion().toString());
            for (int i = 0; i < traces.length; i++) {
                MessageParts p = traces[i].createMessageParts();
                traces[i].writeMessage(70 + i, p, "src");
            }
        } finally {
            c.close();
        }
        String text = log.text();
        assertTrue(text, text.contains("class=Trc7_Trc7_TRACES instance=Src level=4 id=70:"));
        assertTrue(text, text.contains("class=Cls_Desc_TRACES instance=Desc level=4 id=71:"));
        assertTrue(text, text.contains("class=Cls_Desc_TRACES instance=Desc level=4 id=72:"));
    }

    @Test
    public void classManagerOfTheContainer() throws Exception {
        Container c = start("Trc9");
        try {
            ClassManager cm = ((Container2) c).getClassManager();
            Trace registered = cm.registerClass("Trc9Cls", new Version(2, 0, 0, 0));
            registered.writeMessage(90, registered.createMessageParts(), "src");
            Trace found = cm.findClass("Trc9Cls", new Version(1, 5, 0, 0)); // the lowest version accepted
            found.writeMessage(91, found.createMessageParts(), "src");
            assertEquals("2.0.0.0", cm.getClassInfo("Trc9Cls", new Version(2, 0, 0, 0)).getClassVersion().toString());
            assertEquals("Trc9", cm.getClassInfo().getClassName());
            // The container's own name is looked up as an alarm class.
            assertNotNull(cm.findAlarmClass("Trc9", new Version(1, 0, 0, 0)));
            assertTrue(Arrays.stream(cm.enumClassDescriptors()).anyMatch(t -> t.getClassInfo().getClassName().equals("Trc9Cls")));
        } finally {
            c.close();
        }
        String text = log.text();
        assertTrue(text, text.contains("class=Trc9Cls instance=Trc9Cls level=4 id=90:"));
        assertTrue(text, text.contains("class=Trc9Cls instance=Trc9Cls level=4 id=91:"));
    }

    @Test
    public void failedWriteReachesTheExceptionHandler() throws Exception {
        Container c = start("Trc8");
        List<AtlasTraceException> got = new ArrayList<>();
        try {
            Trace t = c.getTrace();
            t.setExceptionHandler(got::add);
            // With the agent marked as down, its calls fail with code 1, so this write must reach
            // the handler instead of being thrown out of the test.
            MibContainer2.setAgentRunning(false);
            try {
                t.writeMessageBytes(new byte[] {1});
            } finally {
                // Restored before the container is closed, so the close and the tests that follow
                // find the shared agent running again.
                MibContainer2.setAgentRunning(true);
            }
        } finally {
            c.close();
        }
        assertEquals(1, got.size());
        // The handler gets the agent's error code unchanged: 1, the not-running error.
        assertEquals(1, got.get(0).getRetCode());
    }
}
