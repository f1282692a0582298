/*
 * Holds the environment of one container: a MIB connection factory and descriptor, level and
 * class-info caches built fresh for each instance, plus the container factory and a map of library
 * descriptions by name. Process-wide settings are read once from system properties in the static
 * initializer, which also decides whether to load the native library. The log level cache,
 * statistics timer and statistics logger are static and shared by all instances. close(manager)
 * empties the per-instance caches and deletes the MIB connection.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasDescriptionInfo;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory2;

import java.util.Collections;
import java.util.Map;

import ru.bralatec.mibsdk.local.InstanceManager;

class ContainerEnvironment {

    // Ссылка на кеш уровня логгирования
    private static final LogLevelCache logLevelCache = new LogLevelCache();

    // Ссылка на путь к xml
    private final String v3XmlPath;

    // Ссылка на соединение с  MIB
    private final MibConnectionFactory mibConnection = new MibConnectionFactory();

    // Ссылка на кеш уровня логгирования сообщения
    private final MessageLogLevelCache messageLogLevelCache = new MessageLogLevelCache();

    // Ссылка на кеш уровней v2
    private final V2LevelCache v2levelCache = new V2LevelCache();

    // Ссылка на кеш дескрипторов класса из классового MIBа
    private final ClassDescriptorsCache classDescriptorsCache = new ClassDescriptorsCache();

    // Ссылка на кеш дескрипторов экземпляра из мибовскиего диссектора
    private final InstanceDescriptorCache instanceDescriptorCache = new InstanceDescriptorCache();

    // Ссылка на кеш дескрипторов схемы из классового мибовского диссектора
    private final SchemeDescriptorCache schemeDescriptorCache = new SchemeDescriptorCache();

    // Ссылка на кеш информации о классе из мибовского дескриптора класса
    private final ClassInfoCache classInfoCache = new ClassInfoCache();

    private final ContainersFactory2 factory;

    /**
     * Library descriptions keyed by library name, read by getLibraryVersion; empty when the
     * one-argument constructor is used.
     */
    private final Map<String, AtlasDescriptionInfo> libraries;

    /**
     * Таймер для статистики
     */
    private static final Timer timer = new Timer();

    /**
     * Логгер статистики
     */
    private static final StatisticsLogger statLogger = new StatisticsLogger();

    /**
     * Режим логгирования статистики (включён - true, выключен - false)
     */
    private static boolean statLogMode;

    /**
     * Ключ запуска в режиме отладки
     */
    private static final boolean debugMode;

    /**
     * True only when the atlas.fast_statistics property is exactly "true".
     */
    private static final boolean fastStatistics;

    /**
     * Holds the value of atlas.screen_codepage, or "Cp1251" when that property is unset.
     */
    private static final String screenCodepageName;

    static {
        // Runs once when the class is loaded, before any instance exists. A non-null
        // atlas.stat_log_name both turns statistics logging on and is passed to statLogger.open;
        // statLogMode keeps this setting for the life of the class.
        String propValue = System.getProperty("atlas.stat_log_name");
        if (propValue != null) {
            statLogMode = true;
            statLogger.open(propValue);
        } else {
            statLogMode = false;
        }
        propValue = System.getProperty("atlas.debug_mode");
        // The comparison is exact and case-sensitive: "true" enables debug mode, while "TRUE", "1"
        // or an empty value leave it off.
        debugMode = propValue != null && propValue.equals("true");

        propValue = System.getProperty("atlas.fast_statistics");
        fastStatistics = propValue != null && propValue.equals("true");

        propValue = System.getProperty("atlas.screen_codepage");
        screenCodepageName = propValue != null ? propValue : "Cp1251";
        // определяем какую либу бдем использовать
        propValue = System.getProperty("atlas.old_mibsdk");
        // The native library brjclnt is loaded when atlas.old_mibsdk is exactly "true", or when
        // the class com.bralatec.mib.interfaces.MibDescriptor cannot be found; otherwise nothing
        // is loaded here.
        if (propValue != null && propValue.equals("true")) {
            // старый либ
            System.loadLibrary("brjclnt");
        } else {
            // новый
            try {
                Class<?> cl = Class.forName("com.bralatec.mib.interfaces.MibDescriptor");
                if (cl == null) {
                    System.loadLibrary("brjclnt");
                }
            } catch (ClassNotFoundException e) {
                // класса нового либа нет - загружаем нативную либку
                System.loadLibrary("brjclnt");
            }
        }
    }

    public ContainerEnvironment(ContainersFactory2 factory) {
        // With this constructor, v3XmlPath stays null and getLibraryVersion returns null for every
        // name, because the map is empty.
        this(null, factory, Collections.<String, AtlasDescriptionInfo>emptyMap());
    }

    public ContainerEnvironment(String v3_description, ContainersFactory2 factory, Map<String, AtlasDescriptionInfo> libraries) {
        this.v3XmlPath = v3_description;
        this.factory = factory;
        // The map is stored as given, so later changes made through the caller's reference are
        // seen by getLibraryVersion.
        this.libraries = libraries;
    }

    /**
     * Only the per-instance caches and the MIB connection are touched, and manager is passed only
     * to the instance descriptor cache. The static log level cache, timer and statistics logger
     * are left as they are, since other instances share them.
     */
    void close(InstanceManager manager) {
        messageLogLevelCache.clear();
        v2levelCache.clear();
        instanceDescriptorCache.close(manager);
        mibConnection.delete();
        classDescriptorsCache.clear();
        schemeDescriptorCache.clear();
        classInfoCache.clear();
    }

    public ClassDescriptorsCache getClassDescriptorsCache() {
        return classDescriptorsCache;
    }

    public ClassInfoCache getClassInfoCache() {
        return classInfoCache;
    }

    public InstanceDescriptorCache getInstanceDescriptorCache() {
        return instanceDescriptorCache;
    }

    public LogLevelCache getLogLevelCache() {
        return logLevelCache;
    }

    public MessageLogLevelCache getMessageLogLevelCache() {
        return messageLogLevelCache;
    }

    public SchemeDescriptorCache getSchemeDescriptorCache() {
        return schemeDescriptorCache;
    }

    public V2LevelCache getV2levelCache() {
        return v2levelCache;
    }

    public MibConnection getMibConnection() {
        return mibConnection;
    }

    public String getV3XmlPath() {
        return v3XmlPath;
    }

    public static StatisticsLogger getStatLogger() {
        return statLogger;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isFastStatistics() {
        return fastStatistics;
    }

    public static Timer getTimer() {
        return timer;
    }

    public static boolean isStatLogMode() {
        return statLogMode;
    }

    public static String getScreenCodepageName() {
        return screenCodepageName;
    }

    public ContainersFactory2 getFactory() {
        return factory;
    }

    public boolean checkImperative = false;

    /**
     * Returns null when no description is registered for libraryName; otherwise returns the
     * version taken from that description.
     */
    Version getLibraryVersion(String libraryName) {
        AtlasDescriptionInfo info = libraries.get(libraryName);
        if (info == null)
            return null;
        return info.getVersion();
    }
}
