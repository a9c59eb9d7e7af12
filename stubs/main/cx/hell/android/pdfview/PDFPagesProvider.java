/*
 * Stand-in for cx.hell.android.pdfview.PDFPagesProvider of the APV PDF viewer library (not served
 * by any registry): hands out the rendered pages of a PDF, keeping the last one rendered for each
 * page.
 */
package cx.hell.android.pdfview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;

import cx.hell.android.lib.pdf.PDF;

public class PDFPagesProvider {
    private final PDF pdf;
    private final SparseArray<Bitmap> pages = new SparseArray<Bitmap>();

    public PDFPagesProvider(Activity activity, PDF pdf, boolean skipImages, boolean doRenderAhead) {
        this.pdf = pdf;
    }

    public int getPageCount() {
        return pdf.getPageCount();
    }

    /** The page rendered at the given width. */
    public Bitmap getPage(int index, int width) {
        Bitmap page = pages.get(index);
        if (page == null || page.getWidth() != width) {
            page = pdf.renderPage(index, width);
            pages.put(index, page);
        }
        return page;
    }
}
