/*
 * Builds containers either from ATLAS XML descriptions or from a plain type, name and version. The
 * public createContainer variants route through createContainerWithDescriptions. It tries a
 * directory named by system properties first, then descriptions found beside the calling classes
 * or at an explicit URL. It falls back to createPlainContainer when descriptions are disabled or
 * not found. Candidate URLs come from walking the call stack and mapping each application class to
 * an ATLAS folder or jar entry beside its class file. v3xmlReader gathers and parses the XML
 * files, extracting jar entries into a temporary directory that close removes. Static helpers also
 * hand out unique ids and find the newest root group whose name starts with CMP_Agent_v.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasDescriptionInfo;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.annotation.IgnoreAtlasDescription;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory2;
import com.bralatec.atlas.sdk.iface.containers.ContainersManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.bralatec.mibsdk.Item;
import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;


/**
 * Factory that creates containers.
 * Each time method is called new container is created.
 */
class ContainersFactoryImpl implements ContainersFactory2 {

    /**
     * Empty string constant; this class does not read it.
     */
    final static String ZERO_STR = "";
    private final static String ATLAS_ROOT_PATH_PREFIX = "CMP_Agent_v";
    private final static String ATLAS_APP_NAME = "ATLAS";
    private final static String ATLAS_AGENT_NAME = "ATLAS Agent";
    private final static Version ATLAS_VERSION = new ManifestVersion().getVersion();

    /**
     * Cached result of getAtlasRootPath; it stays null until a matching group is found, so a
     * failed lookup is retried on the next call.
     */
    private static String ATLAS_ROOT_PATH = null;
    
    protected static String getAtlasApplicationName() { return ATLAS_APP_NAME; }
    protected static String getAtlasAgentName() { return ATLAS_AGENT_NAME; }
    protected static Version getAtlasVersion() {
        return ATLAS_VERSION;
    }
    
    /**
     * Lists the top-level entries and picks the greatest name, by string order, among groups
     * starting with CMP_Agent_v, wrapping it in slashes. For example, groups CMP_Agent_v1 and
     * CMP_Agent_v2 give "/CMP_Agent_v2/". Returns null when no such group exists or the listing
     * throws MibException.
     */
    protected static String getAtlasRootPath(LocalClient lc) {
        if (ATLAS_ROOT_PATH == null) {
            Set<String> atlas_folders = new HashSet<String>();
            try {
                List<Item> items = lc.getEntryList("/");
                for (Item item : items) {
                    // group entries only
                    if (item.getType() == 1) {
                        String group_name = item.getName();
                        if (group_name.startsWith(ATLAS_ROOT_PATH_PREFIX))
                            atlas_folders.add(group_name);
                    }
                }
                int size = atlas_folders.size();
                if (size > 0) {
                    String [] sorted = new String[atlas_folders.size()];
                    sorted = atlas_folders.toArray(sorted);
                    // This is a plain string sort, so the last element is the lexicographically
                    // greatest folder name.
                    Arrays.sort(sorted);
                    ATLAS_ROOT_PATH = "/" + sorted[sorted.length-1] + "/";
                }
            }
            catch (MibException ex) {
            }
        }        
        return ATLAS_ROOT_PATH;
    }
    
    /**
     * Counter behind getUniqueId, guarded by id_lock; because of the pre-increment, the first id
     * handed out is 1000000000000001.
     */
    private static long id = 1000000000000000L;
    private static final Object id_lock = new Object();
    
    /**
     * Every increment and read happens under id_lock, so concurrent callers never receive the same
     * id from this counter.
     */
    protected static String getUniqueId() {
        synchronized(id_lock) {
            return String.valueOf(++id);
        }
    }

    /**
     * Maps a container type to its implementation class. Any other type, such as containerSL,
     * returns null instead of throwing, so callers must handle a null result.
     */
    protected static GenericContainer createContainer(ContainerType type,
                            String name, Version version,
                            ContainerEnvironment fe) throws AtlasException {
        GenericContainer result;
        
        switch(type) {
            case containerApplication:
                result = new ApplicationContainerImpl(name, version, fe);
                break;
            case containerBA:
                result = new BAContainerImpl(name, version, fe);
                break;
            case containerBP:
                result = new BPContainerImpl(name, version, fe);
                break;
            case containerPortlet:
                result = new PortletContainerImpl(name, version, fe);
                break;
            case containerSA:
                result = new SAContainerImpl(name, version, fe);
                break;
            case containerSE:
                result = new SEContainerImpl(name, version, fe);
                break;
            default:
                return null;
        }

        return result;
    }

    /**
     * Same mapping as the overload above, but passes the parent to each implementation; unhandled
     * types again yield null.
     */
    protected static GenericContainer createContainer(GenericContainer parent,
                            ContainerType type,
                            String name, Version version,
                            ContainerEnvironment fe) throws AtlasException {
        GenericContainer result;
        
        switch(type) {
            case containerApplication:
                result = new ApplicationContainerImpl(parent, name, version, fe);
                break;
            case containerBA:
                result = new BAContainerImpl(parent, name, version, fe);
                break;
            case containerBP:
                result = new BPContainerImpl(parent, name, version, fe);
                break;
            case containerPortlet:
                result = new PortletContainerImpl(parent, name, version, fe);
                break;
            case containerSA:
                result = new SAContainerImpl(parent, name, version, fe);
                break;
            case containerSE:
                result = new SEContainerImpl(parent, name, version, fe);
                break;
            default:
                return null;
        }

        return result;
    }

    public Container createContainer(ContainerType type, String name,
            Version version) throws AtlasException {
        return createContainerWithDescriptions(type, name, version, false);
    }

    public Container createContainer(ContainerType type, String name, Version version, URL v3xmlPath) throws AtlasException {
        return createContainerWithDescriptions(type, name, version, v3xmlPath, false);
    }

    /**
     * Uses only descriptions found beside the calling classes. Throws AtlasDescException if none
     * is found, with no plain-container fallback.
     */
    public Container createContainer() throws AtlasException {
        return createContainerFromCallerDescriptions(false);
    }

    /**
     * Builds strictly from the given URL; description errors propagate instead of falling back.
     */
    public Container createContainer(URL v3xmlPath) throws AtlasException {
        return createContainerFromDescription(v3xmlPath, false);
    }

    /**
     * The WOXML variants pass stub=true, so the result is a StubContainerImpl rather than a
     * type-specific implementation.
     */
    public Container createContainerWOXML(ContainerType type, String name,
            Version version) throws AtlasException {
        return createContainerWithDescriptions(type, name, version, true);
    }
    
    public Container createContainerWOXML(ContainerType type, String name, Version version, URL v3xmlPath) throws AtlasException {
        return createContainerWithDescriptions(type, name, version, v3xmlPath, true);
    }

    /**
     * Tries, in order, the directory from the atlas.description_dir properties, then descriptions
     * beside the callers, then a plain container. Only AtlasDescException from the first two steps
     * triggers the fallback; other AtlasException types propagate. When descriptions are disabled
     * for this name, the plain container is built at once.
     */
    private Container createContainerWithDescriptions(ContainerType type, String name,
            Version version, boolean stub) throws AtlasException {
        if (getAllowAtlasDesc(name)) {
            URL dir = getDefaultV3XmlPath(name);
            if (dir != null) {
                try {
                    return createContainerFromDescription(dir, stub);
                } catch (AtlasDescException ex) {
                }
            }

            // fall back to descriptions found next to the calling classes
            try {
                return createContainerFromCallerDescriptions(stub);
            } catch (AtlasDescException ex) {
            }
        }
        return createPlainContainer(type, name, version, stub);
    }
    
    /**
     * Like the overload above, but the second attempt uses the explicit v3xmlPath instead of
     * searching the call stack. A null v3xmlPath goes straight from the property directory to the
     * plain container.
     */
    private Container createContainerWithDescriptions(ContainerType type, String name, Version version, URL v3xmlPath, boolean stub) throws AtlasException {
        if (getAllowAtlasDesc(name)) {
            URL dir = getDefaultV3XmlPath(name);
            if (dir != null) {
                try {
                    return createContainerFromDescription(dir, stub);
                } catch (AtlasDescException ex) {
                }
            }
            
            if (v3xmlPath != null) {
                try {
                    return createContainerFromDescription(v3xmlPath, stub);
                }
                catch(AtlasDescException ex) {
                }
            }
        }
        return createPlainContainer(type, name, version, stub);
    }

    /**
     * Tries each candidate URL in stack order and keeps the first container built. A null
     * container from an unhandled type also moves on to the next URL. If nothing succeeds, the
     * exception message lists every searched URL one per line, or none when no candidate was
     * found.
     */
    private Container createContainerFromCallerDescriptions(boolean stub) throws AtlasException {
        Container c = null;

        List<URL> urlLst = getCurrentAtlasURLs();
        for (URL url : urlLst) {
            try {
                c = createContainerFromDescription(url, stub);
                if (c != null) {
                    break;
                }
            } catch (SubURLsNotFoundException ex) {
                continue;
            }
        }

        if (c == null) {
            StringBuilder sb = new StringBuilder();
            for (URL url : urlLst) {
                sb.append(url.toString());
                sb.append("\n");
            }
            throw new AtlasDescException("Failed to start the application, "
                  + "ATLAS description not found in application. Searched in "
                  + sb.toString());
        }
        return c;
    }

    /**
     * Parses the descriptions at the URL, then builds a stub or a typed container. It uses the
     * type, name and version from the description, not from the caller. The reader is closed in
     * finally, so any temporary extraction directory is removed whether construction succeeds or
     * throws.
     */
    private Container createContainerFromDescription(URL v3xmlPath, boolean stub)
            throws AtlasException, AtlasDescException {
        v3xmlReader v3 = new v3xmlReader(v3xmlPath);
        try {
            ContainerEnvironment fe = new ContainerEnvironment(
                    v3.mainFile.getAbsolutePath(), this, v3.getLibraries());
            if (stub) {
                return new StubContainerImpl(v3.type, v3.name, v3.version, fe);
            } else {
                return createContainer(v3.type, v3.name, v3.version, fe);
            }
        } finally {
            v3.close();
        }
    }
    
    /**
     * Uses the environment constructor that takes only the factory, so no description file or
     * libraries are supplied.
     */
    private Container createPlainContainer(ContainerType type, String name, Version version, boolean stub) throws AtlasException {
        ContainerEnvironment fe = new ContainerEnvironment(this);
        if (stub) {
            return new StubContainerImpl(type, name, version, fe);
        } else {
            return createContainer(type, name, version, fe);
        }
    }

    /**
     * The per-name property atlas.description_dir.<name> wins over the global
     * atlas.description_dir; for name App, atlas.description_dir.App is read first. The value is
     * treated as a file path and turned into a file URL. Null means no directory is configured.
     */
    private URL getDefaultV3XmlPath(String name) {
        String prop = System.getProperty("atlas.description_dir." + name);
        if (prop == null) {
            prop = System.getProperty("atlas.description_dir");
        }

        if (prop != null) {
            try {
                return new File(prop).toURI().toURL();
            } catch (MalformedURLException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Descriptions are allowed only when the global atlas.description_disabled is unset and, for a
     * non-null name, atlas.description_disabled.<name> is unset too. Any value, even "false",
     * counts as set and disables them.
     */
    private boolean getAllowAtlasDesc(String name) {
        return ((name == null
                || System.getProperty("atlas.description_disabled." + name)
                == null)
                && System.getProperty("atlas.description_disabled") == null);
    }

    /**
     * Signals that a description could not be found or read. The container-building paths catch it
     * to try other sources or fall back to a plain container.
     */
    static class AtlasDescException extends AtlasExceptionImpl {

        public AtlasDescException(String desc) {
            super(desc);
        }

        public AtlasDescException(String desc, Throwable cause) {
            super(desc, cause);
        }
    }

    /**
     * Marks a URL that holds no description. createContainerFromCallerDescriptions(boolean) treats
     * this as "try the next URL", while other description errors end the search.
     */
    static class SubURLsNotFoundException extends AtlasDescException {

        public SubURLsNotFoundException(String desc) {
            super(desc);
        }
    }

    /**
     * Prefers classes reported by StackWalker. Only when that yields no URL does it retry by
     * loading the stack frames' class names through the thread's context class loader.
     */
    private List<URL> getCurrentAtlasURLs() {
        List<URL> res = new LinkedList<URL>();
        getCallerCurrentAtlasURLs(res);
        if (res.isEmpty()) {
            getContextCurrentAtlasURLs(res);
        }
        return res;
    }

    private void getCallerCurrentAtlasURLs(List<URL> res) {
        // Walks the caller classes from the top of the stack down.
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .forEach(frame -> checkAndAddClass(frame.getDeclaringClass(), res));
    }
    
    /**
     * Loads classes with initialization enabled, so static initializers of classes on the stack
     * may run here. Names the context loader cannot resolve are skipped.
     */
    private void getContextCurrentAtlasURLs(List<URL> res) {
        final StackTraceElement[] stes = Thread.currentThread()
                .getStackTrace();
        for (StackTraceElement ste : stes) {
            Class<?> cl;
            try {
                cl = Class.forName(ste.getClassName(), true, Thread
                        .currentThread()
                        .getContextClassLoader());
            } catch (ClassNotFoundException ex) {
                cl = null;
            }
            if (cl != null) {
                checkAndAddClass(cl, res);
            }
        }
    }

    /**
     * Class.forName never returns null, so this is true when the class is found and false on
     * ClassNotFoundException; a found class is also initialized.
     */
    static boolean existsClass(String name) {
        try {
            return Class.forName(name) != null;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Maps a class to the ATLAS location beside its class file and appends it to res unless it is
     * already there. Skips SDK and java.* classes, classes not loaded from file or jar URLs, and
     * classes annotated with IgnoreAtlasDescription.
     */
    protected void checkAndAddClass(Class cl, List<URL> res) {
        final String webinfConst = "WEB-INF/classes/";

        if (cl.getName().startsWith("com.bralatec.atlas.sdk.") || cl.getName().startsWith("java.")) {
            return;
        }

        final String className = cl.getName() + ".class";
        final String simpleName = cl.getSimpleName() + ".class";
        URL url = cl.getResource(simpleName);

        if (url == null
                || (!url.getProtocol().equalsIgnoreCase("file")
                && !url.getProtocol().equalsIgnoreCase("jar"))) {
            return;
        }

        if (cl.isAnnotationPresent(IgnoreAtlasDescription.class)) {
            return;
        }

        String classPath = url.toString();
        // The dotted class name plus .class is as long as its slash path in the URL, so cutting
        // that many characters leaves the classpath root. For com.x.Foo at
        // file:/app/WEB-INF/classes/com/x/Foo.class, this gives file:/app/WEB-INF/classes/, then
        // file:/app/, then file:/app/ATLAS. A class in a jar gives jar:file:/lib/a.jar!/ATLAS.
        String atlasPath = classPath.substring(0, classPath.length() - className
                .length());
        if (atlasPath.endsWith(webinfConst)) {
            atlasPath = atlasPath.substring(0, atlasPath.length() - webinfConst.length());
        }
        atlasPath += ContainersFactoryImpl.getAtlasApplicationName();
        try {
            URL u = new URL(atlasPath);
            // Many classes from one root map to the same URL; indexOf keeps only the first, so
            // each location is tried once.
            if (res.indexOf(u) == -1) {
                res.add(u);
            }
        } catch (MalformedURLException ex) {
        }
    }


    /**
     * Collects candidate description files from a directory, a single file or a jar, then parses
     * them. It exposes the main description and the library descriptions through public fields.
     * After a successful construction the caller must call close to remove extracted temporary
     * files.
     */
    static final class v3xmlReader {

        public File mainFile = null;
        public ContainerType type = null;
        public String name = null;
        public Version version = null;
        /**
         * Library (containerSL) descriptions keyed by name; a later file with the same name
         * replaces the earlier one.
         */
        public Map<String, AtlasDescriptionInfo> libraries
                = new HashMap<String, AtlasDescriptionInfo>();
        /**
         * Temporary extraction directory, created lazily by initFromJar and removed by close.
         */
        private File tmpDir = null;
        private List<File> childs = new LinkedList<File>();

        /**
         * Protocols other than file and jar leave childs empty and end in
         * SubURLsNotFoundException. Unparseable files are skipped, and the first non-library
         * description in list order becomes the main one. The finally block releases temporary
         * files whenever no main file was found, including when initFromJar throws.
         */
        v3xmlReader(URL v3xmlPath) throws AtlasDescException {
            try {
                if (v3xmlPath.getProtocol().equalsIgnoreCase("file")) {
                    initFromFile(v3xmlPath);
                } else if (v3xmlPath.getProtocol().equalsIgnoreCase("jar")) {
                    initFromJar(v3xmlPath);
                }
                AtlasDescriptionReaderImpl saxHelper = new AtlasDescriptionReaderImpl();
                for (File child : childs) {
                    try {
                        AtlasDescriptionInfo ri = saxHelper.readInfo(child);
                        if (type == null && ri.getType() != ContainerType.containerSL) {
                            this.type = ri.getType();
                            this.name = ri.getName();
                            this.version = ri.getVersion();
                            this.mainFile = child;
                        }
                        if (ri.getType() == ContainerType.containerSL) {
                            libraries.put(ri.getName(), ri);
                        }
                    } catch (AtlasException ex) {
                    }
                }
                if (mainFile == null) {
                    throw new SubURLsNotFoundException("Failed to start the application, ATLAS description not found in '"
                            + v3xmlPath.toString() + "'.");
                }
            } finally {
                if (mainFile == null) {
                    close();
                }
            }
        }

        public Map<String, AtlasDescriptionInfo> getLibraries() {
            return libraries;
        }

        /**
         * Deletes only direct children, which is enough because extracted files are stored flat
         * under tmpDir. Resetting tmpDir makes repeated calls no-ops.
         */
        public void close() {
            if (tmpDir != null) {
                for (File child : tmpDir.listFiles()) {
                    //noinspection ResultOfMethodCallIgnored
                    child.delete();
                }
                //noinspection ResultOfMethodCallIgnored
                tmpDir.delete();
                tmpDir = null;
            }
        }

        /**
         * Copies until read signals end of stream; with a ZipInputStream that is the end of the
         * current entry. The input stream is left open so the caller can advance to the next
         * entry.
         */
        private static void copyFile(InputStream is, File dest) throws AtlasDescException {
            try {
                byte[] buffer = new byte[128 * 1024];
                int read;
                OutputStream os = new FileOutputStream(dest);
                try {
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException ex) {
                throw new AtlasDescException("Failed to start the application, error copying ATLAS description to '"
                        + dest.toString() + "'.", ex);
            }
        }

        /**
         * Keeps the part after the last '/', so ATLAS/sub/app.xml becomes app.xml and entries are
         * stored flat in the temporary directory.
         */
        private static String getShortName(String file) {
            if (file.indexOf('/') >= 0) {
                return file.substring(file.lastIndexOf('/') + 1);
            } else if (file.indexOf(File.pathSeparator) >= 0) {
                return file.substring(file.lastIndexOf(File.pathSeparator) + 1);
            } else {
                return file;
            }
        }

        /**
         * A bad URI leaves childs empty. A directory contributes only its .xml files, matched
         * case-insensitively, while a plain file is taken whatever its extension. In the directory
         * case Arrays.asList returns a fixed-size list, so nothing may be added to childs
         * afterwards.
         */
        private void initFromFile(URL v3xmlPath) {
            File fl;
            try {
                fl = new File(v3xmlPath.toURI());
            } catch (URISyntaxException ex) {
                return;
            }
            if (fl.isDirectory()) {
                this.childs = Arrays.asList(fl.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".xml");
                    }
                }));
            } else {
                this.childs.add(fl);
            }
        }

        /**
         * Strips the jar: scheme and the in-jar path at the last "!/": jar:file:/lib/a.jar!/ATLAS
         * gives file:/lib/a.jar.
         */
        private URL getJarFileURL(URL url) throws MalformedURLException {
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                throw new MalformedURLException("url is not jar"
                        + url.toString());
            }
            String spec = url.getFile();
            int separator = spec.lastIndexOf("!/");
            if (separator == -1) {
                throw new MalformedURLException("no ! found in url spec:"
                        + spec);
            }

            return (new URL(spec.substring(0, separator)));
        }

        /**
         * Reads the whole archive and extracts every non-directory entry under ATLAS/, whatever
         * path followed "!/" in the URL. An archive with no such entry, or a jar URL that cannot
         * become a file, ends in SubURLsNotFoundException so the caller moves on. I/O failures
         * become AtlasDescException.
         */
        private void initFromJar(URL url) throws AtlasDescException {
            File fl;
            try {
                try {
                    fl = new File(getJarFileURL(url).toURI());
                } catch (URISyntaxException ex) {
                    throw new SubURLsNotFoundException("Failed to start the application, ATLAS description not found.");
                }
                
                ZipInputStream jis = new ZipInputStream(new FileInputStream(fl));
                try {
                    ZipEntry entry;
                    while ((entry = jis.getNextEntry()) != null) {
                        String fnName = entry.getName();
                        if (!entry.isDirectory()
                                && fnName.startsWith("ATLAS/")) {
                            if (tmpDir == null) {
                                try {
                                    // createTempFile reserves a unique name; the file is then
                                    // deleted and recreated as a directory with the same name.
                                    tmpDir = File.createTempFile("atlas",
                                            "v3xmls");
                                } catch (IOException ex) {
                                    throw new AtlasDescException("Failed to start the application, can not create temporary directory.", ex);
                                }
                                //noinspection ResultOfMethodCallIgnored
                                tmpDir.delete();
                                //noinspection ResultOfMethodCallIgnored
                                tmpDir.mkdirs();
                            }
                            File destFile = new File(tmpDir, getShortName(fnName));
                            childs.add(destFile);
                            copyFile(jis, destFile);
                            // Carries the archive entry's modification time over to the extracted
                            // copy.
                            destFile.setLastModified(entry.getTime());
                        }
                    }
                } finally {
                    jis.close();
                }
                if (childs.isEmpty()) {
                    throw new SubURLsNotFoundException("Failed to start the application, ATLAS description not found.");
                }
            } catch (UnsupportedEncodingException ex) {
                throw new AtlasDescException("Failed to start the application, ATLAS description file '"
                        + url.toString() + "' read error.", ex);
            } catch (IOException ex) {
                throw new AtlasDescException("Failed to start the application, ATLAS description file '"
                        + url.toString() + "' read error.", ex);
            }
        }
    }

    /**
     * Returns the shared manager singleton, so every factory instance hands out the same object.
     */
    public ContainersManager getContainersManager() {
        return ContainersManagerImpl.getInstance();
    }
}
