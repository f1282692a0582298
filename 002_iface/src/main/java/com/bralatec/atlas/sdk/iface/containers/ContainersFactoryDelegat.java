/*
 * Sits between callers and the library factory, and only the value 0 changes behaviour. Any other
 * version, including a negative one, forwards every call unchanged. The version is fixed per
 * instance, so the behaviour cannot change after construction.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.AtlasNotImplementedException;
import com.bralatec.atlas.sdk.iface.Version;

import java.net.URL;

/**
 * Обертка над фабрикой библиотеки, учитывающая версию реализации: при нулевой версии
 * методы без типа контейнера недоступны, а методы с путем к XML вызываются без него.
 */
class ContainersFactoryDelegat implements ContainersFactory {
    private final ContainersFactory libraryFactory;
    /**
     * Set once from the creator's getImplementationVersion probe; it is 0 when that probe failed
     * or returned something other than an Integer.
     */
    private final int implementationVersion;

    ContainersFactoryDelegat(ContainersFactory libraryFactory, int implementationVersion) {
        this.libraryFactory = libraryFactory;
        this.implementationVersion = implementationVersion;
    }

    /**
     * Called first in both overloads without a container type, so with version 0 the library's
     * methods are never reached.
     */
    private void checkImplementation() throws AtlasException {
        if (implementationVersion == 0) {
            // getMessage and getLocalizedMessage are overridden because the no-argument
            // constructor leaves the message null; logs and stack traces then show the
            // description.
            throw new AtlasNotImplementedException() {
                private static final long serialVersionUID = 8979832345334L;

                @Override
                public String getDescription() {
                    return "Implementation error, required ATLAS API Library 1.6 or higher!";
                }

                @Override
                public String getLocalizedMessage() {
                    return getDescription();
                }

                @Override
                public String getMessage() {
                    return getDescription();
                }
            };
        }
    }

    @Override
    public Container createContainer() throws AtlasException {
        checkImplementation();
        return libraryFactory.createContainer();
    }

    @Override
    public Container createContainer(URL v3xmlPath) throws AtlasException {
        checkImplementation();
        return libraryFactory.createContainer(v3xmlPath);
    }

    @Override
    public Container createContainer(ContainerType type, String name, Version version) throws AtlasException {
        // There is no guard here: typed creation is forwarded for every implementation version.
        return libraryFactory.createContainer(type, name, version);
    }

    @Override
    public Container createContainer(ContainerType type, String name, Version version, URL v3xmlPath) throws AtlasException {
        // With version 0, createContainer(containerBA, name, v, url) becomes
        // createContainer(containerBA, name, v), and the URL is discarded.
        return implementationVersion == 0 ? libraryFactory.createContainer(type, name, version) : libraryFactory.createContainer(type, name, version, v3xmlPath);
    }

    @Override
    public Container createContainerWOXML(ContainerType type, String name, Version version) throws AtlasException {
        return libraryFactory.createContainerWOXML(type, name, version);
    }

    @Override
    public Container createContainerWOXML(ContainerType type, String name, Version version, URL v3xmlPath) throws AtlasException {
        // This follows the same rule as the typed createContainer above: version 0 drops the URL,
        // and any other version passes it through.
        return implementationVersion == 0 ? libraryFactory.createContainerWOXML(type, name, version) : libraryFactory.createContainerWOXML(type, name, version, v3xmlPath);
    }
}
