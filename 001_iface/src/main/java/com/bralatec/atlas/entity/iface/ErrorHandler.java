/*
 * Receives errors as exceptions, answering with a boolean, or as plain messages.
 */
package com.bralatec.atlas.entity.iface;

public interface ErrorHandler {

    public boolean error(Exception error);

    public void error(String message);

}
