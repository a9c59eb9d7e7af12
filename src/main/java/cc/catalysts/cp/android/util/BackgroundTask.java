package cc.catalysts.cp.android.util;

import android.os.Message;

/**
 * This abstract class represents a task that can be put into {@link BackgroundHelper} for processing
 * in a separate thread.
 * 
 *
 */
public abstract class BackgroundTask
{

	/**
	 * Constant for default priority tasks. These are added to the end of the queue.
	 */
	public static final int PRIORITY_DEFAULT = 1;

	/**
	 * Constant for high priority tasks. These are added to the front of the queue.
	 */
	public static final int PRIORITY_HIGH = 2;

	/**
	 * The priority of this task. Default priority is {@link #PRIORITY_DEFAULT}
	 */
	private int priority = PRIORITY_DEFAULT;

	/**
	 * Constant that specifies the "what"-value of the generated message. Defaults to 0.
	 */
	private int msgWhat;
	
	private long id;

	/**
	 * Instantiates the task. The id is combined with the hash code of the task class.
	 */
	public BackgroundTask(long id)
	{
		// The id is XORed with the class hash, so tasks of different subclasses with equal ids
		// usually stay distinct. Example: with id 0, the id is the class hash itself.
		this.id = this.getClass().hashCode()^id;
	}

	/**
	 * Instantiates the task and sets the Message.what value for the callback.
	 * 
	 * @see Message#what
	 */
	public BackgroundTask(final long id, final int msg)
	{
		this(id);
		msgWhat = msg;
	}

	public int getPriority()
	{
		return priority;
	}

	/**
	 * Sets the priority of the task.
	 * 
	 * @param priority
	 * 
	 * @see #PRIORITY_DEFAULT
	 * @see #PRIORITY_HIGH
	 */
	public void setPriority(final int priority)
	{
		this.priority = priority;
	}

	/**
	 * Returns a numeric id for this task (for example for comparing different instances of this
	 * task).
	 * 
	 * @return A more or less unique id that identifies this task instance.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Unlike the constructor, this sets the raw id without mixing in the class hash.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Returns the what value for the callback message.
	 * 
	 * @return The Message.what value for this task.
	 * 
	 * @see Message#what
	 */
	public int getMsgWhat()
	{
		return msgWhat;
	}

	public void setMsgWhat(int msgWhat)
	{
		this.msgWhat = msgWhat;
	}

	/**
	 * Sets the what value of the given message to the what value of this task.
	 * 
	 * @param msg
	 * @return Returns the given message.
	 */
	public Message getMessage(final Message msg)
	{
		msg.what = msgWhat;
		return msg;
	}

	/**
	 * This method must be overridden to provide the actual processing.
	 * 
	 * @throws Exception
	 *             If processing fails.
	 */
	public abstract void onDoBackgroundWork() throws Exception;

	/**
	 * This method is called, when the task was processed.
	 */
	public void onAfterProcessing()
	{
		// optional method
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Equal ids give equal hash codes, which keeps hashCode consistent with equals.
		return Long.valueOf(id).hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o)
	{
		// Equality is by id only, and any BackgroundTask subclass can match. Changing the id while
		// a task is queued changes how duplicates are detected.
		return (o == this) || (o instanceof BackgroundTask && id == ((BackgroundTask) o).getId());
	}
}
