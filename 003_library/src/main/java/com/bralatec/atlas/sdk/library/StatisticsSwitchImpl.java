/*
 * Container-side handle that forwards each call to a shared StatisticsSwitchEntity along with its
 * own container, which receives any alarms. Each call first passes the entity to
 * Utils.checkEntity. release sets the entity to null, so later calls pass that null to the check.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.statistics.StatisticsSwitch;

class StatisticsSwitchImpl extends ContainerEntity implements StatisticsSwitch 
{
    private StatisticsSwitchEntity entity = null;
    
    protected StatisticsSwitchImpl(StatisticsSwitchEntity entity, GenericContainer container)
    {
        super(container);
        this.entity = entity;
    }
    
    /**
     * The copy shares the same entity, so a state set through either handle is seen by both.
     */
    protected StatisticsSwitchImpl(StatisticsSwitchImpl stat_switch) 
    {
        super(stat_switch);
        this.entity = stat_switch.entity;
    }
    
    public void setSwitchState(Object state)
    {
        Utils.checkEntity(this.entity);
        this.entity.setSwitchState(state, super.getContainer());        
    }
    
    public Group getGroup() 
    {
        Utils.checkEntity(this.entity);
        return entity.getGroup(super.getContainer());
    }
    
    public String getName()
    {
        Utils.checkEntity(this.entity);
        return this.entity.getName();
    }
    
    public String getMIBPath()
    {
        Utils.checkEntity(this.entity);
        return this.entity.getMIBPath();
    }

    @Override
    protected void release() 
    {
        super.release();
        this.entity = null;
    }

    public boolean hasValue() 
    {
        Utils.checkEntity(this.entity);
        return this.entity.isGroupExist();
    }
}
