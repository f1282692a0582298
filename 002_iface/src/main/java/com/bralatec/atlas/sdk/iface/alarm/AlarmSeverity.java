/*
 * Five severity levels declared from indeterminate to critical, so ordinal order follows this
 * listing.
 */
package com.bralatec.atlas.sdk.iface.alarm;

public enum AlarmSeverity {
    indeterminate,
    warning,
    minor,
    major,
    critical;
}
