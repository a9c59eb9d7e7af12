/*
 * Serializable base for events sent to clients, stamping each event with its creation time.
 */
package cc.catalysts.cp.events;

import cc.catalysts.cp.annotations.DontSerialize;

import java.util.Date;
import java.util.EventObject;

public abstract class ClientEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final Date occured = new Date();

	/**
	 * Without an explicit source, the event counts as Internal.
	 */
	protected ClientEvent() {
		super(EventSource.Internal);
	}

	protected ClientEvent(EventSource eventSource) {
		super(eventSource);
	}

	public Date getOccured() {
		return occured;
	}

	/**
	 * Overridden only to carry the DontSerialize annotation; it returns the inherited source.
	 */
	@Override
	@DontSerialize
	public Object getSource() {
		return super.getSource();
	}
}
