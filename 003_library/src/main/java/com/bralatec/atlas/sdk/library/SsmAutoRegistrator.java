/*
 * Registers the running JVM as an application in the SSM configuration tree of the MIB reached
 * through LocalClient, but only when a system property names an image for it. regsterComponent
 * chooses the Windows or the non-Windows path. Both paths write the image name and a default
 * AutoRun of false under the component's root group. They add a listing under
 * /StartStopManager/Configuration/ only when existsInSsm finds none already pointing at that
 * group. The non-Windows path also writes the PID to a file, reads the process name from /proc,
 * records both and removes any Main Class value; MIB errors surface as AtlasExceptionImpl.
 */
package com.bralatec.atlas.sdk.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

class SsmAutoRegistrator {
	private static final String SSM_HOME = "/StartStopManager/";
	private static final String SSM_CONFIG = SSM_HOME + "Configuration/";

	private static final String STARTUP_ACTIVITY = "Startup/Activity";
	private static final String STARTUP_AUTO_RUN = "Startup/AutoRun";
	private static final String STARTUP_PID_FILE = "Startup/PID File";
	private static final String STARTUP_IMAGE_NAME = "Startup/Image Name";
	private static final String STARTUP_TARGET_NAME = "Startup/Target Name";
	private static final String PROP_ATLAS_IMAGE_NAME = "atlas.image_name";
	private static final String PROP_ATLAS_PID_FILE = "atlas.pid_file";
	
	public static final String STARTUP_MAIN_CLASS = "Startup/Main Class";

	private static final String DEF_PID_DIRECTORY = "/var/tmp/";

	// Registers the component in the StartStopManager configuration when
	// the atlas.image_name property is set for it
	static void regsterComponent(MibContainer2 mc, String name, String pathRoot)
			throws AtlasExceptionImpl {
		// The lookup tries atlas.image_name.<name> before the bare atlas.image_name. A value that
		// is blank after trimming counts as unset, so nothing is registered.
		String imageName = getPropertyForName(PROP_ATLAS_IMAGE_NAME, name);
		if (imageName == null) {
			return;
		}

		LocalClient lc = mc.getLocalClient();
		if (isWin32()) {
			// The registry entry name is pathRoot without its leading and trailing slashes, e.g.
			// "/apps/foo/" gives "apps/foo"; pathRoot itself stays the group the values are
			// written under.
			registerComponentWindows(imageName, lc, stripSlash(pathRoot), pathRoot);
		} else
		{
			String pidName = getPropertyForName(PROP_ATLAS_PID_FILE, name);
			registerComponentLinux(imageName, lc, stripSlash(pathRoot), pathRoot, pidName);
		}
	}
	
	
	
	/**
	 * Checks the image file and writes the PID file before touching the MIB, so a missing image or
	 * an unwritable PID file fails with nothing written to the MIB.
	 */
	private static void registerComponentLinux(String imageName, LocalClient lc,
			String name, String pathRoot, String pidName) throws AtlasExceptionImpl {
		File batchFile;
		try {
			// The canonical form resolves relative paths and links, so the MIB gets an absolute
			// path.
			batchFile = new File(imageName).getCanonicalFile();
		} catch (IOException ex) {
			throw new AtlasExceptionImpl(
					"SSM auto registration: failed to get the full path to the file "
							+ imageName, ex);
		}
		if (!batchFile.exists()) {
			throw new AtlasExceptionImpl("SSM auto registration: file "
					+ batchFile.getPath() + " not found");
		}

		// With no atlas.pid_file property the PID goes to /var/tmp/<name>.pid, where name is the
		// slash-stripped root, e.g. /var/tmp/apps/foo.pid for "/apps/foo/".
		File pidFile = pidName != null
				? new File(pidName)
				: makePidFilename(name);
		// The PID file is removed when the JVM exits normally.
		pidFile.deleteOnExit();

		int pid = getPid();
		writePid(pidFile, pid);

		boolean exists = existsInSsm(lc, pathRoot);

		String procName = getProcessName(pid);

		try {
			lc.setStringValue(pathRoot + STARTUP_IMAGE_NAME, batchFile.getPath(), null);
			lc.setStringValue(pathRoot + STARTUP_PID_FILE, pidFile.getPath(),
					null);
			try {
				// Error code 1009 on this read is taken as the value being absent. Only then is
				// AutoRun created as false, so an existing setting is kept; any other code aborts
				// the registration.
				lc.getBoolValue(pathRoot + STARTUP_AUTO_RUN, null);
			} catch (MibException ex) {
				if (ex.getErrorCode() != 1009) {
					throw ex;
				}
				lc.setBoolValue(pathRoot + STARTUP_AUTO_RUN, false, null);
			}
			lc.setStringValue(pathRoot + STARTUP_TARGET_NAME, procName, null);

			try {
				// An error code of 1009 on removal is ignored, so a group without a Main Class
				// value passes.
				lc.removeValue(pathRoot + STARTUP_MAIN_CLASS, 0);
			} catch (MibException ex) {
				if (ex.getErrorCode() != 1009) {
					throw ex;
				}
			}

			// Activity and the Configuration listing are set up only for a group not yet listed,
			// so running registration again leaves an existing listing and its Activity value as
			// they are.
			if (!exists) {
				try {
					lc.getBoolValue(pathRoot + STARTUP_ACTIVITY, null);
				} catch (MibException ex) {
					if (ex.getErrorCode() != 1009) {
						throw ex;
					}
					lc.setBoolValue(pathRoot + STARTUP_ACTIVITY, false, null);
				}
				// The listing is keyed by the slash-stripped name, and its value is the group
				// path.
				lc.setStringValue(SSM_CONFIG + name, pathRoot, null);
			}
		} catch (MibException ex) {
			throw new AtlasExceptionImpl(
					"SSM auto registration: internal error", ex);
		}
	}

	
	
	/**
	 * Follows the same steps as the Linux registration, but stores imageName as given without
	 * checking the file. It writes no PID file or target name and leaves Main Class alone.
	 */
	private static void registerComponentWindows(String imageName,
			LocalClient lc, String name, String pathRoot)
			throws AtlasExceptionImpl {

		boolean exists = existsInSsm(lc, pathRoot);

		try {
			lc.setStringValue(pathRoot + STARTUP_IMAGE_NAME, imageName, null);
			try {
				lc.getBoolValue(pathRoot + STARTUP_AUTO_RUN, null);
			} catch (MibException ex) {
				if (ex.getErrorCode() != 1009) {
					throw ex;
				}
				lc.setBoolValue(pathRoot + STARTUP_AUTO_RUN, false, null);
			}

			if (!exists) {
				try {
					lc.getBoolValue(pathRoot + STARTUP_ACTIVITY, null);
				} catch (MibException ex) {
					if (ex.getErrorCode() != 1009) {
						throw ex;
					}
					lc.setBoolValue(pathRoot + STARTUP_ACTIVITY, false, null);
				}
				lc.setStringValue(SSM_CONFIG + name, pathRoot, null);
			}
		} catch (MibException ex) {
			throw new AtlasExceptionImpl(
					"SSM auto registration: internal error", ex);
		}
	}


	
	/**
	 * Scans the entries directly under Configuration, keeping those of item type 2. It normalizes
	 * each stored value to the /a/b/ form and compares it exactly with homeGroup, so homeGroup
	 * needs both its slashes to match. Error code 1001 from any call in the scan ends it with
	 * false; other MIB errors are wrapped.
	 */
	static boolean existsInSsm(LocalClient lc, String homeGroup)
			throws AtlasExceptionImpl {
		try {
			List<Item> el = lc.getEntryList(SSM_CONFIG);
			for (Item item : el) {
				if (item.getType() != 2) {
					continue;
				}
				String grp = normalizeMibPath(lc.getStringValue(SSM_CONFIG
						+ item.getName(), null));
				if (grp.equals(homeGroup)) {
					return true;
				}
			}
		} catch (MibException ex) {
			if (ex.getErrorCode() != 1001) {
				throw new AtlasExceptionImpl(
						"SSM auto registration: failed to read the list of applications",
						ex);
			}
		}

		return false;
	}

	static boolean isWin32() {
		String value = System.getProperty("os.name");
		// A missing os.name counts as not Windows.
		return value != null && value.toUpperCase().startsWith("WINDOWS");
	}

	

	/**
	 * Adds a slash at each end only where one is missing, e.g. "apps/foo" becomes "/apps/foo/". An
	 * empty string stays empty.
	 */
	private static String normalizeMibPath(String value) {
		StringBuilder sb = new StringBuilder();
		int len = value.length();
		if (len > 0 && value.charAt(0) != '/') {
			sb.append('/');
		}
		sb.append(value);
		if (len > 0 && value.charAt(len - 1) != '/') {
			sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * Trims every leading and trailing slash. An all-slash input such as "//" moves first to 2 and
	 * leaves last at 1, so it gives "".
	 */
	private static String stripSlash(String src) {
		int len = src.length();
		int first = 0, last = len - 1;
		while (first < len && src.charAt(first) == '/') {
			++first;
		}
		while (last > first && src.charAt(last) == '/') {
			--last;
		}
		return last < first ? "" : src.substring(first, last + 1);
	}

	
	
	/**
	 * Takes the digits before '@' in the runtime MXBean name, e.g. "1234@host" gives 1234. A name
	 * without '@', non-numeric text or a result of 0 all end in an exception.
	 */
	private static int getPid() throws AtlasExceptionImpl {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int pid = 0;
		try {
			int idx = name.indexOf('@');
			if (idx != -1) {
				pid = Integer.valueOf(name.substring(0, idx));
			}
		} catch (NumberFormatException ex) {
		}
		if (pid == 0) {
			throw new AtlasExceptionImpl(
					"SSM auto registration: failed to get PID (jvm name "
							+ name + ")");
		}
		return pid;
	}

	/**
	 * Replaces the file content with the PID and a newline in the platform default charset. The
	 * stream is closed even when the write fails.
	 */
	private static void writePid(File file, int pid) throws AtlasExceptionImpl {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				final String line = pid + "\n";
				fos.write(line.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException ex) {
			throw new AtlasExceptionImpl(
					"SSM auto registration: error creating a temporary file "
							+ file.getPath(), ex);
		}
	}
	
	
	private static File makePidFilename(String name)
			throws AtlasExceptionImpl {
		return new File(DEF_PID_DIRECTORY, name + ".pid");
	}

	
	private static boolean isSolaris() {
		String value = System.getProperty("os.name");
		return value != null && value.toUpperCase().startsWith("SUNOS");
	}

	

	/**
	 * Any failure from either reader, including runtime exceptions, is wrapped with the PID in the
	 * message.
	 */
	private static String getProcessName(int pid) throws AtlasExceptionImpl {
		try {
			return isSolaris() ? getProcessNameSolaris(pid)
					: getProcessNameLinux(pid);
		} catch (Exception ex) {
			throw new AtlasExceptionImpl(
					"SSM auto registration: failed to get the process " + pid
							+ " name (cuase: " + ex.getMessage() + ")", ex);
		}
	}

	
	
	/**
	 * Any data model value other than "64", including a missing one, selects the 32-bit sizes.
	 */
	private static String getProcessNameSolaris(int pid) throws Exception {
		return "64".equals(System.getProperty("sun.arch.data.model"))
				? getProcessNameSolaris64(pid) : getProcessNameSolaris32(pid);
	}

	
	
	private static String getProcessNameSolaris32(int pid) throws Exception {
		return doGetProcessNameSolaris(pid, 336, 88);
	}

	
	
	private static String getProcessNameSolaris64(int pid) throws Exception {
		return doGetProcessNameSolaris(pid, 416, 136);
	}

	

	/**
	 * Needs a single read call to return exactly fileLen bytes of /proc/<pid>/psinfo. It then
	 * takes the NUL-terminated name of up to 16 bytes at off; a short read or an empty name is an
	 * error.
	 */
	private static String doGetProcessNameSolaris(int pid, int fileLen, int off)
			throws Exception {
		String fn = "/proc/" + pid + "/psinfo";
		try {
			FileInputStream fis = new FileInputStream(fn);
			try {
				byte buf[] = new byte[fileLen];
				int len = fis.read(buf);
				if (len != buf.length) {
					throw new Exception("File " + fn + ". Read return " + len);
				}
				String s = readString(buf, off, 16);
				if (s.isEmpty()) {
					throw new Exception("File " + fn
							+ ". Empty process name");
				}
				return s;
			} finally {
				fis.close();
			}
		} catch (IOException ex) {
			throw new Exception("File " + fn + ". IO error: " + ex.getMessage(),
					ex);
		}
	}
	
	
	
	/**
	 * Casts each byte straight to a char and stops at the first zero byte or after len bytes.
	 * Callers must keep off + len within buf.
	 */
	private static String readString(byte[] buf, int off, int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = off; (i < off + len) && (buf[i] != 0); i++) {
			sb.append((char) buf[i]);
		}
		return sb.toString();
	}
	

	
	/**
	 * Resolves the /proc/<pid>/exe link and returns the last element of its target, e.g. a target
	 * of /usr/lib/jvm/bin/java gives "java".
	 */
	private static String getProcessNameLinux(int pid) throws Exception {
		String fn = "/proc/" + pid + "/exe";
		try {
			return new File(fn).getCanonicalFile().getName();
		} catch (IOException ex) {
			throw new Exception("File " + fn + ". Error: " + ex.getMessage(),
					ex);
		}
	}
	
	

	private static String getPropertyForName(String propName, String appName) {
		String value = System.getProperty(propName + "." + appName);
		if (value == null) {
			value = System.getProperty(propName);
		}
		
		
		// Null passes through unchanged. A value that is empty after trimming becomes null, while
		// any other value is returned untrimmed.
		return (value == null || !value.trim().isEmpty()) ? value : null;
	}

}
