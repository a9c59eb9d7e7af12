package cc.catalysts.cp.events.queue;

import cc.catalysts.cp.events.listeners.IEventListener;

import java.text.MessageFormat;
import java.util.EventObject;

/**
 * Das Kommando, das im {@link IEventQueue} gespeichert wird
 */
public class EventCommand {

    /** Das Eventobjekt */
    private final EventObject             event;
    /** Die Klasse des Listeners */
    private final Class<? extends IEventListener> listenerClass;
    /** Der Name der Methode */
    private final String                  name;

    /**
     * Instances are immutable; the queue keys them by listener short name plus method name, so one
     * command stands for all merged events of that pair.
     */
    public EventCommand(final Class<? extends IEventListener> listenerClass, final String name, final EventObject eventObject) {
        this.listenerClass = listenerClass;
        this.event = eventObject;
        this.name = name;
    }

    /**
     * @return Das Eventobjekt
     */
    public EventObject getEvent() {
        return event;
    }

    /**
     * @return Die Klasse des Listeners
     */
    public Class<? extends IEventListener> getListenerClass() {
        return listenerClass;
    }

    /**
     * @return Der Name der Methode
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // MessageFormat renders a null event or name as the text "null".
        return MessageFormat.format("trigger events: {0}, object: {1}", this.name, this.event);
    }

}
