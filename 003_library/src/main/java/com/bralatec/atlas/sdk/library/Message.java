/*
 * Queue message carrying an id and an integer priority, ordered so that higher priorities come
 * first.
 */
package com.bralatec.atlas.sdk.library;

class Message implements Comparable<Message>
{
    protected final static int priority_low = 0;
    protected final static int priority_normal = 10;
    protected final static int priority_hight = 20;

	private Integer priority = priority_normal;
	private int id = 0;

	protected Message(int _id)
	{
		id = _id;
	}

	protected Message(int _id, int _priority)
	{
		id = _id;
		priority = _priority;
	}

	protected int 		getId()			{ return id; }
	protected Integer 	getPriority()	{ return priority; }

	@Override
	public int compareTo(Message arg0)
	{
		if (arg0 == null)
		{
			return -1;
		}

		// Comparison is reversed, e.g. priority 20 against 10 yields a negative result, so a
		// priority queue takes higher values first; a null argument sorts after this message.
		return arg0.getPriority().compareTo(priority);
	}
}
