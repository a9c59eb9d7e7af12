package cc.catalysts.cp.events.listeners;

import java.util.EventObject;

/**
 * Ein {@link IEventListener}, der alle Events dieses Frameworks erhält
 */
public interface IGenericEventListener extends IEventListener {

    /**
     * Diese Methode wird nur aufgerufen, wenn der listener (
     * {@link EventServiceBeanPostProcessor#postProcessAfterInitialization(Object, String)} bzw.
     * {@link IEventQueue#flush(boolean)}) dieses Interface implementiert.
     *
     * @param listenerClass
     *          the listener class
     * @param methodName
     *          Name der Methode
     * @param event
     *          enventobject, das an Methode <code>methodName</code> zu &uuml;bergeben ist
     */
    void onEvent(Class<? extends IEventListener> listenerClass, String methodName, EventObject event);

}
