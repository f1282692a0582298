/*
 * Presents a group as seen from one session. Most calls go to the wrapped GroupImpl, but child
 * groups, variables, statistics tables, tables and switches are wrapped again with the same
 * SessionContainer, so the session is carried down the tree. Adding or removing a listener first
 * runs an entity check and then the container's notification check, and the call ends silently
 * when the second check fails. Names, paths, statistics switches and statistics variables come
 * straight from the wrapped group, unwrapped.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.GroupEventsListener;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsTable;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

public class SessionGroupImpl implements Group
{
    /**
     * Wrapped group; its entity field is also read directly to fetch tables and switches.
     */
    private final GroupImpl notSessionGroup; 
    /**
     * Session handed to every wrapper this group creates and to the listener checks.
     */
    protected final SessionContainer container; 

    SessionGroupImpl(GroupImpl group, SessionContainer sessionContainer)
    {
        notSessionGroup = group;
        container = sessionContainer;
    }

    public void addEventsListener(GroupEventsListener groupEventsListener)
    {
        Utils.checkEntity(notSessionGroup.entity);
        // When the check reports no notification support, the listener is dropped without an
        // exception, so the caller cannot tell from the call that nothing was registered.
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        notSessionGroup.addEventsListener(groupEventsListener);
    }

    public void removeEventsListener(GroupEventsListener groupEventsListener)
    {
        Utils.checkEntity(notSessionGroup.entity);
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        notSessionGroup.removeEventsListener(groupEventsListener);
    }

    public Group getGroup(String name)
    {
        // The cast requires the wrapped group to return a GroupImpl; any other Group type fails
        // with ClassCastException.
        return new SessionGroupImpl((GroupImpl)notSessionGroup.getGroup(name), container);
    }

    public String[] readGroupNames()
    {
        return notSessionGroup.readGroupNames();
    }

    public Variable getVariable(String name)
    {
        return new SessionVariableImpl((VariableImpl)notSessionGroup.getVariable(name), container);
    }

    public StatisticsTable getStatisticsTable(String name)
    {
        return new StatisticsTableImpl((StatisticsTableImpl)notSessionGroup.getStatisticsTable(name), container);
    }

    public StatisticsSwitch getStatisticsSwitch(String name)
    {
        return notSessionGroup.getStatisticsSwitch(name);
    }

    public boolean hasGroup(String name)
    {
        return notSessionGroup.hasGroup(name);
    }

    public Table getTable(final String name)
    {
        Utils.checkEntity(notSessionGroup.entity);
        // Tables are taken from the entity with the session container, not from the wrapped group,
        // and are then wrapped so their listener calls are gated too.
        return new SessionTableImpl(notSessionGroup.entity.getTable(name, container), container);
    }

    public Switch getSwitch(final String name)
    {
        Utils.checkEntity(notSessionGroup.entity);
        return new SessionSwitchImpl(notSessionGroup.entity.getSwitch(name, container), container);
    }

    public StatisticsVariable getStatisticsVariable(final String name)
    {
        return notSessionGroup.getStatisticsVariable(name);
    }

    public String getName()
    {
        return notSessionGroup.getName();
    }

    public String getMIBPath()
    {
        return notSessionGroup.getMIBPath();
    }

    public boolean hasValue()
    {
        return notSessionGroup.hasValue();
    }
}
