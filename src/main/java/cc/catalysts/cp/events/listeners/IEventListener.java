package cc.catalysts.cp.events.listeners;

import java.util.EventListener;

/**
 * Marker for beans the post processor registers; each implementation must add itself to the given
 * service for every listener interface it handles.
 */
public interface IEventListener extends EventListener {

    /**
     * Methode wird durch {@link EventServiceBeanPostProcessor} aufgerufen und
     * meldet den Listener mit allen ihn betreffenden handle...({@link IEventListener}) Methoden an den
     * {@link IEventService}.
     *
     * @param service
     *          der {@link IEventService}
     * @param eventListener
     *          dieser Listener
     */
    void register(IEventService service, IEventListener eventListener);

}
