/*
 * Raises alarms through a container's own alarm and three instances made by newInstance, clears
 * one of them, then reads the agent's log. Each log line is matched on the alarm's class,
 * instance, level, id and message parts.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.trace.MessageParts;
import org.junit.Rule;
import org.junit.Test;
import ru.bralatec.mibsdk.local.MibContainer2;

public class AlarmTest {

    @Rule
    public final AgentLog log = new AgentLog();

    @Test
    public void raiseAndClearWithTheirSeverity() throws Exception {
        // Writes a value for alarm 8 under context ctx on the component's home path, before the
        // container is started.
        new MibContainer2().getLocalClient().setShortValue("/CMP_Alm1_v1.0/@alarm/s@ctx/@a8", (byte) 5, null);
        Container c = TraceTest.start("Alm1");
        try {
            Alarm a = c.getAlarm();
            Alarm[] alarms = {a, a.newInstance("Act"),
                a.newInstance("Ba", "Act", new Version(2, 0, 0, 0), ContainerType.containerApplication),
                a.newInstance("Ba", "Act", new Version(2, 0, 0, 0), c)};
            // With only an instance name given, the class name is the container name twice
            // followed by _ALARMS.
            assertEquals("Alm1_Alm1_ALARMS", alarms[1].getClassInfo().getClassName());
            assertEquals("2.0.0.0", alarms[3].getClassInfo().getClassVersion().toString());
            // Ids are 8 + 10 * i, so the four alarms raise ids 8, 18, 28 and 38, which the log
            // checks below look for.
            for (int i = 0; i < alarms.length; i++) {
                MessageParts p = alarms[i].createMessageParts();
                p.addStringPart("why", 1);
                alarms[i].raiseAlarm(8 + 10 * i, p, "ctx");
            }
            a.clearAlarm(8, a.createMessageParts(), "ctx");
        } finally {
            c.close();
        }
        String text = log.text();
        // The container's own alarm also carries the container's name and version parts beside the
        // "why" part.
        assertTrue(text, text.contains("class=Alm1 instance=Alm1 level=8 id=8: 1=why 32533=Alm1 32534=1.0.0.0"));
        // Clearing alarm 8 writes a separate log entry with a different id and level, and with no
        // message parts beyond name and version.
        assertTrue(text, text.contains("class=Alm1 instance=Alm1 level=4 id=1073741833: 32533=Alm1 32534=1.0.0.0"));
        assertTrue(text, text.contains("class=Alm1_Alm1_ALARMS instance=Act level=1 id=18: 1=why"));
        // Both instances share the class Ba_Act_ALARMS. Given a container type, the instance is
        // Act; given the container itself, it is Ba.
        assertTrue(text, text.contains("class=Ba_Act_ALARMS instance=Act level=1 id=28: 1=why"));
        assertTrue(text, text.contains("class=Ba_Act_ALARMS instance=Ba level=1 id=38: 1=why"));
    }
}
