/*
 * Carries the uuids of expired sessions as an Api-sourced event. mergeTo folds this event's uuids
 * into another event, so several expirations can reach listeners as one event.
 */
package cc.catalysts.cp.session;

import cc.catalysts.cp.annotations.DontSerialize;
import cc.catalysts.cp.events.EventSource;
import cc.catalysts.cp.events.MergeableEvent;
import cc.catalysts.cp.util.GenericsUtils;

import java.util.Collection;

/**
 * Event instance which is fired to registered listeners, if a session is expired.
 */
public class SessionEvent extends MergeableEvent<SessionEvent> {
	private static final long serialVersionUID = 1L;
    private final Collection<String> uuids = GenericsUtils.newSet();

    public SessionEvent() {
        super(EventSource.Api);
    }

    public SessionEvent(String uuid) {
		super(EventSource.Api);

        // A null uuid leaves the collection empty, as with the no-argument constructor.
        if (uuid != null) {
            this.uuids.add(uuid);
        }
	}

    @DontSerialize
    public Collection<String> getUuids() {
        return uuids;
    }

    @Override
    public void mergeTo(SessionEvent e) {
        // Copies into the target e; this event's own uuids stay unchanged.
        e.uuids.addAll(uuids);
    }
}
