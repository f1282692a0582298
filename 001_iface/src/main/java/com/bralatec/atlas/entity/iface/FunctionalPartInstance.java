/*
 * One named instance of a functional part, with its own config and statistics.
 */
package com.bralatec.atlas.entity.iface;

public interface FunctionalPartInstance extends Element {

    public String getName();

    public Config getConfig();

    public FunctionalPartStatistics getStatistics();

}
