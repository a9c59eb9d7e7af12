/*
 * Checks ImageUtils scaling into a bounding box, logo stamping, and the IOException messages for
 * an image below the minimum size and for data that is no image. Inputs are solid-colour images
 * encoded as PNG; outputs are decoded back with ImageIO to read sizes and sample pixels.
 */
package cc.catalysts.cp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageUtilsTest {

	/**
	 * A single solid colour makes any sampled pixel predictable.
	 */
	private static BufferedImage image(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	private static InputStream png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Decodes whatever bytes the utility wrote to the stream.
	 */
	private static BufferedImage read(ByteArrayOutputStream jpeg) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
	}

	@Test
	public void scalesIntoTheBoxKeepingTheAspectRatio() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 400×200 into a 100×100 box: factor min(100/400, 100/200) = 0.25 gives 100×50.
		ImageUtils.scale(png(image(400, 200, Color.RED)), out, 100, 100);
		BufferedImage smaller = read(out);
		assertEquals(100, smaller.getWidth());
		assertEquals(50, smaller.getHeight());

		out.reset();
		// 40×80: factor min(100/40, 100/80) = 1.25 gives 50×100, so small images are enlarged to
		// fit the box as well.
		ImageUtils.scale(png(image(40, 80, Color.RED)), out, 100, 100);
		BufferedImage larger = read(out);
		assertEquals(50, larger.getWidth());
		assertEquals(100, larger.getHeight());
	}

	@Test
	public void stampsTheLogoAtTheBottomRight() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 800×400 into 200×200 becomes 200×100, as the next assertions check.
		ImageUtils.scaleAndAddLogo(png(image(800, 400, Color.RED)), out, image(20, 10, Color.BLUE), 200, 200, 400, 200);
		BufferedImage result = read(out);
		assertEquals(200, result.getWidth());
		assertEquals(100, result.getHeight());
		// Samples the point at the centre of a 20×10 logo placed 5 pixels in from the bottom-right
		// corner: 200-5-10 = 185 and 100-5-5 = 90.
		Color logo = new Color(result.getRGB(200 - 5 - 10, 100 - 5 - 5));
		Color picture = new Color(result.getRGB(100, 50));
		// Thresholds instead of exact colours allow for colour changes from encoding.
		assertTrue(logo.getBlue() > 200 && logo.getRed() < 50);
		assertTrue(picture.getRed() > 200 && picture.getBlue() < 50);

		try {
			// The same arguments with a 300×400 picture must fail with the message key
			// belowMinSize.
			ImageUtils.scaleAndAddLogo(png(image(300, 400, Color.RED)), out, image(20, 10, Color.BLUE), 200, 200, 400, 200);
			fail();
		} catch (IOException e) {
			assertEquals("belowMinSize", e.getMessage());
		}
	}

	@Test
	public void refusesAStreamThatHoldsNoImage() throws Exception {
		try {
			// Bytes ImageIO cannot decode must give an IOException with the message key
			// unsupportedImageFormat.
			ImageUtils.scale(new ByteArrayInputStream("no image".getBytes()), new ByteArrayOutputStream(), 100, 100);
			fail();
		} catch (IOException e) {
			assertEquals("unsupportedImageFormat", e.getMessage());
		}
	}
}
