// Stand-in for the MIB agent's SDK: the agent's trace log, one line per record.
package ru.bralatec.mibsdk.local;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import ru.bralatec.mibsdk.InstanceDescriptor;
import ru.bralatec.mibsdk.MibException;

/**
 * Writes "mibsdk-trace class=C instance=I level=L id=N: payload" to standard error, or appends it to
 * the file named by the system property mibsdk.stub.log (read at each write); the alive answers go
 * there too.
 */
final class TraceLog {

    private TraceLog() {
    }

    static void write(InstanceDescriptor id, long level, long messageId, String payload) throws MibException {
        Agent.AGENT.check();
        String cls = "-";
        String inst = "-";
        if (id instanceof Agent.InstRec i) {
            cls = i.cls.name;
            inst = i.name;
        }
        String line = "mibsdk-trace class=" + cls + " instance=" + inst + " level=" + level + " id=" + messageId
                + ": " + payload.replace("\r", "\\r").replace("\n", "\\n");
        line(line);
    }

    static synchronized void line(String line) {
        String file = System.getProperty("mibsdk.stub.log");
        if (file != null && !file.isEmpty()) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                w.write(line + System.lineSeparator());
                return;
            } catch (IOException ex) {
                // fall back to standard error
            }
        }
        System.err.println(line);
    }
}
