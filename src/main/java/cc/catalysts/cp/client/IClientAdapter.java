/*
 * Server-side handle for one client, exposing its connection, state and remote address;
 * DefaultClientEventListener hands filtered ClientEvents to it through dispatchEvent.
 */
package cc.catalysts.cp.client;

import cc.catalysts.cp.events.ClientEvent;
import cc.catalysts.cp.events.listeners.IEventListener;
import cc.catalysts.cp.server.IClient;

public interface IClientAdapter extends IClient {

	IClientConnection getClientConnection();

	ClientState getClientState();
	String getRemoteAddress();

	boolean unique(long cid);

	void setClientState(ClientState clientState);

	void dispatchEvent(Class<? extends IEventListener> listenerInterface, String methodName, ClientEvent e);

}
