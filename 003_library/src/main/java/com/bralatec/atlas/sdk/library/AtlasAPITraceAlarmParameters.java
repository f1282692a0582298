/*
 * Maps each named parameter of trace and alarm messages to the numeric key used when message parts
 * are added, as in the addStringPartWOPassword calls of the containers. value() gives the key of
 * one constant. value(String) looks a constant up by its exact name.
 */
package com.bralatec.atlas.sdk.library;

enum AtlasAPITraceAlarmParameters {

    ATLAS_ALARM_SEVERITY(32515l),
    ATLAS_MESSAGE_TYPE(32516l),
    ATLAS_SESSION_ID(32518l),
    ATLAS_BA_NAME(32519l),
    ATLAS_BA_VERSION(32520l),
    ATLAS_PARENT_BP_NAME(32521l),
    ATLAS_PARENT_BP_VERSION(32522l),
    ATLAS_PARENT_BP_ID(32523l),
    ATLAS_BP_NAME(32524l),
    ATLAS_BP_VERSION(32525l),
    ATLAS_BP_ID(32526l),
    ATLAS_SE_NAME(32527l),
    ATLAS_SE_VERSION(32528l),
    ATLAS_SE_ID(32529l),
    ATLAS_PARENT_NAME(32530l),
    ATLAS_PARENT_VERSION(32531l),
    ATLAS_PARENT_ID(32532l),
    ATLAS_APP_NAME(32533l),
    ATLAS_APP_VERSION(32534l),
    ATLAS_APP_ID(32535l),
    ATLAS_PARENT_SL_NAME(32536l),
    ATLAS_PARENT_SL_VERSION(32537l),
    ATLAS_PARENT_SL_ID(32538l),
    ATLAS_SL_NAME(32539l),
    ATLAS_SL_VERSION(32540l),
    ATLAS_SL_ID(32541l),
    ATLAS_SA_NAME(32544l),
    ATLAS_SA_VERSION(32545l),
    ATLAS_SA_ID(32546l),
    ATLAS_PORTLET_NAME(32547l),
    ATLAS_PORTLET_VERSION(32548l),
    ATLAS_PORTLET_ID(32549l),
    ATLAS_API_CLEAR_ALARM_MESSAGE_ID(1073741824l);

    private final long val;

    AtlasAPITraceAlarmParameters(long val) {
        this.val = val;
    }

    public long value() {
        return this.val;
    }

    public static long value(String name) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name and
        // NullPointerException for null.
        return AtlasAPITraceAlarmParameters.valueOf(name).value();
    }
}
