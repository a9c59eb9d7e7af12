/*
 * Supplies a client event listener and builds an event queue from listener collections keyed by
 * listener interface; Spring's Ordered getOrder ranks configurers.
 */
package cc.catalysts.cp.client;

import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.queue.IEventQueue;

import java.util.Collection;
import java.util.Map;

import org.springframework.core.Ordered;

public interface IClientEventConfigurer extends Ordered {

	IClientEventListener getClientEventListener();

	IEventQueue getEventQueue(Map<Class<? extends IEventListener>, Collection<IEventListener>> listeners, boolean atomicFire);

}
