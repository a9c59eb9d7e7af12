package cc.catalysts.cp.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A helper class that provides a thread that listens on background tasks added to a queue and
 * executes them in a loop in own thread. It may be used to process caching operations for example,
 * where the user invokes something that needs to be cached afterwards, which should be done in a
 * background thread. The thread listens on a {@link LinkedBlockingDeque}, only adding tasks it does
 * currently not contain.
 * <p>
 * Since a {@link BackgroundHelper} is a thread, it needs to be started like this:
 * <p>
 * 
 * <pre>
 * BackgroundHelper bgHelper = new BackgroundHelper(capacity);
 * bgHelper.start();
 * </pre>
 * 
 * <p>
 * To add tasks the thread should execute, a {@link BackgroundTask} just needs to be added:
 * <p>
 * 
 * <pre>
 * bgHelper.addItem(new BackgroundTask(id)
 * {
 * 	...
 * });
 * </pre>
 * 
 *
 */
public class BackgroundHelper extends Thread
{

	/**
	 * The task queue is a LinkedBlockingDeque in order to have efficient addFirst methods for high priority
	 * tasks.
	 */
	LinkedBlockingDeque<BackgroundTask> queue;

	/**
	 * A handler that gets the processed task as message so that the user of the helper can
	 * retrieve the
	 * result of the task from the processed task.
	 */
	private Handler callback;

	/**
	 * Initializes the helper.
	 * 
	 * @param queueSize
	 *            Capacity of the queue.
	 */
	public BackgroundHelper(final int queueSize)
	{
		super();
		Log.d(getClass().getSimpleName(), "new BackgroundHelper(" + queueSize + ")");

		// The capacity is fixed here. A size of 0 or less makes the LinkedBlockingDeque
		// constructor throw IllegalArgumentException.
		queue = new LinkedBlockingDeque<BackgroundTask>(queueSize);
	}

	/**
	 * Adds an item to the queue if it is not already in the queue. If the queue is full, the first
	 * element gets removed. If the task's priority is set to high, it gets inserted at the front of
	 * the queue; all other tasks are added at the end.
	 * 
	 * @param item
	 */
	public synchronized void addItem(final BackgroundTask item)
	{
		// Duplicates are detected through BackgroundTask.equals, which compares ids. A task
		// already waiting therefore blocks a new one with the same id.
		if (!this.queue.contains(item))
		{
			// When the queue is full, the head is dropped to make room. That head may be a pending
			// high-priority task.
			if (this.queue.remainingCapacity() == 0)
			{
				this.queue.poll();
			}

			Log.d(getClass().getSimpleName(),
					"added item: " + item + ", thread: " + Thread.currentThread().getId());

			switch (item.getPriority())
			{
				case BackgroundTask.PRIORITY_HIGH:

					// If the queue is empty, a high-priority task falls through to default and is
					// appended, which gives the same order.
					if (this.queue.size() > 0)
					{
						// add a high priority first
						queue.addFirst(item);
						break;
					}

				default:

					// add the element as last element to the queue
					queue.add(item);
					break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		// An interrupt ends the thread: the next wait for an item throws, and the loop returns.
		BackgroundTask item = null;
		// start the loop that takes items from the queue and processes them
		while (true)
		{
			item = null;
			try
			{
				item = queue.take();
			}
			catch (InterruptedException e)
			{
				Log.d(getClass().getSimpleName(), "interrupted while taking item: " + e.getMessage());
				return;
			}

			if (item != null)
			{
				Log.d(getClass().getSimpleName(), "took item: " + item);
				try
				{
					// The callback message is sent only when the work succeeds, while
					// onAfterProcessing always runs, even after an exception.
					item.onDoBackgroundWork();
					sendMessage(item);
					Log.d(getClass().getSimpleName(), "processed item: " + item);
				}
				catch (final Exception e)
				{
					Log.d(getClass().getSimpleName(), "processing item failed: " + e.getMessage());
				}
				finally
				{
					item.onAfterProcessing();
				}
				item = null;
			}
		}
	}

	/**
	 * Sends a message to the callback handler, if a callback is set.
	 * 
	 * @param item
	 *            The item to send.
	 * 
	 * @see BackgroundTask
	 */
	private void sendMessage(final BackgroundTask item)
	{
		if (callback != null)
		{
			// The callback field is neither volatile nor synchronized, so the worker thread may
			// not see a change made with setCallback.
			callback.sendMessage(item.getMessage(Message.obtain()));
		}
	}

	/**
	 * Sets the callback handler to receive messages when a task is done.
	 * 
	 * @param callback
	 *            The callback to receive the messages.
	 * @see BackgroundTask
	 */
	public void setCallback(final Handler callback)
	{
		this.callback = callback;
	}

}
