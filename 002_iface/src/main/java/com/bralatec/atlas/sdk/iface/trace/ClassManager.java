/*
 * Registry of versioned classes. registerClass takes a name and a version and returns a Trace.
 * findClass, findAlarmClass and getClassInfo look classes up by name with a minimum version, and
 * enumClassDescriptors lists Trace objects.
 */
package com.bralatec.atlas.sdk.iface.trace;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.alarm.Alarm;

public interface ClassManager {

	public	ClassInfo getClassInfo( String name, Version minVersion);
	public  Trace registerClass( String name, Version version );
	public  Trace findClass( String name, Version minVersion );
	
	public  Trace[] enumClassDescriptors();

	public  Alarm findAlarmClass( String name, Version minVersion ) throws AtlasException;
	public	ClassInfo getClassInfo() throws AtlasException;
}
