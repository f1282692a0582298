package com.bralatec.atlas.entity.iface.access_point;

/**
 * Client status has no nonoperating state, unlike Status.
 */
public interface ClientStatus {

    /**
     * Call if need to set status of service to UNDEFINED
     */
    public void setUndefined();

    /**
     * Call if need to set status of service to TURNEDOFF
     */
    public void setTurnedOff();

    /**
     * Call if need to set status of service to CRUSHED
     */
    public void setCrashed();

    /**
     * Call if need to set status of service to AVAILABLE
     */
    public void setAvailable();
}
