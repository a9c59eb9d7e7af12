package cc.catalysts.cp.events;

/**
 * Tells whether an event went out to clients or stayed internal.
 */
public enum EventSource {
        /**
         * Event source for events that where dispatched to one or more clients
         */
        Api,
        /**
         * Event source for events that where dispatched internally but not to any clients
         */
        Internal
}
