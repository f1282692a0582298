/*
 * Maps the five status setters onto enum constants written to one statistics variable; the
 * connection flag changes only what setAvailable stores.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.Status;
import com.bralatec.atlas.entity.iface.access_point.ClientStatus;
import com.bralatec.atlas.entity.iface.access_point.ServerStatus;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

/**
 * Writes a state name to a status variable through setEnumValue, which stores the constant's
 * name(). For a connection, available is written as active.
 */
final class StatusImpl implements Status, ServerStatus, ClientStatus {

    /**
     * The constants are lower case because their names are the stored text. Renaming one changes
     * what the agent reads, for example "turnedoff" in the test.
     */
    private enum State {
        undefined, turnedoff, crashed, nonoperating, available, active
    }

    private final StatisticsVariable variable;
    private final boolean connection;

    StatusImpl(StatisticsVariable variable, boolean connection) {
        this.variable = variable;
        this.connection = connection;
    }

    public void setUndefined() {
        variable.setEnumValue(State.undefined);
    }

    public void setTurnedOff() {
        variable.setEnumValue(State.turnedoff);
    }

    public void setCrashed() {
        variable.setEnumValue(State.crashed);
    }

    public void setNonoperating() {
        variable.setEnumValue(State.nonoperating);
    }

    public void setAvailable() {
        // State.active is used only here, and only when the flag is true.
        variable.setEnumValue(connection ? State.active : State.available);
    }
}
