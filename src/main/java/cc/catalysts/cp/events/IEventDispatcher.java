/*
 * Dispatches typed client events to registered listeners, with a third type parameter naming the
 * listener method to call.
 */
package cc.catalysts.cp.events;

import cc.catalysts.cp.events.listeners.IEventListener;

public interface IEventDispatcher<ListenerType extends IEventListener, EventType extends ClientEvent, EnumType> {
	void addEventListener(ListenerType listener);

	void dispatchEvent(EnumType methodName, EventType e);

	void removeEventListener(ListenerType listener);
}
