/*
 * Creates containers. Only the overloads without a type declare AtlasNotImplementedException, and
 * ContainersFactoryDelegat throws it for libraries reporting implementation version zero. The
 * other overloads take an explicit type, name and version, with or without an XML URL, and the
 * WOXML pair mirrors that shape.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.AtlasNotImplementedException;
import com.bralatec.atlas.sdk.iface.Version;

import java.net.URL;

public interface ContainersFactory {

    Container createContainer() throws AtlasNotImplementedException, AtlasException;

    Container createContainer(URL v3xmlPath) throws AtlasNotImplementedException, AtlasException;

    Container createContainer(ContainerType type, String name, Version version) throws AtlasException;

    Container createContainer(ContainerType type, String name, Version version, URL v3xmlPath) throws AtlasException;


    Container createContainerWOXML(ContainerType type, String name, Version version) throws AtlasException;

    Container createContainerWOXML(ContainerType type, String name, Version version, URL v3xmlPath) throws AtlasException;
}
