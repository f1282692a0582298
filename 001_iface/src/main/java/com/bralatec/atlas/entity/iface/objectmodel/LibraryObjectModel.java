package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.Component;

/**
 * Library object model interface
 *
 */
public interface LibraryObjectModel extends Component {
}
