/*
 * Two concurrent caches of MIB class info, one keyed by string id and one by class descriptor,
 * which BaseTraceAlarm fills on a miss. Both maps are ConcurrentHashMap, so adding a null key or
 * info throws NullPointerException, and clear empties both maps.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.bralatec.mibsdk.ClassDescriptor;
import ru.bralatec.mibsdk.local.ClassInfo;

class ClassInfoCache {
	final Map<String, ClassInfo> class_infos = new ConcurrentHashMap<String, ClassInfo>();
	final Map<ClassDescriptor, ClassInfo> class_infos_cd = new ConcurrentHashMap<ClassDescriptor, ClassInfo>();
	
	protected ClassInfo getInfo(String id) {
		return class_infos.get(id);
	}
	
	protected void addInfo(String id, ClassInfo ci) {
		class_infos.put(id, ci);
	}

	protected ClassInfo getInfo(ClassDescriptor cd) {
		return class_infos_cd.get(cd);
	}
	
	protected void addInfo(ClassDescriptor cd, ClassInfo ci) {
		class_infos_cd.put(cd, ci);
	}
	
	protected void clear() {
		class_infos.clear();
		class_infos_cd.clear();
	}
}
