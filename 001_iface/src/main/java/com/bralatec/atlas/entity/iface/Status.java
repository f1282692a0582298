package com.bralatec.atlas.entity.iface;

/**
 * Each setter moves the service to one named state; the last call wins.
 */
public interface Status {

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
     * Call if need to set status of service to NONOPERATING
     */
    public void setNonoperating();

    /**
     * Call if need to set status of service to AVAILABLE
     */
    public void setAvailable();
    
}
