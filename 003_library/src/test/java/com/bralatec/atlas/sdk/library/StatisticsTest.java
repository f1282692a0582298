/*
 * Exercises statistics against an in-process agent. Containers are started from generated
 * descriptions, variables, tables and switches are written through the SDK, and the results are
 * read back from the agent by path. Aggregations declared in @stat entries are published when the
 * statistics interval runs out. Several tests shorten that interval through the agent and wait
 * with Poll for the asynchronous result. Other tests drive entity, queue, thread and timer classes
 * directly, calling their steps in the order a processor would. The agent client is static, so
 * each test works under its own component name or root path.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.TableIndex;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.namespace.QName;
import org.junit.Rule;
import org.junit.Test;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

public class StatisticsTest {

    /**
     * The wrong-type test reads the agent output this rule collects, through log.text().
     */
    @Rule
    public final AgentLog log = new AgentLog();

    /**
     * Its one constant is written as the text ON by setEnumValue and is also used as a switch
     * state.
     */
    private enum Mode { ON }

    /**
     * One client shared by every test. Values stay in the agent after a container closes, and the
     * reset test depends on that.
     */
    private static final LocalClient agent = new MibContainer2().getLocalClient();

    /** Starts the application from a description with the given statistics interval and extra items. */
    private static Container start(String name, int interval, String body) throws Exception {
        // The description file is named after the component. The StatisticsInterval value in
        // Core/Configuration is the interval the container reads at start.
        File dir = Files.createTempDirectory("stat").toFile();
        File xml = new File(dir, name + ".xml");
        Files.writeString(xml.toPath(), "<component name=\"" + name + "\"><about version=\"1.0\"/>"
                + "<group name=\"Core\"><group name=\"Configuration\"><value name=\"StatisticsInterval\" type=\"long\">"
                + interval + "</value></group></group>" + body + "</component>");
        // The directory and file are deleted right after createContainer returns or throws, so no
        // cleanup is left to the test.
        try {
            return ContainersFactoryCreator.createFactory().createContainer(xml.toURI().toURL());
        } finally {
            xml.delete();
            dir.delete();
        }
    }

    private static String str(String name, String text) {
        // The text goes in unescaped, so callers must pass names and values without XML special
        // characters.
        return "<value name=\"" + name + "\" type=\"string\">" + text + "</value>";
    }

    /** One @stat entry: the variable path, its aggregations, their names and pre-aggregations, its links. */
    private static String stat(int i, String path, String agr, String names, String ri, String link) {
        // Every key carries the index i so that several entries can share one @stat group. Within
        // an entry, agr and names are comma lists matched by position.
        return str("@path" + i, path) + str("@agr" + i, agr) + str("@names" + i, names) + str("@ri" + i, ri)
                + str("@link" + i, link);
    }

    @Test
    public void setValuesGoStraightToTheAgent() throws Exception {
        Container c = start("Stat1", 60, "");
        String p = "/CMP_Stat1_v1.0/Core/Statistics/";
        try {
            Group g = c.getMIB().getGroup("Core").getGroup("Statistics");
            // Variables under Core/Statistics are used without being declared in the description.
            // The setValue calls are expected in the agent at once, before any interval runs out.
            g.getStatisticsVariable("D").setValueDword(7);
            g.getStatisticsVariable("I").setValueInt(-3);
            g.getStatisticsVariable("R").setValueDouble(1.5);
            g.getStatisticsVariable("B").setValueBool(true);
            g.getStatisticsVariable("E").setEnumValue(Mode.ON);
            g.getStatisticsVariable("Q").setQNameValue(new QName("ns", "x"));
            // GregorianCalendar months start at 0, so 4 is read back as 05.
            g.getStatisticsVariable("T").setValueDateTime(new GregorianCalendar(2024, 4, 17, 10, 20, 30).getTime());
            assertEquals(7, agent.getDwordValue(p + "D", null));
            assertEquals(2049, agent.getFlags(p + "D"));
            assertEquals(-3, agent.getLongValue(p + "I", null));
            assertEquals(1.5, agent.getDoubleValue(p + "R", null), 0);
            assertTrue(agent.getBoolValue(p + "B", null));
            assertEquals("ON", agent.getStringValue(p + "E", null));
            // The QName is stored as text in the form {namespace}local.
            assertEquals("{ns}x", agent.getStringValue(p + "Q", null));
            assertEquals("17.05.2024 10:20:30", agent.getDateTimeValue(p + "T", null));
        } finally {
            c.close();
        }
    }

    @Test
    public void samplesAreAggregatedAndPublishedEachInterval() throws Exception {
        // Five aggregations of Calls, each with pre-aggregation e, published under the names Sum,
        // Avg, Max, Min and Cnt beside Calls.
        Container c = start("Stat2", 60, "<group name=\"@stat\">"
                + stat(0, "/Core/Statistics/Calls", "sum,average,maximum,minimum,counter", "Sum,Avg,Max,Min,Cnt",
                        "e,e,e,e,e", "")
                + "</group>");
        String p = "/CMP_Stat2_v1.0/Core/Statistics/";
        // Counts calls of the pre-process listener; the end of the test only needs it to have run
        // once.
        AtomicInteger rounds = new AtomicInteger();
        try {
            Group g = c.getMIB().getGroup("Core").getGroup("Statistics");
            g.getStatisticsVariable("Uptime").setValueDword(5); // set before the first statistics use, kept after it
            c.addStatisticsPreProcessListener(rounds::incrementAndGet);
            StatisticsVariable v = g.getStatisticsVariable("Calls");
            // The samples 2, 4 and 9 give sum 15, average 5 (15 / 3), maximum 9, minimum 2 and
            // counter 15.
            v.writeValuesDword(new long[] {2, 4, 9});
            assertEquals(5, agent.getDwordValue(p + "Uptime", null));
            // the interval read at start (60) has not run out: changing it publishes the round at once
            agent.setLongValue("/CMP_Stat2_v1.0/Core/Configuration/StatisticsInterval", 1, null);
            // Publication is asynchronous. Poll retries, and a MibException raised while Sum does
            // not exist yet counts as not yet.
            Poll.until(() -> agent.getDwordValue(p + "Sum", null) == 15);
            assertEquals(5, agent.getDwordValue(p + "Avg", null));
            assertEquals(9, agent.getDwordValue(p + "Max", null));
            assertEquals(2, agent.getDwordValue(p + "Min", null));
            assertEquals(15, agent.getDwordValue(p + "Cnt", null));
            // the next round comes after the new interval; the counter keeps its total
            v.writeValueDword(5);
            // Sum starts afresh each round and now holds only 5, while the counter adds that 5 to
            // 15 and reaches 20.
            Poll.until(() -> agent.getDwordValue(p + "Cnt", null) == 20);
            assertEquals(5, agent.getDwordValue(p + "Sum", null));
            assertTrue(rounds.get() > 0);
        } finally {
            c.close();
        }
    }

    @Test
    public void statisticsLeftByAnEarlierRunAreResetAtStartExceptStatus() throws Exception {
        // Starting and closing Stat3 once creates its statistics in the agent; the values set
        // below then stand for data left behind by that run.
        String body = "<group name=\"@stat\">" + stat(0, "/Core/Statistics/Calls", "sum", "Sum", "e", "") + "</group>";
        String p = "/CMP_Stat3_v1.0/Core/Statistics/";
        start("Stat3", 60, body).close();
        agent.createGroup(p + "Sub/"); // a subgroup listed before the values does not stop the reset
        // Calls and Rate are written with a last argument of 1 and Other with 0. Only the first
        // two are zeroed at the next start, while Status keeps its value despite its 1.
        agent.setDwordValue(p + "Calls", 5, null, 1);
        agent.setDoubleValue(p + "Rate", 2.5, null, 1);
        agent.setStringValue(p + "Status", "up", null, 1);
        agent.setDwordValue(p + "Other", 7, null, 0);
        // The second start must zero Calls and Rate, keep Status and leave Other as it is.
        Container c = start("Stat3", 60, body);
        try {
            assertEquals(0, agent.getDwordValue(p + "Calls", null));
            assertEquals(0, agent.getDoubleValue(p + "Rate", null), 0);
            assertEquals("up", agent.getStringValue(p + "Status", null));
            assertEquals(7, agent.getDwordValue(p + "Other", null));
        } finally {
            c.close();
        }
    }

    @Test
    public void tableRecordsAreFoundCreatedAndRemoved() throws Exception {
        // An interval of 1 s. MK declares the two key names A and B, and the @stat path i@*
        // aggregates field N of every record of T.
        Container c = start("Stat4", 1, "<group name=\"Core\"><group name=\"Statistics\"><group name=\"MK\">"
                + str("@knam0", "A") + str("@knam1", "B") + "</group></group></group>"
                + "<group name=\"@stat\">" + stat(0, "/Core/Statistics/T/i@*/N", "sum", "NSum", "e", "") + "</group>");
        String p = "/CMP_Stat4_v1.0/Core/Statistics/";
        try {
            Group g = c.getMIB().getGroup("Core").getGroup("Statistics");
            StatisticsTable t = g.getStatisticsTable("T");
            // Asking for a record by key creates it in the agent; the later calls with key 1 reach
            // that same record.
            t.getRecordByDwordKey(1).getField("V").setValueDword(11);
            t.getRecordByStringKey("x y").getField("V").setValueDword(12);
            t.getRecordByDwordKey(1).getStatisticsTable("Sub").getRecordByIntKey(3).getField("W").setValueInt(13);
            t.getRecordByDwordKey(1).getField("N").writeValueDword(9);
            assertEquals(11, agent.getDwordValue(p + "T/i@1/V", null));
            // The string key "x y" is stored under an escaped record name.
            assertEquals(12, agent.getDwordValue(p + "T/i@x&20y/V", null));
            // An int field is read back from the agent as a long.
            assertEquals(13, agent.getLongValue(p + "T/i@1/Sub/i@3/W", null));
            // the interval of 1 s read at start publishes the field's aggregate
            Poll.until(() -> agent.getDwordValue(p + "T/i@1/NSum", null) == 9);
            // Removing key 1 leaves only the "x y" record, so one entry remains under T, and clear
            // then empties it.
            t.removeRecordByDwordKey(1);
            assertEquals(1, agent.getEntryList(p + "T/").size());
            t.clear();
            assertEquals(0, agent.getEntryList(p + "T/").size());

            StatisticsTable mk = g.getStatisticsTable("MK");
            // A TableIndex holds one value per key name, and A=5 with B=x gives the record name
            // i@5@x.
            TableIndex ix = mk.createTableIndex();
            ix.setDwordKey("A", 5);
            ix.setStringKey("B", "x");
            mk.getRecordByTableIndexKey(ix).getField("V").setValueDword(14);
            assertEquals(14, agent.getDwordValue(p + "MK/i@5@x/V", null));
            mk.removeRecordByTableIndexKey(ix);
            // After the record is removed, the @knam0 and @knam1 values are the only two entries
            // left under MK.
            assertEquals(2, agent.getEntryList(p + "MK/").size());
        } finally {
            c.close();
        }
    }

    @Test
    public void keyTypesAreFoundInTheTableAndInTheIndex() throws Exception {
        // The agent is filled directly. MK carries its own key names and types, while NS is
        // described only by a @table entry that holds the names and the types as comma lists.
        agent.setStringValue("/KeysT/MK/@knam0", "A", null);
        agent.setStringValue("/KeysT/MK/@knam1", "B", null);
        agent.setStringValue("/KeysT/MK/@ktyp0", "Dword", null);
        agent.setStringValue("/KeysT/MK/@ktyp1", "String", null);
        agent.setStringValue("/KeysT/@table/@path0", "/NS/", null);
        agent.setStringValue("/KeysT/@table/@knam0", "A,B", null);
        agent.setStringValue("/KeysT/@table/@ktyp0", "Dword,String", null);
        for (String table : new String[] {"/KeysT/MK/", "/KeysT/NS/"}) {
            // A new finder for each table, rooted at /KeysT/; both ways of declaring keys must
            // give the same two names and types.
            KeysFinder finder = new KeysFinder(agent, "/KeysT/");
            finder.findKeys(table);
            assertEquals(Arrays.asList("A", "B"), finder.getKeyNames());
            assertEquals(Arrays.asList("Dword", "String"), finder.getKeyTypes());
        }
    }

    @Test
    public void aClearedQueueTakesTheSameClassAgain() {
        // After clear, a new Message is still accepted, so exactly one is queued.
        MessageQueue queue = new MessageQueue();
        queue.push(new Message(1));
        queue.clear();
        queue.push(new Message(2));
        assertEquals(1, queue.getQueueSize());
    }

    @Test
    public void switchMovesToTheChosenAlternative() throws Exception {
        // Sw's @ctrl names SwState, and Nc has no @ctrl.
        Container c = start("Stat5", 60, "<group name=\"Core\"><group name=\"Statistics\"><group name=\"Sw\">"
                + str("@ctrl", "/Core/Statistics/SwState") + "</group><group name=\"Nc\"/></group></group>");
        String p = "/CMP_Stat5_v1.0/Core/Statistics/";
        try {
            StatisticsSwitch sw = c.getMIB().getGroup("Core").getGroup("Statistics").getStatisticsSwitch("Sw");
            // Setting the state writes its name to the control variable, and the switch group then
            // becomes the one named after the state, Sw/ON.
            sw.setSwitchState(Mode.ON);
            assertEquals("ON", agent.getStringValue(p + "SwState", null));
            sw.getGroup().getStatisticsVariable("X").setValueDword(3);
            assertEquals(3, agent.getDwordValue(p + "Sw/ON/X", null));
            // without @ctrl the switch gets a control variable beside it, named in its own @ctrl
            c.getMIB().getGroup("Core").getGroup("Statistics").getStatisticsSwitch("Nc").setSwitchState(Mode.ON);
            assertEquals("ON", agent.getStringValue(p + "CtrlVar", null));
            assertEquals("/Core/Statistics/CtrlVar", agent.getStringValue(p + "Nc/@ctrl", null));
        } finally {
            c.close();
        }
    }

    /** Turns debug statistics on, with full writing, for one variable every second. */
    private static void debugSetting(String cfg, String path) throws Exception {
        // The record key dbg is the suffix the debug value gets, as in Sum@dbg.
        String rec = cfg + "DebugStatisticsSettings/i@dbg/";
        agent.setStringValue(cfg + "DebugStatisticsSettings/@knam", "StatVarName", null);
        agent.setStringValue(cfg + "DebugStatisticsSettings/@ktyp", "String", null);
        agent.setBoolValue(cfg + "DebugStatisticsFullWriting", true, null);
        agent.setBoolValue(cfg + "DebugStatisticsEnabled", true, null);
        agent.setDwordValue(rec + "StatisticsInterval", 1, null);
        agent.setDwordValue(rec + "RateInterval", 0, null);
        agent.setDwordValue(rec + "WindowInterval", 0, null);
        agent.setStringValue(rec + "VariablePath", path, null);
    }

    @Test
    public void debugStatisticsFollowTheAgentSettingsAndAZeroResetsThem() throws Exception {
        Container c = start("Stat6", 60, "<group name=\"@stat\">" + stat(0, "/Core/Statistics/Calls", "sum", "Sum", "e", "")
                + "</group>");
        // Debug settings are read from the Configuration group of the agent's own instance entry
        // for Stat6.
        String cfg = "/CMP_Agent_v1.6/Components/Instances/CMP_Stat6_v1.0/Configuration/";
        String p = "/CMP_Stat6_v1.0/Core/Statistics/";
        try {
            StatisticsVariable v = c.getMIB().getGroup("Core").getGroup("Statistics").getStatisticsVariable("Calls");
            v.writeValueDword(1);
            debugSetting(cfg, p + "Sum");
            // full writing makes the debug value appear as soon as the setting is taken
            Poll.until(() -> agent.getDwordValue(p + "Sum@dbg", null) == 0);
            v.writeValuesDword(new long[] {2, 4});
            Poll.until(() -> agent.getDwordValue(p + "Sum@dbg", null) == 6);
            agent.setDwordValue(p + "Sum@dbg", 0, null);
            // notifications are handled in order: once the interval change has published Sum, the reset is done
            agent.setLongValue("/CMP_Stat6_v1.0/Core/Configuration/StatisticsInterval", 1, null);
            // Sum 7 is the 1, 2 and 4 of the normal round. Because the debug value was set to 0,
            // the next sample of 5 alone shows in it.
            Poll.until(() -> agent.getDwordValue(p + "Sum", null) == 7);
            v.writeValueDword(5);
            Poll.until(() -> agent.getDwordValue(p + "Sum@dbg", null) == 5);
        } finally {
            c.close();
        }
    }

    @Test
    public void aDebugAverageIsWrittenWhenOnlyTheAverageChanges() throws Exception {
        Container c = start("Stat8", 60, "<group name=\"@stat\">" + stat(0, "/Core/Statistics/Calls", "average", "Avg", "e", "")
                + "</group>");
        String cfg = "/CMP_Agent_v1.6/Components/Instances/CMP_Stat8_v1.0/Configuration/";
        String p = "/CMP_Stat8_v1.0/Core/Statistics/";
        try {
            StatisticsVariable v = c.getMIB().getGroup("Core").getGroup("Statistics").getStatisticsVariable("Calls");
            v.writeValueDword(1);
            debugSetting(cfg, p + "Avg");
            Poll.until(() -> agent.getDwordValue(p + "Avg@dbg", null) == 0);
            // from here on only a changed average is written
            agent.setBoolValue(cfg + "DebugStatisticsFullWriting", false, null);
            // A single sample of 6 gives a debug average of 6.
            v.writeValueDword(6);
            Poll.until(() -> agent.getDwordValue(p + "Avg@dbg", null) == 6);
            // the sum stays 6 while the average drops to 3
            v.writeValueDword(0);
            Poll.until(() -> agent.getDwordValue(p + "Avg@dbg", null) == 3);
        } finally {
            c.close();
        }
    }

    /** Settings the test switches, in place of the agent's Configuration group. */
    private static final class DebugSwitches implements DebugStatisticsSettings {
        /**
         * Mutable so that a test can turn the entity off and back on between seconds.
         */
        boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isFullWriting() {
            // Full writing is off, so only changed results are written.
            return false;
        }

        public void setListener(DebugStatisticsSettingsEventsListener listener) {
        }
    }

    /** One second as DebugStatisticsProcessor runs it: the entity is pre-processed, its copy writes the result. */
    private static void second(DebugStatisticsEntityDword e) {
        e.preProcess();
        new DebugStatisticsEntityDword(e).processResult();
    }

    @Test
    public void aDebugEntryRemovedWhileDisabledIsWrittenAgainOnEnable() throws Exception {
        String p = "/DbgBack/Calls";
        DebugSwitches s = new DebugSwitches();
        // dbg is the suffix, followed by a 1 s interval and a rate interval and window interval of
        // 0, the order the rate-interval test below uses.
        DebugStatisticsEntityDword e = new DebugStatisticsEntityDword(p, s, new StatisticsEntityDword(p, 0, 2, agent), "dbg", 1, 0, 0);
        e.setCurrentValue(3);
        e.processValue();
        second(e);
        assertEquals(3, agent.getDwordValue(p + "@dbg", null));
        s.enabled = false;
        second(e);
        // A pass while disabled removes the debug value, which leaves /DbgBack/ empty.
        assertEquals(0, agent.getEntryList("/DbgBack/").size());
        s.enabled = true;
        // a sample comes in before the enable pass (DebugStatisticsProcessor.onEnable) reaches the entity
        e.setCurrentValue(0);
        e.processValue();
        e.reset();
        // reset followed by writeToMIB must write the entry again, even though the only sample
        // since is 0.
        e.writeToMIB();
        assertEquals(0, agent.getDwordValue(p + "@dbg", null));
    }

    @Test
    public void aDebugMaximumWithARateIntervalTakesTheLargestRateIntervalSum() throws Exception {
        String p = "/DbgMax/Calls";
        // The rate interval is 2 s, so the samples 5 and 5 sum to 10 and then 1 and 1 sum to 2.
        // The maximum of those sums is 10.
        DebugStatisticsEntityDword64 e = new DebugStatisticsEntityDword64(p, new DebugSwitches(),
                new StatisticsEntityDword64(p, 3, 2, agent), "dbg", 1, 2, 0);
        // one sample a second; a rate interval of 2 s makes the sums 10 and 2
        for (long value : new long[] {5, 5, 1, 1}) {
            e.setCurrentValue(value);
            e.processValue();
            e.preProcess();
            new DebugStatisticsEntityDword64(e).processResult();
        }
        assertEquals(10, agent.getDword64Value(p + "@dbg", null));
    }

    @Test
    public void aWriteOfTheWrongTypeRaisesTheWrongTypeAlarm() throws Exception {
        Container c = null;
        try {
            c = start("Stat7", 60, "");
            c.getMIB().getGroup("Core").getGroup("Statistics").getStatisticsVariable("E").setEnumValue("ON");
            String text = log.text();
            assertTrue(text, text.contains("class=Agent_ATLAS_ALARMS instance=ATLAS level=1 id=18: "));
            // The rejected write must not create E, so reading it from the agent has to fail.
            try {
                agent.getStringValue("/CMP_Stat7_v1.0/Core/Statistics/E", null);
                fail("written");
            } catch (MibException ex) {
                assertEquals(1009, ex.getErrorCode());
            }
        } finally {
            // c stays null if start threw.
            if (c != null)
                c.close();
        }
    }

    @Test
    public void aShortPreAggregationListTakesTheDefaultForTheRest() throws Exception {
        // Two aggregations but only one pre-aggregation e; the second takes the default and Max
        // must still come out as 4.
        Container c = start("Stat9", 60, "<group name=\"@stat\">"
                + stat(0, "/Core/Statistics/Calls", "sum,maximum", "Sum,Max", "e", "") + "</group>");
        String p = "/CMP_Stat9_v1.0/Core/Statistics/";
        try {
            c.getMIB().getGroup("Core").getGroup("Statistics").getStatisticsVariable("Calls").writeValuesDword(new long[] {2, 4});
            agent.setLongValue("/CMP_Stat9_v1.0/Core/Configuration/StatisticsInterval", 1, null);
            Poll.until(() -> agent.getDwordValue(p + "Sum", null) == 6);
            assertEquals(4, agent.getDwordValue(p + "Max", null));
        } finally {
            c.close();
        }
    }

    @Test
    public void aPerMinuteRateCountsItsSecondsAnewAfterAnIntervalChange() throws Exception {
        agent.createGroup("/StatRate/");
        // A fresh entity on path /StatRate/Sum. The loop runs twice to show that the second round
        // counts its seconds anew after onChangeStatisticsInterval.
        StatisticsEntityDword e = new StatisticsEntityDword("/StatRate/Sum", 0, 1, agent);
        for (int round = 0; round < 2; round++) {
            // 10 within two seconds of a one-minute step is a rate of 300 a minute
            e.setCurrentValue(10);
            e.processValue();
            // Each preProcessResult call counts one second, so two calls hold the 10.
            e.preProcessResult();
            e.preProcessResult();
            e.onChangeStatisticsInterval(60);
            assertEquals(300, agent.getDwordValue("/StatRate/Sum", null));
        }
    }

    @Test
    public void theMinuteTimerGoesOnAfterAnIntervalChange() throws Exception {
        List<Object> events = new ArrayList<>();
        TimerListener[] listener = new TimerListener[1];
        // This Timer records scheduled events instead of running them, so the test can fire them
        // by hand.
        Timer timer = new Timer() {
            @Override
            protected void addEvent(TimerListener l, Object obj, long period, long repeat) {
                listener[0] = l;
                events.add(obj);
            }
        };
        StatisticsThread thread = new StatisticsThread("StatMinute", 60, timer);
        try {
            // Changing the interval must leave a minute event pending.
            thread.setStatisticsInterval(5);
            // a minute passes: every pending minute event fires
            for (Object obj : new ArrayList<>(events)) {
                if (obj instanceof StatisticsThread.MessageOnMinuteTimer) {
                    events.remove(obj);
                    // Firing a minute event must schedule the next one through addEvent, which the
                    // assert below looks for.
                    listener[0].onTimer(obj);
                }
            }
            assertTrue(events.stream().anyMatch(obj -> obj instanceof StatisticsThread.MessageOnMinuteTimer));
        } finally {
            thread.close();
            timer.close();
        }
    }

    @Test
    public void aRemovedListenersRepeatingEventIsDropped() throws Exception {
        Timer timer = new Timer();
        TimerListener listener = new TimerListener() {
            @Override
            public void onTimer(Object obj) {
            }

            @Override
            public String getName() {
                return "repeating";
            }
        };
        Object obj = new Object();
        WeakReference<Object> ref = new WeakReference<>(obj);
        try {
            // The test name calls this a repeating event, given period 0 and repeat 1.
            timer.addEvent(listener, obj, 0, 1);
            timer.removeListener(listener);
            // Once this local reference is dropped, only a task the timer still holds could keep
            // obj reachable.
            obj = null;
            // a task still scheduled would keep its object
            Poll.until(() -> {
                // gc is requested on every attempt, and the weak reference clears only once
                // nothing holds obj.
                System.gc();
                return ref.get() == null;
            });
        } finally {
            timer.close();
        }
    }
}
