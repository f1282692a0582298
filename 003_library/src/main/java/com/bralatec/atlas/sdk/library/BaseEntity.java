package com.bralatec.atlas.sdk.library;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

// базовый класс для классов доступа к показателям (по этому типу проверяется доступ к контейнеру при ошибках)
// поля класса и методы доступны пакете и наследникам
abstract class BaseEntity {
    /**
     * Shared static flag for all entities; it is not final, so it can be switched at runtime.
     */
    static boolean ENTITY_DEBUG = false;

    private String homePath; // путь к домашней директории SM Agent.
    private String mibPath; // путь в базе MIB для данного объекта - либо директорию либо переменную.
    private String parentMibPath; // путь в базе MIB для относительной адресации переменных.
    private String name; // имя для показателей без заданных имён.
    private LocalClient lc;
    private ConnectionEntityCache connectionEntityCache;
    private boolean isExist; // true - если группа присутствует в MIB

    protected BaseEntity(String aName, String mibPath, String parentPath, LocalClient connectionEntityLocalClient, ConnectionEntityCache connectionEntityCache, String aHomePath) {
        this.name = aName;
        this.mibPath = mibPath;
        this.parentMibPath = parentPath;
        this.homePath = aHomePath;
        this.lc = connectionEntityLocalClient;
        this.connectionEntityCache = connectionEntityCache;
        // Existence is checked in MIB once at construction; isGroupExist refreshes it later.
        this.isExist = Utils.isMibGroupExist(this.mibPath, this.lc); // определить наличие в MIB
    }

    // конструктор копирования
    protected BaseEntity(BaseEntity aBaseEntity) {
        this.name = aBaseEntity.name;
        this.mibPath = aBaseEntity.mibPath;
        this.parentMibPath = aBaseEntity.parentMibPath;
        this.homePath = aBaseEntity.homePath;
        this.lc = aBaseEntity.lc;
        this.connectionEntityCache = aBaseEntity.connectionEntityCache;
        this.isExist = aBaseEntity.isExist;
    }

    protected String getMibPathBase() {
        return this.mibPath;
    }

    protected String getNameBase() {
        return this.name;
    }

    protected String getParentPathBase() {
        return this.parentMibPath;
    }

    protected LocalClient getLocalClient() {
        return this.lc;
    }

    protected ConnectionEntityCache getConnectionEntityCache() {
        return this.connectionEntityCache;
    }

    protected String getHomePath() {
        return this.homePath;
    }

    /**
     * After release, lc and the cache are null; isGroupExist and the getters then work with a null
     * client.
     */
    protected void release() {
        this.connectionEntityCache = null;
        this.lc = null;
    }

    protected abstract String getEntityTypeString();

    /**
     * With a MIB exception, an alarm is raised only if the path is an imperative variable of the
     * container; without one, a type error alarm is raised, or it is logged when there is no
     * container or alarm object.
     */
    protected void makeAlarm(GenericContainer container, MibException ex, String message) {
        if (ex != null) {
            if (container != null && container.getCoreAlarms() != null && container.isImperativeVar(this.mibPath)) {
                container.getCoreAlarms().raiseImperativeVarReadFailed(this.mibPath, container.getName());
            }
        } else {
            if (container != null && container.getCoreAlarms() != null) {
                container.getCoreAlarms().raiseErrorExMIBType(this.name, getEntityTypeString(), this.mibPath);
            } else {
                Logger.getLogger(BaseEntity.class.getName()).log(Level.SEVERE, "Error in {0} {1}", new Object[]{this.getClass().getName(), message});
            }
        }
    }

    protected boolean isGroupExist() {
        // Refreshes the cached flag as a side effect of the check.
        return isExist = Utils.isMibGroupExist(this.mibPath, this.lc);
    }

    protected boolean isExist() {
        return isExist;
    }

    /**
     * Overrides the cached flag without asking MIB.
     */
    protected void isExist(boolean isExist) {
        this.isExist = isExist;
    }

}
