package cc.catalysts.cp.client.impl;

import cc.catalysts.cp.client.ClientState;
import cc.catalysts.cp.client.IClientAdapter;
import cc.catalysts.cp.client.IClientEventListener;
import cc.catalysts.cp.events.ClientEvent;
import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.events.listeners.IEventService;
import cc.catalysts.cp.events.listeners.IGenericEventListener;
import cc.catalysts.cp.events.listeners.IVetoableEventListener;
import cc.catalysts.cp.session.SessionEvent;

import java.util.EventObject;

/**
 * Base class for all client ui to register for a specific event type. Fired events get dispatched to the subclassed fire events of a class specific method.
 */
public class DefaultClientEventListener implements IClientEventListener {

	private IClientAdapter clientAdapter;

	public IClientAdapter getClientAdapter() {
		return clientAdapter;
	}

	public void setClientAdapter(IClientAdapter clientAdapter) {
		this.clientAdapter = clientAdapter;
	}

	@Override
	public String toString() {
		// Both the adapter and its state may be null before the listener is bound, so the text
		// says which case applies.
		return clientAdapter != null && clientAdapter.getClientState() != null ?
				super.toString() + " (session " + clientAdapter.getClientState().getUuid() + ")" :
				super.toString() + " (without clientAdapter)";
	}

	/**
	 * The cast fails with ClassCastException if the listener is not an IGenericEventListener.
	 */
	public void register(IEventService eventService, IEventListener listener) {
		eventService.addListener(IGenericEventListener.class, (IGenericEventListener) listener);
	}

	@SuppressWarnings ("unchecked")
	@Override
	public final void onEvent(Class<? extends IEventListener> listenerInterface, String methodName, EventObject e) {
		//Dispatch only client events

		if (!(e instanceof ClientEvent)) return;
		//Ignore events while no client adapter is set
		if (clientAdapter == null) return;
		// A null state means no session is attached yet, so nothing is forwarded.
		ClientState clientState = clientAdapter.getClientState();
		if (clientState == null) return;
		//Ignore veto events
		if (IVetoableEventListener.class.isAssignableFrom(listenerInterface)) return;

		//Only process session events for this session.
		if (e instanceof SessionEvent) {
			// A session event reaches this client only if its uuid is among the event's target
			// uuids; an event with an empty set reaches no one.
			if (!((SessionEvent) e).getUuids().contains(clientState.getUuid())) return;
		}

		// onEvent is final, so subclasses change delivery by overriding this hook, and they get
		// the state already checked against null.
		dispatchEvent(listenerInterface, methodName, e, clientState);
	}

	@SuppressWarnings ("unchecked")
	protected void dispatchEvent(Class<? extends IEventListener> listenerInterface, String methodName, EventObject e, ClientState clientState) {
		// The cast cannot fail here, because onEvent only calls this for ClientEvent instances.
		clientAdapter.dispatchEvent(listenerInterface, methodName, (ClientEvent) e);
	}

}
