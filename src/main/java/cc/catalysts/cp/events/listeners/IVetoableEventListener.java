package cc.catalysts.cp.events.listeners;

/**
 * Ein {@link IEventListener} dieses Frameworks
 */
public interface IVetoableEventListener extends IEventListener {

	// Marker Interface

}
