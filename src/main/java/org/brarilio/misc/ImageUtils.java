package org.brarilio.misc;

import java.awt.image.BufferedImage;

/**
 * Image operations for scanned pages.
 */
public class ImageUtils {

	/**
	 * Makes every pixel lighter than the threshold that best splits the brightness histogram into
	 * background and content (Otsu's method) pure white; darker pixels keep their colour.
	 */
	public static BufferedImage removeBackground(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Luminance is always 0 to 255: white gives 255000 / 1000.
		long[] histogram = new long[256];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				histogram[luminance(image.getRGB(x, y))]++;

		// Multiplying as long keeps very large images from overflowing int.
		long total = (long) width * height;
		double sumAll = 0;
		for (int i = 0; i < 256; i++)
			sumAll += (double) i * histogram[i];
		// The threshold maximizes the variance between the pixels at or below it and those above.
		int threshold = 0;
		double bestVariance = -1;
		long countBelow = 0;
		double sumBelow = 0;
		for (int t = 0; t < 256; t++) {
			countBelow += histogram[t];
			sumBelow += (double) t * histogram[t];
			long countAbove = total - countBelow;
			// Thresholds with an empty side are skipped; a single-colour image keeps threshold 0,
			// so it turns white unless it is black.
			if (countBelow == 0 || countAbove == 0)
				continue;
			double meanDiff = sumBelow / countBelow - (sumAll - sumBelow) / countAbove;
			// The product of the counts stands in for the weights; dividing by total squared would
			// not change which threshold wins.
			double variance = (double) countBelow * countAbove * meanDiff * meanDiff;
			if (variance > bestVariance) {
				bestVariance = variance;
				threshold = t;
			}
		}

		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				// Alpha is dropped, as the result is TYPE_INT_RGB.
				result.setRGB(x, y, luminance(rgb) > threshold ? 0xFFFFFF : rgb);
			}
		}
		return result;
	}

	static int luminance(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		return (299 * r + 587 * g + 114 * b) / 1000;
	}
}
