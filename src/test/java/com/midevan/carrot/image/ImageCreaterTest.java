/*
 * Draws text into image files with ImageCreater and checks the returned path, the image width, and
 * dark pixels along row 120. Empty text or a null name writes no file and returns an empty string.
 */
package com.midevan.carrot.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Text images written into the save folder.
 */
public class ImageCreaterTest {

	@Test
	public void writesTheTextAsAnImageInItsFolder() throws Exception {
		File folder = Files.createTempDirectory("images").toFile();
		ImageCreater creater = new ImageCreater(folder.getAbsolutePath());

		String path = creater.textToImage("123", "code", "png");
		assertEquals(new File(folder, "code.png").getAbsolutePath(), path);
		BufferedImage image = ImageIO.read(new File(path));
		// The width is 500 even for a three-character text.
		assertEquals(500, image.getWidth());
		// black text drawn on white
		boolean dark = false;
		for (int x = 0; x < image.getWidth(); x++) {
			// Masking off the alpha byte leaves the RGB value, and 0 means a pure black pixel
			// somewhere on row 120.
			dark |= (image.getRGB(x, 120) & 0xffffff) == 0;
		}
		assertTrue(dark);
		assertEquals(new File(folder, "code.jpg").getAbsolutePath(), creater.textToImage("123", "code", "jpg"));

		assertEquals("", creater.textToImage("", "empty", "png"));
		assertEquals("", creater.textToImage("text", null, "png"));
		// Only code.png and code.jpg exist, so the two rejected calls created no file.
		assertEquals(2, folder.list().length);
	}
}
