/*
 * Checked exception declaring no fields, constructors or methods of its own.
 */
package com.bralatec.atlas.entity.iface.access_point;

public class ConnectionNotFoundException extends Exception {
}
