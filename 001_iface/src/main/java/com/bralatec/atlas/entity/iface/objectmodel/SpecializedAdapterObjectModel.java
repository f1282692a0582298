package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.Component;

/**
 * Specialized adapter object model interface
 *
 */
public interface SpecializedAdapterObjectModel extends Component {
}
