package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.Component;

/**
 * Application object model interface
 *
 */
public interface ApplicationObjectModel extends Component {
}
