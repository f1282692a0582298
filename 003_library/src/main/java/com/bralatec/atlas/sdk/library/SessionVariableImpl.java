/*
 * Gives a variable a session view: its value is read through the wrapped variable's entity with
 * this session's container, and listener calls pass only when the container reports notification
 * support.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Value;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import com.bralatec.atlas.sdk.iface.mib.VariableEventsListener;

public class SessionVariableImpl implements Variable
{
    /**
     * Held as VariableImpl rather than Variable because readValue and hasValue reach its entity
     * field.
     */
    private final VariableImpl delegat; 
    private final SessionContainer container;

    SessionVariableImpl(VariableImpl variableImpl, SessionContainer sessionContainer)
    {
        delegat = variableImpl;
        container = sessionContainer;
    }

    public Value readValue()
    {
        Utils.checkEntity(delegat.entity);
        // Reads through the entity instead of delegat.readValue so the session container is passed
        // into the read.
        return delegat.entity.readValue(container, false);
    }

    public void addEventsListener(VariableEventsListener variableEventsListener)
    {
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        delegat.addEventsListener(variableEventsListener);
    }

    public void removeEventsListener(VariableEventsListener variableEventsListener)
    {
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        delegat.removeEventsListener(variableEventsListener);
    }

    public String getName()
    {
        return delegat.getName();
    }

    public String getMIBPath()
    {
        return delegat.getMIBPath();
    }

    public boolean hasValue()
    {
        // The entity is checked before the value flag is asked for, as readValue does.
        Utils.checkEntity(delegat.entity);
        return delegat.hasValue();
    }
}
