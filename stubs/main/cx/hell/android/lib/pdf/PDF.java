/*
 * Stand-in for cx.hell.android.lib.pdf.PDF of the APV PDF viewer library (a native renderer, not
 * served by any registry): an open PDF document, read with the platform's PdfRenderer. The box
 * type is not used: PdfRenderer shows each page's crop box.
 */
package cx.hell.android.lib.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class PDF {
    private final PdfRenderer renderer;

    public PDF(File file, int box) {
        this(open(file), box);
    }

    public PDF(ParcelFileDescriptor file, int box) {
        try {
            renderer = new PdfRenderer(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open PDF", e);
        }
    }

    private static ParcelFileDescriptor open(File file) {
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open " + file, e);
        }
    }

    public int getPageCount() {
        return renderer.getPageCount();
    }

    /** Renders the page into a bitmap of the given width, keeping the page's aspect ratio. */
    public synchronized Bitmap renderPage(int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFFFFFFF);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }
}
