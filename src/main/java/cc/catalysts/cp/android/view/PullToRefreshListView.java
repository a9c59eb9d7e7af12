/*
 * Runs a four-state machine driven by onTouchEvent: a downward drag from the list top moves the
 * header between the two pull states, lifting the finger while armed enters REFRESHING and calls
 * the listener, and onRefreshComplete or disabling returns it to HIDDEN. setState is the one place
 * that applies a state to the header, so visibility, spinner and text change together. The
 * last-updated label is handled apart by updateLastUpdatedText whenever its time, format or show
 * flag changes.
 */
package cc.catalysts.cp.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.catalysts.cp.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a header that appears when the list, scrolled to its top, is pulled down.
 * Releasing it far enough calls the OnRefreshListener; the header then shows the refreshing text
 * until onRefreshComplete. The header is the first list position.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * HIDDEN hides the header content, the two pull states differ only in their text, and
     * REFRESHING also shows the spinner.
     */
    private enum State {
        HIDDEN, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** Pull distance in dp that arms the refresh */
    private static final int PULL_DISTANCE_DP = 60;

    /**
     * Views of the inflated header, looked up once in the constructor; only setState,
     * updateLastUpdatedText and the setters touch them.
     */
    private final View headerContent;
    private final TextView text;
    private final TextView lastUpdatedText;
    private final ProgressBar spinner;

    private State state = State.HIDDEN;
    private OnRefreshListener onRefreshListener;
    private boolean pullToRefreshEnabled = true;
    private boolean lockScrollWhileRefreshing = true;
    private boolean showLastUpdatedText;
    /**
     * -1 means no update time is known, and the label then stays hidden even when
     * showLastUpdatedText is true.
     */
    private long lastUpdated = -1;
    private SimpleDateFormat lastUpdatedDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private String textRefreshing;
    /**
     * Y of the touch where the pull began, or -1 while no pull is tracked because the list was not
     * at its top.
     */
    private float pullStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
        headerContent = header.findViewById(R.id.ptr_content);
        text = (TextView) header.findViewById(R.id.ptr_text);
        lastUpdatedText = (TextView) header.findViewById(R.id.ptr_last_updated);
        spinner = (ProgressBar) header.findViewById(R.id.ptr_spinner);
        textRefreshing = context.getString(R.string.ptr_refreshing);
        // Added with no data and as not selectable, so the header takes list position 0 but cannot
        // be clicked or selected.
        addHeaderView(header, null, false);
        setState(State.HIDDEN);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
        // Disabling also collapses a header that is mid-pull or refreshing.
        if (!enabled) {
            setState(State.HIDDEN);
        }
    }

    public void setLockScrollWhileRefreshing(boolean lock) {
        lockScrollWhileRefreshing = lock;
    }

    public void setLastUpdatedDateFormat(SimpleDateFormat format) {
        lastUpdatedDateFormat = format;
        updateLastUpdatedText();
    }

    public void setLastUpdated(long ms) {
        lastUpdated = ms;
        updateLastUpdatedText();
    }

    public void setShowLastUpdatedText(boolean show) {
        showLastUpdatedText = show;
        updateLastUpdatedText();
    }

    /** The header text while refreshing. */
    public void setTextRefreshing(String textRefreshing) {
        this.textRefreshing = textRefreshing;
        // Only REFRESHING shows this text; otherwise it is used the next time setState enters
        // REFRESHING.
        if (state == State.REFRESHING) {
            text.setText(textRefreshing);
        }
    }

    public void setSpinnerVisible(boolean visible) {
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the header in its refreshing state, without calling the listener. */
    public void setRefreshing() {
        setState(State.REFRESHING);
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /** Hides the header; a successful refresh sets the last update to now. */
    public void onRefreshComplete(boolean success) {
        if (success) {
            setLastUpdated(System.currentTimeMillis());
        }
        setState(State.HIDDEN);
    }

    private void setState(State newState) {
        state = newState;
        headerContent.setVisibility(state == State.HIDDEN ? View.GONE : View.VISIBLE);
        spinner.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
        if (state == State.PULL_TO_REFRESH) {
            text.setText(R.string.ptr_pull_to_refresh);
        } else if (state == State.RELEASE_TO_REFRESH) {
            text.setText(R.string.ptr_release_to_refresh);
        } else if (state == State.REFRESHING) {
            text.setText(textRefreshing);
        }
    }

    private void updateLastUpdatedText() {
        // Example: with showLastUpdatedText true and lastUpdated still -1 the label is hidden;
        // after onRefreshComplete(true) it shows the formatted current time.
        boolean show = showLastUpdatedText && lastUpdated >= 0;
        lastUpdatedText.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            lastUpdatedText.setText(getContext().getString(R.string.ptr_last_updated,
                    lastUpdatedDateFormat.format(new Date(lastUpdated))));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A header left refreshing without the lock (no load running, as after "no connection")
        // takes a new pull.
        if (state == State.REFRESHING && lockScrollWhileRefreshing) {
            // While locked, each move is consumed so the list cannot scroll; other actions reach
            // ListView as usual.
            return ev.getAction() == MotionEvent.ACTION_MOVE || super.onTouchEvent(ev);
        }
        if (!pullToRefreshEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull can only start when position 0, the header, is visible; otherwise
                // tracking is off.
                pullStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that began further down starts tracking once the list has scrolled back
                // to its top.
                if (pullStartY < 0 && getFirstVisiblePosition() == 0) {
                    pullStartY = ev.getY();
                }
                // An upward drag gives a negative value and falls through to collapse the header.
                float pulled = pullStartY < 0 ? 0 : ev.getY() - pullStartY;
                if (pulled > 0) {
                    // Example: at density 2 the arming distance is 60 * 2 = 120 px, so an 80 px
                    // drag shows the pull text and a 130 px drag the release text.
                    float armed = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                    setState(pulled >= armed ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
                    // Consuming the move keeps ListView from scrolling while the header is pulled.
                    return true;
                } else if (state != State.HIDDEN) {
                    setState(State.HIDDEN);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Read before tracking is reset; only an armed pull refreshes, a shorter one just
                // collapses the header.
                boolean release = state == State.RELEASE_TO_REFRESH;
                pullStartY = -1;
                if (release) {
                    setState(State.REFRESHING);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                    return true;
                }
                setState(State.HIDDEN);
                break;
            // A cancelled gesture drops tracking and collapses the header without refreshing.
            case MotionEvent.ACTION_CANCEL:
                pullStartY = -1;
                setState(State.HIDDEN);
                break;
        }
        return super.onTouchEvent(ev);
    }
}
