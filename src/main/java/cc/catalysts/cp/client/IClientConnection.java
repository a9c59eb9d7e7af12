/*
 * Accepts EventDescriptor objects, inherits getEvents from IEventQueueApi, and can be closed.
 */
package cc.catalysts.cp.client;

import cc.catalysts.cp.events.EventDescriptor;
import cc.catalysts.cp.events.IEventQueueApi;

public interface IClientConnection  extends IEventQueueApi {
	void close();
	void dispatchEvent(EventDescriptor event);
}
