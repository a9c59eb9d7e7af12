package cc.catalysts.cp.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.springframework.core.io.Resource;

public final class ImageUtils {

    /**
     * The image encoding to use.
     */
    private static final String IMAGE_ENCODING = "JPEG";

    /**
     * The method to scale and add a logo to the image.
     * 
     * @param inputStream
     *            The image as inputstream.
     * @param out
     *            resource of the generated file.
     * @param logoToAdd
     *            The logo to add to the image.
     * @param maxWidth
     *            The maximum width, the image can have.
     * @param maxHeight
     *            The maximum height, the image can have.
     * @throws InterruptedException
     * @throws IOException
     */
    public static void scaleAndAddLogo(
            final InputStream inputStream,
            final Resource out,
            final BufferedImage logoToAdd,
            final int maxWidth,
            final int maxHeight)
                    throws IOException, InterruptedException {
        OutputStream fp = null;
        try {
            fp = new FileOutputStream(out.getFile());
            scaleAndAddLogo(inputStream, fp, logoToAdd, maxWidth, maxHeight);
        } finally {
            if (fp != null) {
                fp.close();
            }
        }
    }

    /**
     * The method to scale and add a logo to the image.
     * 
     * @param inputStream
     *            The image as inputstream.
     * @param out
     *            the output stream, the image gets written to.
     * @param logoToAdd
     *            The logo to add to the image.
     * @param maxWidth
     *            The maximum width, the image can have.
     * @param maxHeight
     *            The maximum height, the image can have.
     * @throws InterruptedException
     * @throws IOException
     */
    public static void scaleAndAddLogo(
            final InputStream inputStream,
            final OutputStream out,
            final BufferedImage logoToAdd,
            final int maxWidth,
            final int maxHeight)
                    throws IOException, InterruptedException {
        scaleAndAddLogo(inputStream, out, logoToAdd, maxWidth, maxHeight, 0, 0);
    }

    public static void scaleAndAddLogo(
            final InputStream inputStream,
            final Resource out,
            final BufferedImage logoToAdd,
            final int maxWidth,
            final int maxHeight,
            final int hardMinSizeWidth,
            final int hardMinSizeHeight)
                    throws IOException, InterruptedException {
        OutputStream fp = null;
        try {
            fp = new FileOutputStream(out.getFile());
            scaleAndAddLogo(inputStream, fp, logoToAdd, maxWidth, maxHeight, hardMinSizeWidth, hardMinSizeHeight);
        } finally {
            if (fp != null) {
                fp.close();
            }
        }
    }

    public static void scaleAndAddLogo(
            final InputStream inputStream,
            final OutputStream fos,
            final BufferedImage logoToAdd,
            final int maxWidth,
            final int maxHeight,
            final int hardMinSizeWidth,
            final int hardMinSizeHeight)
                    throws IOException, InterruptedException {

        BufferedImage image = ImageUtils.load(inputStream);

        if (image.getWidth() < hardMinSizeWidth || image.getHeight() < hardMinSizeHeight) {
            throw new IOException("belowMinSize");
        }
        image = ImageUtils.scaleImage(image, new Dimension(maxWidth, maxHeight));

        // let's draw the logo to the picture

        int y = image.getHeight() - logoToAdd.getHeight() - 5;
        int x = image.getWidth() - logoToAdd.getWidth() - 5;

        BufferedImage replaceArea = image.getSubimage(x, y, logoToAdd.getWidth(), logoToAdd.getHeight());

        Graphics g = replaceArea.getGraphics();
        g.drawImage(logoToAdd, 0, 0, logoToAdd.getWidth(), logoToAdd.getHeight(), null);
        g.dispose();

        ImageUtils.save(image, fos);
    }

    /**
     * Loads a {@link BufferedImage} from the given {@link InputStream}.
     * 
     * @param inputStream
     * @return
     * @throws IOException
     */
    private static BufferedImage load(final InputStream inputStream) throws IOException {
        final BufferedImage image = ImageIO.read(inputStream);
        if (image == null) {
            throw new IOException("unsupportedImageFormat");
        }
        return image;
    }

    /**
     * Scales an image to the given {@link Dimension}.
     * 
     * The algorithm uses two parts to get good quality in the end even if the
     * parameters for the resizing are not quite perfect.
     * 
     * The first step is to calculate the minimum zoom factor that is needed to
     * get the wanted size. Next repeat the zoom process with half zooming.
     * 
     * Then when the wanted size is reached, scale it once again to wanted size.
     * 
     * @param img
     *            The image, that will be rescaled.
     * @param d
     *            The max wanted dimension.
     * @return The rescaled image.
     */
    private static BufferedImage scaleImage(final BufferedImage img, final Dimension d) {
        // First scale by half to exactly the next possible value. Then
        // scale to the exact size.
        return scaleExact(scaleByHalf(img, d), d);
    }

    private static BufferedImage scaleByHalf(final BufferedImage img, final Dimension d) {
        int w = img.getWidth();
        int h = img.getHeight();

        // Get the percentage factor to scale the image to the next half step
        // of the wanted size.
        float factor = getBinFactor(w, h, d);

        // The theoretical new size.
        w = (int) (w * factor);
        h = (int) (h * factor);

        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = scaled.createGraphics();

        // Modify the quality settings of the Graphic2D instance.
        g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();

        return scaled;
    }

    private static BufferedImage scaleExact(final BufferedImage img, final Dimension d) {
        // Get the percentage factor to scale the image to the wanted size.
        float factor = getFactor(img.getWidth(), img.getHeight(), d);

        // The theoretical new size.
        int w = (int) (img.getWidth() * factor);
        int h = (int) (img.getHeight() * factor);

        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = scaled.createGraphics();

        // Modify the quality settings of the Graphic2D instance.
        g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();

        return scaled;
    }

    /**
     * Calculate the percentage to the next power of 1/2.
     * 
     * @param w
     *            The current width.
     * @param h
     *            The current height.
     * @param dim
     *            The destination dimension.
     * @return The percentage.
     */
    static float getBinFactor(final int w, final int h, final Dimension dim) {
        float temp = 1f;

        float f = getFactor(w, h, dim);

        if (f <= 1) {
            while (temp / 2 > f) {
                temp /= 2;
            }
        } else {
            while (temp * 2 < f) {
                temp *= 2;
            }
        }

        return temp;
    }

    /**
     * Calculates the zoom factor from the width and height to the destination
     * dimension.
     * 
     * @param w
     *            The current width.
     * @param h
     *            The current height.
     * @param dim
     *            The destination dimension.
     * @return The percentage from the first to the second.
     */
    static float getFactor(final int w, final int h, final Dimension dim) {
        float wf = (float) dim.width / w;
        float hf = (float) dim.height / h;

        return Math.min(wf, hf);
    }

    /**
     * Writes a given {@link BufferedImage} to the given
     * {@link OutputStream}.
     * 
     * @param scaled
     * @param out
     * @throws IOException
     */
    private static void save(final BufferedImage scaled, final OutputStream out) throws IOException {
        ImageIO.write(scaled, IMAGE_ENCODING, out);
    }

    public static void scale(
            final InputStream inputStream,
            final Resource out,
            final int maxWidth,
            final int maxHeight)
                    throws IOException, InterruptedException {
        OutputStream fp = null;
        try {
            fp = new FileOutputStream(out.getFile());
            scale(inputStream, fp, maxWidth, maxHeight);
        } finally {
            if (fp != null) {
                fp.close();
            }
        }
    }

    public static void scale(
            final InputStream inputStream,
            final OutputStream out,
            final int maxWidth,
            final int maxHeight)
                    throws IOException, InterruptedException {
        BufferedImage image = ImageUtils.load(inputStream);
        image = ImageUtils.scaleImage(image, new Dimension(maxWidth, maxHeight));
        ImageUtils.save(image, out);
    }

    /**
     * Constructs a new {@link ImageUtils} and prevents instantiation of this utility class.
     */
    private ImageUtils() {
        // Prevents instantiation of this utility class.
    }

}
