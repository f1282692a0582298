/*
 * Wraps a Table for one session, so that listener registration depends on the session's
 * notification support while every read passes through unchanged. Record lookups exist per key
 * type (Value, string, QName, boolean, dword, dword64, int, int64 and enum). Each one forwards its
 * argument to the same-named delegate method, so behavior for missing keys or nulls is whatever
 * the delegate does.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.TableEventsListener;
import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Value;

import javax.xml.namespace.QName;

class SessionTableImpl implements Table
{
    private final Table delegat;
    /**
     * Used only to decide whether listener calls reach the delegate; the reads ignore it.
     */
    private final SessionContainer container;

    public SessionTableImpl(final Table delegat, final SessionContainer container)
    {
        this.delegat = delegat;
        this.container = container;
    }

    public void addEventsListener(TableEventsListener listener)
    {
        // A failed notification check returns quietly, so the listener may never be registered and
        // the caller gets no sign of it.
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        delegat.addEventsListener(listener);
    }

    public void removeEventsListener(TableEventsListener listener)
    {
        // The same check guards removal, so once it fails, a listener added earlier cannot be
        // removed through this wrapper.
        if (!Utils.checkNotificationsSupportAndAlarm(container))
        {
            return;
        }
        delegat.removeEventsListener(listener);
    }

    public Value[] readKeys()
    {
        // Keys come from the delegate as they are; no session filtering happens here.
        return delegat.readKeys();
    }

    public TableRecord readRecord(final Value key)
    {
        return delegat.readRecord(key);
    }

    public TableRecord readRecordByStringKey(final String key)
    {
        return delegat.readRecordByStringKey(key);
    }

    public TableRecord readRecordByQNameKey(final QName key)
    {
        return delegat.readRecordByQNameKey(key);
    }

    public TableRecord readRecordByBoolKey(final boolean key)
    {
        return delegat.readRecordByBoolKey(key);
    }

    /**
     * Dword keys arrive as long, like the 64-bit variants, and are passed to the delegate
     * unchanged.
     */
    public TableRecord readRecordByDwordKey(final long key)
    {
        return delegat.readRecordByDwordKey(key);
    }

    public TableRecord readRecordByDword64Key(final long key)
    {
        return delegat.readRecordByDword64Key(key);
    }

    public TableRecord readRecordByIntKey(final int key)
    {
        return delegat.readRecordByIntKey(key);
    }

    public TableRecord readRecordByInt64Key(final long key)
    {
        return delegat.readRecordByInt64Key(key);
    }

    public TableRecord readRecordByEnumKey(final Object key)
    {
        return delegat.readRecordByEnumKey(key);
    }

    public boolean hasRecord(final Value key)
    {
        // Existence checks mirror the lookups one for one and also go straight to the delegate.
        return delegat.hasRecord(key);
    }

    public boolean hasRecordByStringKey(final String key)
    {
        return delegat.hasRecordByStringKey(key);
    }

    public boolean hasRecordByQNameKey(final QName key)
    {
        return delegat.hasRecordByQNameKey(key);
    }

    public boolean hasRecordByBoolKey(final boolean key)
    {
        return delegat.hasRecordByBoolKey(key);
    }

    public boolean hasRecordByDwordKey(final long key)
    {
        return delegat.hasRecordByDwordKey(key);
    }

    public boolean hasRecordByDword64Key(final long key)
    {
        return delegat.hasRecordByDword64Key(key);
    }

    public boolean hasRecordByIntKey(final int key)
    {
        return delegat.hasRecordByIntKey(key);
    }

    public boolean hasRecordByInt64Key(final long key)
    {
        return delegat.hasRecordByInt64Key(key);
    }

    public boolean hasRecordByEnumKey(final Object key)
    {
        return delegat.hasRecordByEnumKey(key);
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
