package cc.catalysts.eeuro.android.view.ar;

import android.util.Log;
import android.view.View;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Worker thread that builds views for locations off the caller's thread; it loops until it is
 * interrupted.
 */
public class ARBackgroundHelper extends Thread {

    BlockingQueue<ARLocation> genQueue;
    BlockingQueue<ARLocation> viewCache;
    ARViewAdapter adapter;

    public ARBackgroundHelper(ARViewAdapter adapter, int maxGenLocations,
            int maxViews) {
        this.adapter = adapter;
        // Both queues are fair, so waiting threads are served in arrival order.
        this.genQueue = new ArrayBlockingQueue<ARLocation>(maxGenLocations,
                true);
        this.viewCache = new ArrayBlockingQueue<ARLocation>(maxViews, true);
    }

    @Override
    public void run() {
        while (true) {
            ARLocation loc;
            try {
                // Blocks until a location is queued; an interrupt ends the thread.
                loc = genQueue.take();
                if (loc != null) {
                    View convert = null;
                    Log.d(this.getClass().getSimpleName(),
                            "generating view for: " + loc.toString());
                    // When the cache is full, the oldest cached location gives up its view so the
                    // adapter can reuse it as the convert view.
                    if (viewCache.remainingCapacity() == 0) {
                        ARLocation remove = viewCache.poll();
                        Log.d(this.getClass().getSimpleName(),
                                "disposing view for: " + remove.toString());
                        convert = remove.disposeView();
                    }
                    loc.doGetView(adapter, convert);
                    // Cannot fail here: one slot was freed above whenever the cache was full.
                    viewCache.offer(loc);
                }

            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Drops the oldest pending location when the queue is full, so the newest requests win;
     * duplicates are ignored.
     */
    public void addLocation(ARLocation location) {
        // contains uses ARLocation.equals, which is identity, so only the same location counts as a
        // duplicate.
        if (!genQueue.contains(location)) {
            if (genQueue.remainingCapacity() == 0) {
                ARLocation poll = genQueue.poll();
                Log.d(this.getClass().getSimpleName(), "removing location from queue: " + poll.toString());
            }
            genQueue.offer(location);
        }
    }

}
