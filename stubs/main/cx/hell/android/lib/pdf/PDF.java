/*
 * Stand-in for cx.hell.android.lib.pdf.PDF of the APV PDF viewer library (a native renderer, not
 * served by any registry): an open PDF document. It reads the page objects of the file and the page
 * box chosen by the box type (0 ArtBox, 1 BleedBox, 2 CropBox, 3 MediaBox, 4 TrimBox; a box the page
 * lacks falls back to its CropBox, then its MediaBox), and shows each page plainly: a white sheet of
 * that box's size, without its content.
 */
package cx.hell.android.lib.pdf;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDF {
    private static final String[] BOXES = {"ArtBox", "BleedBox", "CropBox", "MediaBox", "TrimBox"};
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    /** Width and height of each page's box, in points. */
    private final List<float[]> pages = new ArrayList<float[]>();

    public PDF(File file, int box) {
        this(read(file), box);
    }

    public PDF(ParcelFileDescriptor file, int box) {
        // the caller keeps and closes the descriptor
        this(read(new FileInputStream(file.getFileDescriptor())), box);
    }

    private PDF(String text, int box) {
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String page = object.group(1);
            if (PAGE.matcher(page).find()) {
                float[] size = size(page, BOXES[box]);
                size = size != null ? size : size(page, "CropBox");
                size = size != null ? size : size(page, "MediaBox");
                pages.add(size != null ? size : size(text, "MediaBox"));
            }
        }
    }

    /** Width and height of the first box of that name in the text, or null. */
    private static float[] size(String text, String box) {
        Matcher m = Pattern.compile("/" + box + "\\s*\\[([-+.\\d\\s]+)\\]").matcher(text);
        if (!m.find()) {
            return null;
        }
        String[] c = m.group(1).trim().split("\\s+");
        return new float[]{Math.abs(Float.parseFloat(c[2]) - Float.parseFloat(c[0])),
                Math.abs(Float.parseFloat(c[3]) - Float.parseFloat(c[1]))};
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open " + file, e);
        }
    }

    private static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("ISO-8859-1");
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read PDF", e);
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The page as a white sheet of the given width, in its box's aspect ratio. */
    public Bitmap renderPage(int index, int width) {
        float[] size = pages.get(index);
        int height = size == null || size[0] == 0 ? width : Math.round(width * size[1] / size[0]);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return bitmap;
    }
}
