/*
 * Checks that EventServiceBeanPostProcessor registers each event listener bean of a Spring context
 * with the event service it was given, and leaves other beans alone. The EventService stub records
 * each addListener call as the listener type followed by the listener, so one registration adds
 * two entries.
 */
package cc.catalysts.cp.events.listeners.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cc.catalysts.cp.client.impl.DefaultClientEventListener;
import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.listeners.IEventService;
import cc.catalysts.cp.events.listeners.IGenericEventListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class EventServiceBeanPostProcessorTest {

	/** Records the listeners added to it. */
	static class EventService implements IEventService {
		final List<Object> added = new ArrayList<Object>();

		public <T extends IEventListener> void addListener(Class<T> listenerClass, T eventListener) {
			added.add(listenerClass);
			added.add(eventListener);
		}

		public <T extends IEventListener> boolean removeListener(Class<T> listenerClass, T eventListener) {
			return false;
		}

		public <T extends IEventListener> void multicastEvent(Class<T> listenerClass, String eventName, EventObject eventObject, boolean async) {
		}

		public <T extends IEventListener> void multicastEvent(Class<T> listenerClass, String eventName, EventObject eventObject) {
		}
	}

	@Test
	public void registersEachListenerBeanWithTheEventService() {
		final EventService service = new EventService();
		GenericApplicationContext context = new GenericApplicationContext();
		// The processor gets the recording service through its supplier; Spring applies bean
		// post-processors to the beans it creates after them during refresh.
		context.registerBean(EventServiceBeanPostProcessor.class, () -> new EventServiceBeanPostProcessor(service));
		context.registerBean("listener", DefaultClientEventListener.class);
		// A bean that is no IEventListener, expected to add nothing.
		context.registerBean("other", StringBuilder.class);
		context.refresh();

		// Exactly one pair: DefaultClientEventListener under IGenericEventListener, with the
		// StringBuilder skipped.
		assertEquals(2, service.added.size());
		assertEquals(IGenericEventListener.class, service.added.get(0));
		assertSame(context.getBean("listener"), service.added.get(1));
		context.close();
	}
}
