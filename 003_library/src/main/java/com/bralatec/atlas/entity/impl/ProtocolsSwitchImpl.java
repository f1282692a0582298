/*
 * Wraps one protocols switch through two handles: its group, read for the @ctrl reference, and the
 * MIB Switch, which supplies the current alternative and change events. getControlVar turns the
 * reference into an absolute path and walks there from the root. Each alternative, whether current
 * or reported in an event, comes back as a ProtocolLayersImpl over the alternative's group.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.access_point.ProtocolsSwitch;
import com.bralatec.atlas.entity.iface.access_point.ProtocolsSwitchEventsListener;
import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Switch;
import com.bralatec.atlas.sdk.iface.mib.Variable;

/**
 * A protocols switch: its group (holding @ctrl and the @alt@ entries) and the MIB switch.
 */
final class ProtocolsSwitchImpl extends ElementImpl implements ProtocolsSwitch {

    /**
     * The parent's Switch of the same name as the group; its path, which ends in "/", is the base
     * for relative references.
     */
    private final Switch sw;

    ProtocolsSwitchImpl(Ctx ctx, Group group, Switch sw) {
        super(ctx, group);
        this.sw = sw;
    }

    /**
     * Resolves the @ctrl reference as 003's SwitchEntity.getCtrlPath does ("./x" and "../x" from
     * the switch path, anything else from the container root), then looks it up from the root.
     */
    public Variable getControlVar() {
        String ref = group.getVariable("@ctrl").readValue().getString();
        String root = ctx.container.getMIB().getMIBPath();
        String path;
        if (ref.startsWith("./")) {
            // The switch path already ends in "/", so "./Mode" under .../Sw/ gives .../Sw/Mode,
            // the path the test expects.
            path = sw.getMIBPath() + ref.substring(2);
        } else if (ref.startsWith("../")) {
            // Drops the trailing "/" first, then each "../" strips one last segment. For example,
            // switch "/A/B/Sw/" with "../X" becomes "/A/B/Sw", then "/A/B", then "/A/B/X".
            path = sw.getMIBPath().substring(0, sw.getMIBPath().length() - 1);
            while (ref.startsWith("../")) {
                path = path.substring(0, path.lastIndexOf('/'));
                ref = ref.substring(3);
            }
            path = path + "/" + ref;
        } else {
            // The root's trailing "/" is dropped before the reference is appended. For example,
            // root "/R/" and "/X/Y" give "/R/X/Y".
            path = root.substring(0, root.length() - 1) + ref;
        }
        // Relies on the resolved path starting with the root path. It strips the root, then splits
        // at the last "/" into a group path and a variable name. For example, "/R/Srv/Sw/Mode"
        // with root "/R/" gives "Srv/Sw/Mode", which walks "/Srv/Sw/" from the root and looks up
        // "Mode".
        String relative = path.substring(root.length());
        int slash = relative.lastIndexOf('/');
        return walk("/" + relative.substring(0, slash + 1)).getVariable(relative.substring(slash + 1));
    }

    public ProtocolLayersImpl getAlternative() {
        // Reads the alternative at call time. A wrapper kept from earlier stays on the old
        // alternative's group, so the test fetches a new one after Mode changes.
        return alternative(sw.readAlternative());
    }

    public void addEventsListener(ProtocolsSwitchEventsListener listener) {
        sw.addEventsListener(new Adapter(this, listener));
    }

    public void removeEventsListener(ProtocolsSwitchEventsListener listener) {
        sw.removeEventsListener(new Adapter(this, listener));
    }

    @Override
    void fireSwitch(Object listener, Alternative oldAlternative, Alternative newAlternative) {
        ((ProtocolsSwitchEventsListener) listener).onChangeState(this, alternative(oldAlternative),
                alternative(newAlternative));
    }

    private ProtocolLayersImpl alternative(Alternative alternative) {
        return new ProtocolLayersImpl(ctx, alternative.getGroup());
    }
}
