/*
 * Tests how DefaultClientEventListener filters events before handing them to a client's adapter.
 * The Adapter stub records each dispatched event as interface and method name; the listener gets
 * it through setClientAdapter and reads the client's session from the adapter's ClientState. One
 * test sends events through a real DefaultEventQueue with the listener registered as generic
 * listener; the other calls onEvent directly, setting up adapter and state step by step.
 */
package cc.catalysts.cp.client.impl;

import static org.junit.Assert.assertEquals;

import cc.catalysts.cp.authentication.AuthenticationEvent;
import cc.catalysts.cp.authentication.IAuthenticationListener;
import cc.catalysts.cp.client.ClientState;
import cc.catalysts.cp.client.IClientAdapter;
import cc.catalysts.cp.client.IClientConnection;
import cc.catalysts.cp.events.ClientEvent;
import cc.catalysts.cp.events.EventSource;
import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.listeners.IGenericEventListener;
import cc.catalysts.cp.events.listeners.IVetoableEventListener;
import cc.catalysts.cp.events.queue.impl.DefaultEventQueue;
import cc.catalysts.cp.session.ISessionListener;
import cc.catalysts.cp.session.SessionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DefaultClientEventListenerTest {

	/** The server's side of one connected client: records what reaches it. */
	static class Adapter implements IClientAdapter {
		/**
		 * JUnit builds a new test instance for each test, so this list starts empty in every test.
		 */
		final List<String> dispatched = new ArrayList<String>();
		ClientState state;

		public IClientConnection getClientConnection() {
			return null;
		}

		public ClientState getClientState() {
			return state;
		}

		public void setClientState(ClientState clientState) {
			state = clientState;
		}

		public String getRemoteAddress() {
			return null;
		}

		public boolean unique(long cid) {
			return true;
		}

		public void dispatchEvent(Class<? extends IEventListener> listenerInterface, String methodName, ClientEvent e) {
			dispatched.add(listenerInterface.getSimpleName() + "." + methodName);
		}

		public void destroy() {
		}
	}

	/**
	 * A veto listener type, used to check that events aimed at veto listeners are dropped.
	 */
	interface IVetoListener extends IVetoableEventListener {
	}

	private final Adapter adapter = new Adapter();
	private final DefaultClientEventListener listener = new DefaultClientEventListener();

	@Test
	public void passesOnOnlyTheEventsOfItsOwnSession() {
		adapter.setClientState(new ClientState("mine"));
		listener.setClientAdapter(adapter);
		Map<Class<? extends IEventListener>, Collection<IEventListener>> listeners = new HashMap<Class<? extends IEventListener>, Collection<IEventListener>>();
		// Registered as the generic listener, so the queue hands it events of every listener type.
		listeners.put(IGenericEventListener.class, List.<IEventListener> of(listener));

		// true makes the queue rethrow AssertionErrors from listeners.
		DefaultEventQueue queue = new DefaultEventQueue(listeners, true);
		// A session event for another session is expected to be dropped, while the authentication
		// event is passed on.
		queue.addEvent(ISessionListener.class, "sessionExpired", new SessionEvent("other"));
		queue.addEvent(IAuthenticationListener.class, "userLoggedIn", new AuthenticationEvent(EventSource.Api, 7, "web"));
		queue.flush(false);
		assertEquals(List.of("IAuthenticationListener.userLoggedIn"), adapter.dispatched);

		queue.addEvent(ISessionListener.class, "sessionExpired", new SessionEvent("other"));
		// The queue merges the two session events into one, and that event is expected to be
		// dispatched once because it includes the client's own session "mine".
		queue.addEvent(ISessionListener.class, "sessionExpired", new SessionEvent("mine"));
		queue.flush(false);
		assertEquals(List.of("IAuthenticationListener.userLoggedIn", "ISessionListener.sessionExpired"), adapter.dispatched);
	}

	@Test
	public void dropsEventsWithoutSessionVetoListenerOrClientEvent() {
		AuthenticationEvent login = new AuthenticationEvent(EventSource.Api, 7, "web");
		// No adapter set yet: the event is expected to be dropped.
		listener.onEvent(IAuthenticationListener.class, "userLoggedIn", login);

		listener.setClientAdapter(adapter);
		// Adapter set but no ClientState yet: dropped as well.
		listener.onEvent(IAuthenticationListener.class, "userLoggedIn", login);

		adapter.setClientState(new ClientState("mine"));
		// With the state set, each remaining call isolates one reason to drop: a veto listener
		// type, an EventObject that is no ClientEvent, and a session event built without
		// arguments.
		listener.onEvent(IVetoListener.class, "veto", login);
		listener.onEvent(IAuthenticationListener.class, "userLoggedIn", new EventObject(this));
		listener.onEvent(ISessionListener.class, "sessionExpired", new SessionEvent());
		assertEquals(List.of(), adapter.dispatched);
	}
}
