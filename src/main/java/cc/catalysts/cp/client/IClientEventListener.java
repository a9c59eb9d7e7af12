/*
 * Generic event listener tied to one client adapter; DefaultClientEventListener ignores every
 * event while that adapter is null.
 */
package cc.catalysts.cp.client;

import cc.catalysts.cp.events.listeners.IGenericEventListener;

public interface IClientEventListener extends IGenericEventListener {

	IClientAdapter getClientAdapter();

	void setClientAdapter(IClientAdapter clientAdapter);

}
