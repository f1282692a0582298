/*
 * Adapts one StatisticsVariableEntity to the StatisticsVariable interface for a given container.
 * Every write and set method follows the same three steps: it calls Utils.checkEntity on the held
 * entity, makes the matching entity call with the value and the owning container, and then makes
 * the matching call on the stat logger with this wrapper and the value, but only while
 * ContainerEnvironment reports stat-log mode. The array variants repeat the single-value step per
 * element, so each element is forwarded and logged on its own. release() drops the entity
 * reference, and after that every method except hasValue hands null to Utils.checkEntity.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.statistics.StatisticsVariable;

import java.util.Date;

import javax.xml.namespace.QName;

class StatisticsVariableImpl extends ContainerEntity implements StatisticsVariable {

    /**
     * Not final because release() sets it to null. The copy constructor makes a second wrapper
     * that refers to this same entity.
     */
    private StatisticsVariableEntity entity;

    protected StatisticsVariableImpl(StatisticsVariableEntity entity, GenericContainer container) {
        super(container);
        this.entity = entity;
    }

    /**
     * Shares the entity rather than copying it, so writes through either wrapper reach one entity.
     * release() on one wrapper clears only that wrapper's field.
     */
    protected StatisticsVariableImpl(StatisticsVariableImpl stat_var) {
        super(stat_var);
        this.entity = stat_var.entity;
    }

    public void writeValueDouble(double value) {
        Utils.checkEntity(entity);
        // The entity runs before the logger, so if it throws nothing is logged; the log only
        // records values the entity accepted.
        entity.writeValueDouble(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().writeValueDouble(this, value);
        }
    }

    /**
     * An empty array forwards nothing after the entity check, and a null array fails at the loop.
     * If the entity throws at element k, the elements before k stay written and logged and the
     * rest are skipped. Example: {1.0, 2.0} gives writeValueDouble(1.0), a log call,
     * writeValueDouble(2.0), then a log call.
     */
    public void writeValuesDouble(double[] values) {
        Utils.checkEntity(entity);
        for (double value : values) {
            entity.writeValueDouble(value, super.getContainer());
            // The mode is read again for each element, so a toggle during a long array changes
            // logging from that element on.
            if (ContainerEnvironment.isStatLogMode()) {
                ContainerEnvironment.getStatLogger().writeValueDouble(this, value);
            }

        }
    }

    public void setValueDouble(double value) {
        Utils.checkEntity(entity);
        entity.setValueDouble(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setValueDouble(this, value);
        }
    }

    public void writeValueDword(long value) {
        Utils.checkEntity(entity);
        entity.writeValueDword(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().writeValueDword(this, value);
        }
    }

    public void writeValuesDword(long[] values) {
        Utils.checkEntity(entity);
        for (long value : values) {
            entity.writeValueDword(value, super.getContainer());
            if (ContainerEnvironment.isStatLogMode()) {
                ContainerEnvironment.getStatLogger().writeValueDword(this, value);
            }

        }
    }

    public void setValueDword(long value) {
        Utils.checkEntity(entity);
        entity.setValueDword(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setValueDword(this, value);
        }
    }

    public void writeValueDword64(long value) {
        Utils.checkEntity(entity);
        entity.writeValueDword64(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().writeValueDword64(this, value);
        }
    }

    public void writeValuesDword64(long[] values) {
        Utils.checkEntity(entity);
        for (long value : values) {
            entity.writeValueDword64(value, super.getContainer());
            if (ContainerEnvironment.isStatLogMode()) {
                ContainerEnvironment.getStatLogger().writeValueDword64(this, value);
            }

        }
    }

    public void setValueDword64(long value) {
        Utils.checkEntity(entity);
        entity.setValueDword64(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setValueDword64(this, value);
        }
    }

    public void writeValueInt(int value) {
        Utils.checkEntity(entity);
        entity.writeValueInt(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().writeValueInt(this, value);
        }
    }

    public void writeValuesInt(int[] values) {
        Utils.checkEntity(entity);
        for (int value : values) {
            entity.writeValueInt(value, super.getContainer());
            if (ContainerEnvironment.isStatLogMode()) {
                ContainerEnvironment.getStatLogger().writeValueInt(this, value);
            }

        }
    }

    public void setValueInt(int value) {
        Utils.checkEntity(entity);
        entity.setValueInt(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setValueInt(this, value);
        }
    }

    public void writeValueInt64(long value) {
        Utils.checkEntity(entity);
        entity.writeValueInt64(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().writeValueInt64(this, value);
        }
    }

    public void writeValuesInt64(long[] values) {
        Utils.checkEntity(entity);
        for (long value : values) {
            entity.writeValueInt64(value, super.getContainer());
            if (ContainerEnvironment.isStatLogMode()) {
                ContainerEnvironment.getStatLogger().writeValueInt64(this, value);
            }

        }
    }

    public void setValueInt64(long value) {
        Utils.checkEntity(entity);
        entity.setValueInt64(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setValueInt64(this, value);
        }
    }

    public void setValueBool(boolean value) {
        Utils.checkEntity(entity);
        entity.setValueBool(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setValueBool(this, value);
        }
    }

    /**
     * The value goes to the entity and the logger as a plain Object, with no type check here.
     */
    public void setEnumValue(Object value) {
        Utils.checkEntity(entity);
        entity.setEnumValue(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setEnumValue(this, value);
        }
    }

    @Override
    public void setStringValue(String value) {
        Utils.checkEntity(entity);
        entity.setStringValue(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setStringValue(this, value);
        }
    }

    public void setQNameValue(QName value) {
        Utils.checkEntity(entity);
        entity.setQNameValue(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setQNameValue(this, value);
        }
    }


    /**
     * Read-only accessors check the entity but never reach the stat logger.
     */
    public String getName() {
        Utils.checkEntity(entity);
        return entity.getName();
    }

    @Override
    public String getMIBPath() {
        Utils.checkEntity(entity);
        return entity.getMIBPath();
    }

    @Override
    protected void release() {
        // The parent release runs first and the entity is dropped afterwards, so the field is
        // still set while the parent's release runs.
        super.release();
        entity = null;
    }

    /**
     * The logger methods for the three date setters are named setDateValue, setDateTimeValue and
     * setTimeValue, unlike the entity methods, so a new overload must pair the right names.
     */
    public void setValueDate(Date value) {
        Utils.checkEntity(entity);
        entity.setValueDate(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setDateValue(this, value);
        }
    }

    public void setValueDateTime(Date value) {
        Utils.checkEntity(entity);
        entity.setValueDateTime(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setDateTimeValue(this, value);
        }
    }

    public void setValueTime(Date value) {
        Utils.checkEntity(entity);
        entity.setValueTime(value, super.getContainer());
        if (ContainerEnvironment.isStatLogMode()) {
            ContainerEnvironment.getStatLogger().setTimeValue(this, value);
        }
    }

    /**
     * Returns true regardless of state, without checking the entity, even after release().
     */
    public boolean hasValue() {
        return true;
    }

}
