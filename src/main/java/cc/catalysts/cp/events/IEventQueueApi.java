package cc.catalysts.cp.events;

import cc.catalysts.cp.annotations.SerializeRaw;
import cc.catalysts.cp.exceptions.AuthenticationException;

import java.util.Collection;

/**
 * Desktop extension: make it possible to stream events via a service to the client
 */
public interface IEventQueueApi {

	/**
	 * Marked to be serialized raw; the client polls this to receive its queued events.
	 */
	@SerializeRaw
	Collection<EventDescriptor> getEvents() throws AuthenticationException;

}
