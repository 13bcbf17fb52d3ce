/*
 * Tests the command-line image tools ImageBackgroundRemover, ImageDeskewer and OcrPdfOptimizer.
 * Their inputs are synthetic scans made by TestFiles.scan at a given tilt in degrees, and
 * TestFiles.straight and mostlyWhite judge the outputs. PNG outputs are compared pixel by pixel,
 * while the PDF outputs are checked through the page size and the first image on each page.
 */
package org.brarilio;

import static org.brarilio.TestFiles.mostlyWhite;
import static org.brarilio.TestFiles.run;
import static org.brarilio.TestFiles.runChild;
import static org.brarilio.TestFiles.scan;
import static org.brarilio.TestFiles.straight;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageToolsTest {

	@TempDir
	File dir;

	private File png(String name, BufferedImage image) throws Exception {
		File file = new File(dir, name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * Returns every ARGB pixel in row order, so assertArrayEquals fails on any single changed
	 * pixel.
	 */
	private static int[] pixels(File file) throws Exception {
		BufferedImage image = ImageIO.read(file);
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void backgroundRemoverWhitensPaperAndKeepsText() throws Exception {
		File input = png("in.png", scan(0));
		File png = new File(dir, "out.png");
		File jpg = new File(dir, "out.jpg");

		run(ImageBackgroundRemover::main, input.getPath(), png.getPath());
		run(ImageBackgroundRemover::main, input.getPath(), jpg.getPath());

		BufferedImage result = ImageIO.read(png);
		// The corner pixel is paper and must become pure white, while the text pixel must keep its
		// exact colour; the masks drop the alpha byte.
		assertEquals(0xFFFFFF, result.getRGB(5, 5) & 0xFFFFFF);
		assertEquals(0x1E1E28, result.getRGB(110, 175) & 0xFFFFFF);
		assertTrue(mostlyWhite(result));
		// JPEG is lossy, so the paper is only required to be nearly white in the blue channel.
		assertTrue((ImageIO.read(jpg).getRGB(5, 5) & 0xFF) > 250);

		assertEquals("255\nInput file does not exist",
				runChild(ImageBackgroundRemover.class, new File(dir, "none.png").getPath(), png.getPath()).trim());
		assertEquals("255\nOutput format not supported: xyz",
				runChild(ImageBackgroundRemover.class, input.getPath(), new File(dir, "out.xyz").getPath()).trim());
	}

	@Test
	void deskewerStraightensTiltedLines() throws Exception {
		File output = new File(dir, "out.png");

		String printed = run(ImageDeskewer::main, png("tilted.png", scan(3)).getPath(), output.getPath());

		// The (?s) flag lets the pattern span lines and pick out the number after "Skew angle is:
		// ".
		double angle = Double.parseDouble(printed.replaceAll("(?s).*Skew angle is: (\\S+).*", "$1"));
		// The estimate moves in 0.1 degree steps and only approximates the drawn tilt, hence the
		// 0.5 tolerance.
		assertEquals(3, angle, 0.5);
		assertTrue(straight(ImageIO.read(output)));
	}

	@Test
	void deskewerLeavesStraightAndOverTheLimitImagesUnrotated() throws Exception {
		File straight = png("straight.png", scan(0));
		File output = new File(dir, "out.png");
		assertTrue(run(ImageDeskewer::main, straight.getPath(), output.getPath()).contains("Skew angle is: 0.0"));
		// An angle of 0 must leave the image unresampled, so the output pixels equal the input
		// pixels exactly.
		assertArrayEquals(pixels(straight), pixels(output));

		File tilted = png("tilted.png", scan(-4));
		// A -4 degree tilt exceeds the limit of 2, so the tool must report it and leave the image
		// unchanged.
		String printed = run(ImageDeskewer::main, "-maxSkewAngle=2", tilted.getPath(), output.getPath());
		assertTrue(printed.contains("Skew angle to large"), printed);
		assertArrayEquals(pixels(tilted), pixels(output));
	}

	private File scanPdf() throws Exception {
		File pdf = new File(dir, "scan.pdf");
		try (PDDocument doc = new PDDocument()) {
			// Two pages of 200 by 250 points, tilted 3 and -4 degrees, each filled with one
			// lossless image.
			for (double degrees : new double[] { 3, -4 }) {
				PDPage page = new PDPage(new PDRectangle(200, 250));
				doc.addPage(page);
				PDImageXObject image = LosslessFactory.createFromImage(doc, scan(degrees));
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.drawImage(image, 0, 0, 200, 250);
				}
			}
			doc.save(pdf);
		}
		return pdf;
	}

	private static List<BufferedImage> pageImages(File pdf) throws Exception {
		List<BufferedImage> images = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (PDPage page : doc.getPages()) {
				// The optimizer must keep each page's size in points.
				assertEquals(200, page.getMediaBox().getWidth(), 0.01);
				assertEquals(250, page.getMediaBox().getHeight(), 0.01);
				// Only the first XObject is read, since each output page carries a single image.
				COSName name = page.getResources().getXObjectNames().iterator().next();
				images.add(((PDImageXObject) page.getResources().getXObject(name)).getImage());
			}
		}
		return images;
	}

	@Test
	void ocrPdfOptimizerStraightensAndWhitensPages() throws Exception {
		File output = new File(dir, "out.pdf");

		// Bare -deskew and -removeBackground flags stand for true.
		run(OcrPdfOptimizer::main, "-deskew", "-removeBackground", scanPdf().getPath(), output.getPath());

		List<BufferedImage> pages = pageImages(output);
		assertEquals(2, pages.size());
		for (BufferedImage page : pages)
			assertTrue(straight(page) && mostlyWhite(page));
	}

	@Test
	void ocrPdfOptimizerKeepsSkewAboveTheLimit() throws Exception {
		File output = new File(dir, "out.pdf");

		// A limit of 1 is below both tilts, 3 and 4 degrees, so neither page may be straightened.
		run(OcrPdfOptimizer::main, "-deskew", "-maxSkewAngle=1", scanPdf().getPath(), output.getPath());

		for (BufferedImage page : pageImages(output))
			assertFalse(straight(page));
	}

	@Test
	void ocrPdfOptimizerWithoutOptionsCopiesTheFile() throws Exception {
		File input = scanPdf();
		File output = new File(dir, "out.pdf");

		// With neither option set, the input must be copied byte for byte instead of re-rendered.
		assertTrue(run(OcrPdfOptimizer::main, input.getPath(), output.getPath()).contains("Nothing to do, copying file"));
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(output.toPath()));

		assertEquals("255\nInput file does not exist",
				runChild(OcrPdfOptimizer.class, new File(dir, "none.pdf").getPath(), output.getPath()).trim());
	}
}
