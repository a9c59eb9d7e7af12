package cc.catalysts.cp.events.queue;

import cc.catalysts.cp.events.listeners.IEventListener;

import java.util.EventObject;

/**
 * Run executes the same delivery as a synchronous flush, so a queue can be handed to a Thread
 * directly.
 */
public interface IEventQueue extends Runnable {
    /**
     * Fügt ein Kommando (mit Parametern) in eine Queue
     *
     * @param name
     *          Name der Listener-Methode
     * @param eventObject
     *          das EventObjekt
     * @param listenerClass
     *          the listener interface
     */
    public void addEvent(final Class<? extends IEventListener> listenerClass, final String name, final EventObject eventObject);

    /**
     * Stellt alle gequeueten Events den Listenern zu und löscht danach die gesamte Queue
     *
     * @param async
     *          in einem eigenen Thread ausführen
     */
    void flush(boolean async);

}
