/*
 * Serializable wire form of one event: the listener interface's name, the method to call, an event
 * id and the ClientEvent, as accepted by IClientConnection.dispatchEvent.
 */
package cc.catalysts.cp.events;

import cc.catalysts.cp.events.listeners.IEventListener;

import java.io.Serializable;

/**
 * Event description to be transmitted from server to client
 */
public class EventDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;
	private String interfaceName;
	private String methodName;
	private long eventId;
	private ClientEvent clientEvent;

	@SuppressWarnings ("UnusedDeclaration")
	protected EventDescriptor() {
	}

	public EventDescriptor(Class<? extends IEventListener> listenerInterface, String methodName, long eventId, ClientEvent clientEvent) {
		// The canonical name is stored instead of the Class; a null interface throws
		// NullPointerException, and anonymous or local classes yield null here.
		this.interfaceName = listenerInterface.getCanonicalName();
		this.methodName = methodName;
		this.eventId = eventId;
		this.clientEvent = clientEvent;
	}

	public ClientEvent getClientEvent() {
		return clientEvent;
	}

	public long getEventId() {
		return eventId;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getMethodName() {
		return methodName;
	}
}
