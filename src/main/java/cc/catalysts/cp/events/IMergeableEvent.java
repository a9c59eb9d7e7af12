package cc.catalysts.cp.events;

import cc.catalysts.cp.exceptions.EventMergeException;

/**
 * Event interface that allows for 2 or more events to be merged and therefore reduced to less events, increasing performance.
 */
public interface IMergeableEvent<T extends IMergeableEvent<T>> {

	/**
	 * Folds this event's content into e, so that e stands for both events.
	 */
	void mergeTo(T e) throws EventMergeException;

}
