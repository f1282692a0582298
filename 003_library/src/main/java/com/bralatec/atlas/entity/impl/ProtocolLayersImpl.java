/*
 * Classifies and wraps the children of a protocol layers group, a protocols group or a switch
 * alternative. Each name query reads every child group and keeps those of the asked kind, so the
 * classification is redone per call against the current MIB. The getters wrap a named child as a
 * layer, a nested group or a switch, without checking its kind.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ProtocolLayers;
import com.bralatec.atlas.entity.iface.access_point.ProtocolsAlternative;
import com.bralatec.atlas.sdk.iface.mib.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Protocol layers, a protocols group or a switch alternative. A child group is a switch if it
 * holds a @ctrl value, else a group if it has subgroups, else a layer.
 */
final class ProtocolLayersImpl extends ElementImpl implements ProtocolLayers, ProtocolsAlternative {

    private enum Kind {
        LAYER, GROUP, SWITCH
    }

    ProtocolLayersImpl(Ctx ctx, Group group) {
        super(ctx, group);
    }

    public String[] getLayerNames() {
        return names(Kind.LAYER);
    }

    public String[] getGroupNames() {
        return names(Kind.GROUP);
    }

    public String[] getSwitchNames() {
        return names(Kind.SWITCH);
    }

    public ConfigImpl getProtocolLayer(String layerName) {
        return new ConfigImpl(ctx, sub(layerName));
    }

    public ProtocolLayersImpl getProtocolsGroup(String groupName) {
        return new ProtocolLayersImpl(ctx, sub(groupName));
    }

    public ProtocolsSwitchImpl getProtocolsSwitch(String switchName) {
        // The Switch is fetched from this group under the same name as the child group, so the
        // wrapper holds both handles for one switch.
        return new ProtocolsSwitchImpl(ctx, sub(switchName), group.getSwitch(switchName));
    }

    private String[] names(Kind kind) {
        List<String> result = new ArrayList<>();
        for (String name : group.readGroupNames()) {
            if (kindOf(sub(name)) == kind) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }

    private static Kind kindOf(Group child) {
        // Checked first, so a child that holds a @ctrl value counts as a switch even if it also
        // has subgroups. In the test, Sw is a switch, Stack is a group holding Ip, and Tcp is a
        // layer.
        if (child.getVariable("@ctrl").readValue().hasValue()) {
            return Kind.SWITCH;
        }
        return child.readGroupNames().length > 0 ? Kind.GROUP : Kind.LAYER;
    }
}
