/*
 * Adapts an MIB SDK class info to the trace ClassInfo interface. It forwards the class name and
 * wraps the raw class version in a new Version on every call.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.trace.ClassInfo;

// Класс информации о классе, используемом при передаче данных логирования и аларма.
class ClassInfoImpl implements ClassInfo {
	private ru.bralatec.mibsdk.local.ClassInfo m_class_info = null;
	
	protected ClassInfoImpl( ru.bralatec.mibsdk.local.ClassInfo class_info ){
		m_class_info = class_info;
	}
	
	public String getClassName(){
		return m_class_info.getClassName();
	}

	public Version getClassVersion(){
		return new Version( m_class_info.getClassVersion() );
	}
}
