/*
 * Exposes a TableRecordEntity to one container. Every public call first passes the entity through
 * Utils.checkEntity, then delegates and supplies this object's container where the entity needs
 * it. The copy constructor shares the same entity, and release drops the reference.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Value;

class TableRecordImpl extends ContainerEntity implements TableRecord {

	private TableRecordEntity entity;

	protected TableRecordImpl(TableRecordEntity entity,GenericContainer container) {
		super(container);
		this.entity = entity;
	}

	protected TableRecordImpl(TableRecordImpl table) {
		super(table);
		this.entity = table.entity;
	}

	@Override
	public Value getField(String name) {
		Utils.checkEntity(entity);
		return entity.getField(name,super.getContainer());
	}

	// Input string must already be screened (see Utils.screen function)
	public Table getTable(String name) {
		Utils.checkEntity(entity);
		return entity.getTable(name, super.getContainer());
	}

	// Input string must already be screened (see Utils.screen function)
	public Group getGroup(String name) {
		Utils.checkEntity(entity);
		return entity.getGroup(name, super.getContainer());
	}

	protected void onRemove(ImperativeChecker ic) {
		Utils.checkEntity(entity);
		entity.onRemove(ic);
	}

	@Override
	protected void release() {
		super.release();
		this.entity = null;
	}

	@Override
	public Value getKey() {
		Utils.checkEntity(entity);
		return entity.getKey();
	}

	public String getName() {
		Utils.checkEntity(entity);
		return entity.getNameBase();
	}

	public String getMIBPath() {
		Utils.checkEntity(entity);
		return entity.getMibPathBase();
	}

	/**
	 * Reports whether the record exists in the MIB, not whether any field holds a value.
	 */
	public boolean hasValue() {
		Utils.checkEntity(entity);
		return entity.isRecordExistInMib();
	}

}
