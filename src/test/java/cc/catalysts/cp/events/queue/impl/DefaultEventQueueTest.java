/*
 * Tests DefaultEventQueue: events are held until flush or run, events for the same listener type
 * and method are merged, or only the first is kept when they cannot merge, and delivery reaches
 * each listener registered for the type plus the generic listener. The typed and generic listeners
 * append to a shared log, sorting ids and uuids so merged content prints as a stable string. A
 * failing listener checks how listener errors behave under the queue's strict flag.
 */
package cc.catalysts.cp.events.queue.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cc.catalysts.cp.authentication.AuthenticationEvent;
import cc.catalysts.cp.authentication.IAuthenticationListener;
import cc.catalysts.cp.entities.EntityObject;
import cc.catalysts.cp.events.EntityEvent;
import cc.catalysts.cp.events.EventSource;
import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.listeners.IEventService;
import cc.catalysts.cp.events.listeners.IGenericEventListener;
import cc.catalysts.cp.session.ISessionListener;
import cc.catalysts.cp.session.SessionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class DefaultEventQueueTest {

	public interface IItemListener extends IEventListener {
		void itemsChanged(ItemEvent event);
	}

	/**
	 * An entity event holding one item with the given id and version; EntityEventTest reuses it.
	 */
	public static class ItemEvent extends EntityEvent<EntityObject> {
		private static final long serialVersionUID = 1L;

		public ItemEvent(long id, Long version) {
			super(EventSource.Internal, item(id, version));
		}
	}

	/**
	 * Builds an anonymous EntityObject carrying just an id and a version, all the merge checks
	 * look at.
	 */
	static EntityObject item(long id, Long version) {
		EntityObject item = new EntityObject() {
			private static final long serialVersionUID = 1L;
		};
		item.setId(id);
		item.setVersion(version);
		return item;
	}

	private final List<String> log = new ArrayList<String>();
	private final Map<Class<? extends IEventListener>, Collection<IEventListener>> listeners = new HashMap<Class<? extends IEventListener>, Collection<IEventListener>>();

	/**
	 * Replaces the listeners of one type; the map is handed to each queue built afterwards.
	 */
	private void listen(Class<? extends IEventListener> type, IEventListener... l) {
		listeners.put(type, Arrays.asList(l));
	}

	/**
	 * Implements all three listener interfaces so one object can be registered under several
	 * types; register and userLoggedOut are left empty.
	 */
	private abstract static class Listener implements IAuthenticationListener, IItemListener, ISessionListener {
		@Override
		public void register(IEventService service, IEventListener eventListener) {
		}

		@Override
		public void userLoggedOut(AuthenticationEvent event) {
		}
	}

	private final Listener typed = new Listener() {
		@Override
		public void itemsChanged(ItemEvent event) {
			// A TreeMap orders entries by id, so the log reads the same however the merge ordered
			// them, e.g. items {1=5, 2=null}.
			Map<Long, Long> versions = new TreeMap<Long, Long>();
			for (EntityObject o : event.getEntities()) {
				versions.put(o.getId(), o.getVersion());
			}
			log.add("items " + versions);
		}

		@Override
		public void sessionExpired(SessionEvent event) {
			// Sorted for the same reason: sessions [a, b].
			log.add("sessions " + new TreeSet<String>(event.getUuids()));
		}

		@Override
		public void userLoggedIn(AuthenticationEvent event) {
			log.add("login " + event.getUserId());
		}
	};

	private final IGenericEventListener generic = new IGenericEventListener() {
		@Override
		public void register(IEventService service, IEventListener eventListener) {
		}

		@Override
		public void onEvent(Class<? extends IEventListener> listenerClass, String methodName, EventObject event) {
			// Logs the typed interface and method each event was aimed at.
			log.add("generic " + listenerClass.getSimpleName() + "." + methodName);
		}
	};

	@Test
	public void coalescesAndMergesEventsAndDeliversThemOnFlush() {
		listen(IItemListener.class, typed);
		listen(ISessionListener.class, typed);
		listen(IGenericEventListener.class, generic);
		// false: listener AssertionErrors are not rethrown; this test raises none.
		DefaultEventQueue queue = new DefaultEventQueue(listeners, false);

		queue.addEvent(IItemListener.class, "itemsChanged", new ItemEvent(1, 3L));
		queue.addEvent(ISessionListener.class, "sessionExpired", new SessionEvent("a"));
		queue.addEvent(IItemListener.class, "itemsChanged", new ItemEvent(1, 5L));
		queue.addEvent(IItemListener.class, "itemsChanged", new ItemEvent(2, null));
		queue.addEvent(ISessionListener.class, "sessionExpired", new SessionEvent("b"));
		queue.addEvent(ISessionListener.class, "sessionExpired", new SessionEvent("a"));
		// Nothing is delivered before flush.
		assertEquals(0, log.size());

		queue.flush(false);
		// Item 1 at versions 3 and 5 keeps 5, and item 2 joins with null; sessions a, b, a merge
		// to a and b. Each merged event goes to its typed listener and then the generic one, items
		// ahead of sessions, matching the order in which the first event of each was added.
		assertEquals(Arrays.asList("items {1=5, 2=null}", "generic IItemListener.itemsChanged", "sessions [a, b]",
				"generic ISessionListener.sessionExpired"), log);

		// A second flush delivers nothing, so flush empties the queue.
		queue.flush(false);
		assertEquals(4, log.size());
	}

	@Test
	public void keepsTheFirstOfNonMergeableEvents() {
		listen(IAuthenticationListener.class, typed);
		DefaultEventQueue queue = new DefaultEventQueue(listeners, false);

		queue.addEvent(IAuthenticationListener.class, "userLoggedIn", new AuthenticationEvent(EventSource.Api, 1, "web"));
		// A login for another user cannot be merged into the first; only user 1 is expected to be
		// delivered.
		queue.addEvent(IAuthenticationListener.class, "userLoggedIn", new AuthenticationEvent(EventSource.Api, 2, "web"));
		// run also delivers the queued events.
		queue.run();

		assertEquals(Arrays.asList("login 1"), log);
	}

	@Test
	public void rethrowsAssertionErrorsOnlyWhenAskedAndOtherwiseGoesOn() {
		Listener failing = new Listener() {
			@Override
			public void userLoggedIn(AuthenticationEvent event) {
				throw new AssertionError("failed " + event.getUserId());
			}

			@Override
			public void itemsChanged(ItemEvent event) {
				throw new IllegalStateException();
			}

			@Override
			public void sessionExpired(SessionEvent event) {
			}
		};
		// failing is listed first, so the log shows whether typed is still reached after it
		// throws.
		listen(IAuthenticationListener.class, failing, typed);
		listen(IItemListener.class, failing, typed);

		DefaultEventQueue lenient = new DefaultEventQueue(listeners, false);
		lenient.addEvent(IAuthenticationListener.class, "userLoggedIn", new AuthenticationEvent(EventSource.Api, 1, "web"));
		// The lenient queue swallows the AssertionError and still reaches typed: login 1.
		lenient.flush(false);
		assertEquals(Arrays.asList("login 1"), log);

		DefaultEventQueue strict = new DefaultEventQueue(listeners, true);
		strict.addEvent(IItemListener.class, "itemsChanged", new ItemEvent(1, 1L));
		// Strict, but an IllegalStateException is not an AssertionError, so it is not rethrown and
		// typed logs items {1=1}.
		strict.flush(false);
		assertEquals(Arrays.asList("login 1", "items {1=1}"), log);

		strict.addEvent(IAuthenticationListener.class, "userLoggedIn", new AuthenticationEvent(EventSource.Api, 2, "web"));
		try {
			// Strict, and the listener throws an AssertionError, so flush is expected to rethrow
			// it with its message.
			strict.flush(false);
			fail();
		} catch (AssertionError e) {
			assertEquals("failed 2", e.getMessage());
		}
	}
}
