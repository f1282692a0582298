/*
 * Holds a container's identity and its place in the container tree. This covers session and ba
 * data inherited from the parent, the parent's name, version, id and type, and the container's own
 * name, version, type and fresh id. Child links are guarded by child_lock while the parent link is
 * a plain field, and the child queries return new sets built under that lock.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class ContainerContext
{
	//session_id
	protected String session_id = "";
	
	//ba name
	protected String ba_name = "";
	protected Version ba_version = null;
	
	//parent data
	protected String parent_name = "";
	protected Version parent_version = null;
	protected String parent_id = "";
	protected ContainerType parent_type;
	
	//container data
	protected String name = "";
	protected Version version;
	/**
	 * Each context gets a new value from ContainersFactoryImpl.getUniqueId, never one copied from
	 * a parent.
	 */
	protected String id = ContainersFactoryImpl.getUniqueId();
	protected ContainerType type;
	
	protected String top_bp_name = "";
    
    //keys/values
    protected Set<Map.Entry<String, String>> keyValueSet = null;
	
    //parent container
    private GenericContainer parent_container = null;
    
    //children containers
    private Set<GenericContainer> child_containers = new HashSet<>();
    private ReentrantLock child_lock = new ReentrantLock();
    
	ContainerContext( )
	{;}
	
	/**
	 * Copies session, ba and key/value data from parentContainer's context and links to it; the
	 * parent's name, version, id and type become the parent_ fields. keyValueSet is the parent's
	 * own Set object, not a copy. With a null baseContainer, name stays empty and version and type
	 * stay null.
	 */
	ContainerContext( GenericContainer baseContainer, GenericContainer parentContainer )
	{
		ContainerContext parent = parentContainer.getContainerContext();
		
		session_id = parent.session_id;
		
		ba_name = parent.ba_name;
		ba_version = parent.ba_version;
		
		parent_name = parent.name;
		parent_version = parent.version;
		parent_id = parent.id;
		parent_type = parent.type;
		
		top_bp_name = parent.top_bp_name;
		
		keyValueSet = parent.keyValueSet;
		parent_container = parentContainer;
		
		if( baseContainer != null )
		{
			ContainerContext base = baseContainer.getContainerContext();
			name = base.name;
			version = base.version;
			type = base.type;
		}
	}
	
	/**
	 * Copies the same data from a context; the link stored is baseContainer, so a null
	 * baseContainer leaves no parent link.
	 */
	ContainerContext( GenericContainer baseContainer, ContainerContext parent )
	{
		session_id = parent.session_id;
		
		ba_name = parent.ba_name;
		ba_version = parent.ba_version;
		
		parent_name = parent.name;
		parent_version = parent.version;
		parent_id = parent.id;
		parent_type = parent.type;
		
		top_bp_name = parent.top_bp_name;
		
		keyValueSet = parent.keyValueSet;
		parent_container = baseContainer;
		
		if( baseContainer != null )
		{
			ContainerContext base = baseContainer.getContainerContext();
			name = base.name;
			version = base.version;
			type = base.type;
		}
	}
	
	protected void setParent( GenericContainer p )
	{
		parent_container = p;
	}
	
	protected GenericContainer getParent()
	{
		return parent_container;
	}
	
	protected void addChild( GenericContainer c )
	{
		child_lock.lock();
        try
        {
        	child_containers.add( c );
        }
		finally
		{
			child_lock.unlock();
		}
	}
	
	protected void removeChild( GenericContainer c )
	{
		child_lock.lock();
        try
        {
        	child_containers.remove( c );
        }
		finally
		{
			child_lock.unlock();
		}
	}
	
	/**
	 * Removes container from its parent's child set, drops the parent link and empties this
	 * context's child set; the children keep their links back.
	 */
	protected void clearContainerLinks( GenericContainer container )
	{
		GenericContainer parent = parent_container;
		if( ( parent != null ) && ( container != null ) )
			parent.getContainerContext().removeChild( container );
		
		parent_container = null;
		
		child_lock.lock();
        try
        {
        	child_containers.clear();
        }
		finally
		{
			child_lock.unlock();
		}
	}
	
	/**
	 * Detaches container from its parent and clears the parent link of each child except
	 * SLContainerImpl children; this context's own parent link and child set stay as they are.
	 */
	protected void selfRemove( GenericContainer container )
	{
		GenericContainer parent = parent_container;
		// The parent's child_lock is released before this context's lock is taken, so the two are
		// never held together here.
		if( parent != null )
			parent.getContainerContext().removeChild( container );
		
		child_lock.lock();
        try
        {
        	if( !child_containers.isEmpty() )
        	{
        		for( GenericContainer c : child_containers )
        		{
        			if( !( c instanceof SLContainerImpl ) )
        				c.getContainerContext().parent_container = null;
        		}
        	}
        }
		finally
		{
			child_lock.unlock();
		}
	}
	
	protected Set<GenericContainer> getSessionChilds()
	{
		// A new set is returned, so the caller may iterate it without child_lock.
		Set<GenericContainer> sessionChilds = new HashSet<>();
		child_lock.lock();
        try
        {
        	if( !child_containers.isEmpty() )
        	{
        		for( GenericContainer c : child_containers )
        		{
        			if( c instanceof SessionContainer )
        				sessionChilds.add( c );
        		}
        	}
        }
		finally
		{
			child_lock.unlock();
		}
		
		return sessionChilds;
	}
	
	Set<GenericContainer> getSLChilds()
	{
		Set<GenericContainer> slChilds = new HashSet<>();
		child_lock.lock();
        try
        {
        	if( !child_containers.isEmpty() )
        	{
        		for( GenericContainer c : child_containers )
        		{
        			if( ( c instanceof SLContainerImpl ) && !( c instanceof ServiceContainer ) )
        				slChilds.add( c );
        		}
        	}
        }
		finally
		{
			child_lock.unlock();
		}
		
		return slChilds;
	}
}
