package org.brarilio.misc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Finds the skew of the lines of text in an image and rotates images.
 */
public class ImageDeskew {

	/**
	 * Candidates run from -45.0 to 45.0 degrees in tenths, 901 in all.
	 */
	private static final int MAX_ANGLE_TENTHS = 450;
	private static final int DARK = 128;

	private final BufferedImage image;

	public ImageDeskew(BufferedImage image) {
		this.image = image;
	}

	/**
	 * The angle in degrees, in steps of 0.1, by which the lines of dark content descend to the
	 * right; 0 for straight lines. The bottom edges of dark content vote for every angle, and the
	 * angle whose projection piles them up into the fewest, fullest lines wins.
	 */
	public double getSkewAngle() {
		int width = image.getWidth();
		int height = image.getHeight();
		int angles = 2 * MAX_ANGLE_TENTHS + 1;
		double[] sin = new double[angles];
		double[] cos = new double[angles];
		for (int a = 0; a < angles; a++) {
			double rad = Math.toRadians((a - MAX_ANGLE_TENTHS) / 10.0);
			sin[a] = Math.sin(rad);
			cos[a] = Math.cos(rad);
		}

		// A line y = x * tan(angle) + c has the same y * cos - x * sin for all its points.
		int[][] bins = new int[angles][2 * width + height + 2];
		// Adding width keeps indices non-negative: with |sin| and cos at least 0.707, values stay
		// within -0.71 width and height + 0.71 width. A 2550 by 3300 image needs 901 × 8402 ints,
		// about 30 MB. y stops one row early because row y + 1 is read.
		for (int y = 0; y < height - 1; y++) {
			for (int x = 0; x < width; x++) {
				// Only dark pixels with a light pixel below vote, the bottom edges of text.
				if (!isDark(x, y) || isDark(x, y + 1))
					continue;
				for (int a = 0; a < angles; a++)
					bins[a][(int) Math.round(y * cos[a] - x * sin[a]) + width]++;
			}
		}

		// Starting at 0 degrees with a strict comparison keeps straight unless another angle
		// scores higher.
		int best = MAX_ANGLE_TENTHS;
		double bestScore = score(bins[best]);
		for (int a = 0; a < angles; a++) {
			double score = score(bins[a]);
			if (score > bestScore) {
				bestScore = score;
				best = a;
			}
		}
		return (best - MAX_ANGLE_TENTHS) / 10.0;
	}

	private boolean isDark(int x, int y) {
		return ImageUtils.luminance(image.getRGB(x, y)) < DARK;
	}

	/**
	 * Squares reward concentration: 10 votes in one bin score 100, split 5 and 5 they score 50.
	 */
	private static double score(int[] bins) {
		double sum = 0;
		for (int count : bins)
			sum += (double) count * count;
		return sum;
	}

	/**
	 * Rotates the image clockwise by the given degrees about its centre, onto a white background of
	 * the same size.
	 */
	public static BufferedImage rotateImage(BufferedImage image, double degrees) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Corners the rotated image no longer covers stay white.
		g.rotate(Math.toRadians(degrees), image.getWidth() / 2.0, image.getHeight() / 2.0);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}
}
