/*
 * Wraps a Switch for one session: reading the alternative, name, path and value flag goes straight
 * to the delegate, and only listener calls are filtered.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.SwitchEventsListener;

class SessionSwitchImpl implements Switch
{
    /**
     * Receives every forwarded call; no cast is made, so any Switch implementation works.
     */
    private final Switch delegat;
    private final SessionContainer container;

    public SessionSwitchImpl(final Switch delegat, final SessionContainer container)
    {
        this.delegat = delegat;
        this.container = container;
    }

    public void addEventsListener(SwitchEventsListener switchEventsListener)
    {
        // If the container's notification check fails, the call returns without reaching the
        // delegate; unlike the group wrapper, no entity check runs first.
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        delegat.addEventsListener(switchEventsListener);
    }

    public void removeEventsListener(SwitchEventsListener switchEventsListener)
    {
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        delegat.removeEventsListener(switchEventsListener);
    }

    public Alternative readAlternative()
    {
        return delegat.readAlternative();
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
        return delegat.hasValue();
    }

}
