package cc.catalysts.cp.events;

/**
 * Base class for events that are useful to be merged with another events of the same kind when occurring in a short time span. If a fired event supports this feature, multiple events will be
 * dispatched as a single event of that type.
 */
public abstract class MergeableEvent<T extends MergeableEvent<T>> extends ClientEvent implements IMergeableEvent<T> {

	private static final long serialVersionUID = 1L;

	protected MergeableEvent() {
	}

	protected MergeableEvent(EventSource eventSource) {
		super(eventSource);
	}
}
