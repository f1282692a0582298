package com.bralatec.atlas.example;

import com.bralatec.atlas.sdk.iface.alarm.Alarm;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * What an application does with the library: it starts its container from its ATLAS description
 * (src/main/resources/ATLAS/), reads its configuration, publishes a statistics value, writes a trace
 * string, raises and clears an alarm, and closes the container.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        ContainersFactory factory = ContainersFactoryCreator.createFactory();
        // no arguments: the description is found in the ATLAS/ folder beside this class's code
        Container container = factory.createContainer();
        try {
            System.out.println("Started " + container.getContainerInfo().getName() + " "
                    + container.getContainerInfo().getVersion());

            // Core/Configuration/StatisticsInterval and Statistics/Requests are looked up by name,
            // so both must be declared in the ATLAS description.
            Group configuration = container.getMIB().getGroup("Core").getGroup("Configuration");
            System.out.println("Core/Configuration/StatisticsInterval = "
                    + configuration.getVariable("StatisticsInterval").readValue().getInt());

            container.getMIB().getGroup("Statistics").getStatisticsVariable("Requests").setValueDword(1);
            System.out.println("Statistics/Requests set to 1");

            container.getTrace().writeMessageString("the example is running");
            System.out.println("Trace written");

            Alarm alarm = container.getAlarm();
            // Raised and cleared with empty parts under the same id and source.
            alarm.raiseAlarm(1, alarm.createMessageParts(), "example");
            alarm.clearAlarm(1, alarm.createMessageParts(), "example");
            System.out.println("Alarm 1 raised and cleared");
        } finally {
            // In finally so the container is released even when a step above fails.
            container.close();
            System.out.println("Container closed");
        }
    }
}
