/*
 * Defines the integer codes for value type, processing mode and pre-processing mode used by the
 * entity classes. Each instance holds a name with one processing code and one pre-processing code,
 * exposed only through getters.
 */
package com.bralatec.atlas.sdk.library;

class StatisticsParameters {
    /**
     * StatisticsEntityInteger passes stat_entity_type_integer and StatisticsEntityInteger64 passes
     * stat_entity_type_integer64 to their base constructors.
     */
    protected static final int stat_entity_type_double = 0;
    protected static final int stat_entity_type_dword = 1;
    protected static final int stat_entity_type_dword64 = 2;
    protected static final int stat_entity_type_integer = 3;
    protected static final int stat_entity_type_integer64 = 4;

    /**
     * Each processing code matches one family of process, preProcessResult and processResult
     * methods; the counter code also makes reset and resetPreBuffer keep accumulated values.
     */
    protected static final int stat_entity_processing_sum = 0;
    protected static final int stat_entity_processing_counter = 1;
    protected static final int stat_entity_processing_avg = 2;
    protected static final int stat_entity_processing_max = 3;
    protected static final int stat_entity_processing_min = 4;

    /**
     * With minute, correctPartialResult scales by 60. With event, max and min keep single extreme
     * samples and average takes count from pre_count.
     */
    protected static final int stat_entity_pre_processing_second = 0;
    protected static final int stat_entity_pre_processing_minute = 1;
    protected static final int stat_entity_pre_processing_event = 2;

    private String name;
    private int pre_processing;
    private int processing;

    protected StatisticsParameters(String name, int processing, int pre_processing){
        this.name = name;
        this.processing = processing;
        this.pre_processing = pre_processing;
    }

    protected String getName(){
        return name;
    }

    protected int getProcessing(){
        return processing;
    }

    protected int getPreProcessing(){
        return pre_processing;
    }
}
