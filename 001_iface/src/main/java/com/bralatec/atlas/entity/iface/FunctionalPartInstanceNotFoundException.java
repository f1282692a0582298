/*
 * Checked exception declaring no fields, constructors or methods of its own.
 */
package com.bralatec.atlas.entity.iface;

public class FunctionalPartInstanceNotFoundException extends Exception {
}
