/*
 * Checked exception for a failed event merge; DefaultEventQueue logs it and keeps the earlier
 * queued event unmerged.
 */
package cc.catalysts.cp.exceptions;

public class EventMergeException extends Exception {

    private static final long serialVersionUID = 1L;

    public EventMergeException(final String message) {
        super(message);
    }

}
