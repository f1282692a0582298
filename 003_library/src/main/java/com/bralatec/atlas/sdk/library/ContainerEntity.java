/*
 * Holds the GenericContainer an entity belongs to; the copy constructor shares that container, and
 * release drops the link.
 */
package com.bralatec.atlas.sdk.library;

abstract class ContainerEntity
{
	private GenericContainer container;
	
	protected ContainerEntity( GenericContainer container )
	{
		this.container = container;
	}
	
	protected ContainerEntity( ContainerEntity entity )
	{
		this.container = entity.container;
	}
	
	protected GenericContainer getContainer()
	{
		return container;
	}
	
	protected void release()
	{
		container = null;
	}
}
