/*
 * Public Alternative facade that holds an AlternativeEntity and passes its own container into each
 * entity call. Utils.checkEntity runs before each use of the entity, and release nulls it.
 * getGroup(String) is reached through getGroup().
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Alternative;
import com.bralatec.atlas.sdk.iface.mib.Group;

class AlternativeImpl extends ContainerEntity implements Alternative {

    private AlternativeEntity entity;

    public AlternativeImpl(AlternativeEntity entity, GenericContainer container) {
        super(container);
        this.entity = entity;
    }

    /**
     * The copy shares the same entity object, not a duplicate.
     */
    public AlternativeImpl(AlternativeImpl alterative) {
        super(alterative);
        this.entity = alterative.entity;
    }

    public Object getSwitchState(Class<?> enumClass) {
        Utils.checkEntity(entity);
        return entity.getSwitchState(enumClass, super.getContainer());
    }

    public Group getGroup() {
        Utils.checkEntity(entity);
        return entity.getGroup(super.getContainer());
    }

    @Override
    protected void release() {
        super.release();
        entity = null;
    }

    public Group getGroup(String name) {
        // Needs no check of its own, because getGroup() already performs it.
        return getGroup().getGroup(name);
    }

    public boolean hasValue() {
        Utils.checkEntity(entity);
        return entity.isExist();
    }
}
