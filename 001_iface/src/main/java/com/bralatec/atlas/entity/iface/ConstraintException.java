/*
 * Checked exception with no members of its own, declared by
 * ServerAccessPointEventsListener.onAddConnection.
 */
package com.bralatec.atlas.entity.iface;

public class ConstraintException extends Exception {

}
