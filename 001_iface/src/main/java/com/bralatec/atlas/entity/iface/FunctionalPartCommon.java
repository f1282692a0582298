/*
 * Config and statistics reached through FunctionalPart.getCommon, apart from the per-instance
 * ones.
 */
package com.bralatec.atlas.entity.iface;

public interface FunctionalPartCommon extends Element {

    public Config getConfig();

    public FunctionalPartCommonStatistics getStatistics();

}
