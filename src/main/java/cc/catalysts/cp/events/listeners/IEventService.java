package cc.catalysts.cp.events.listeners;

import java.util.EventObject;

/**
 * Routes events by listener interface class and method name; the class passed when adding must
 * match the one used when multicasting.
 */
public interface IEventService {

    /**
     * Add an listener of type <code>listenerClass</code> to receive events
     *
     * @param <T>
     *          the desired listener type
     * @param listenerClass
     *          the class, that will be stored for filtering
     * @param eventListener
     *          the listener instance object
     */
    public <T extends IEventListener> void addListener(final Class<T> listenerClass, final T eventListener);

    /**
     * Removes an listener of type <code>listenerClass</code> to receive events
     *
     * @param <T>
     *          the desired listener type
     * @param listenerClass
     *          the class, that was stored for filtering
     * @param eventListener
     *          the listener instance object
     */
    public <T extends IEventListener> boolean removeListener(final Class<T> listenerClass, final T eventListener);

    /**
     * Add event to the queue
     *
     * @param listenerClass
     *          the class, that was stored for filtering
     * @param eventName
     *          the listener method name
     * @param eventObject
     *          the event
     * @param <T>
     *          the desired listener type
     */
    public <T extends IEventListener> void multicastEvent(Class<T> listenerClass, String eventName, EventObject eventObject, final boolean async);

    /**
     * Same as {@link #multicastEvent(Class, String, EventObject, boolean)} with async false (without new thread)
     */
    public <T extends IEventListener> void multicastEvent(Class<T> listenerClass, String eventName, EventObject eventObject);

}
