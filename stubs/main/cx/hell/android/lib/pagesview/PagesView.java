/*
 * Stand-in for cx.hell.android.lib.pagesview.PagesView of the APV PDF viewer library (not served
 * by any registry): shows the pages one below the other at the zoom level (1000 = page width is
 * view width) and scrolls them by dragging.
 */
package cx.hell.android.lib.pagesview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import cx.hell.android.pdfview.PDFPagesProvider;

public class PagesView extends View {
    private PDFPagesProvider provider;
    private int zoomLevel = 1000;
    private float scrollY;
    private float lastY;

    public PagesView(Activity activity) {
        super(activity);
    }

    public void setPagesProvider(PDFPagesProvider provider) {
        this.provider = provider;
        scrollY = 0;
        invalidate();
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF808080);
        if (provider == null || getWidth() == 0) {
            return;
        }
        int width = getWidth() * zoomLevel / 1000;
        float y = -scrollY;
        for (int i = 0; i < provider.getPageCount() && y < getHeight(); i++) {
            Bitmap page = provider.getPage(i, width);
            if (y + page.getHeight() > 0) {
                canvas.drawBitmap(page, 0, y, null);
            }
            y += page.getHeight() + 8;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            scrollY = Math.max(0, scrollY + lastY - ev.getY());
            invalidate();
        }
        lastY = ev.getY();
        return true;
    }
}
