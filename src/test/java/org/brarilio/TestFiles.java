package org.brarilio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.Matrix;

/**
 * Makes the tests' input files and runs the tools, in this JVM or, for paths that exit, in a child.
 */
class TestFiles {

	/**
	 * Lets a tool's static main be passed as a method reference to run.
	 */
	interface Main {
		void main(String[] args) throws Exception;
	}

	/** A PDF with one page per text, each shown with the matching text matrix when one is given. */
	static File textPdf(File file, Matrix[] matrices, String... pageTexts) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pageTexts.length; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					// A non-null matrices needs at least one entry per page text; null sets each
					// page at 72, 700 points.
					cs.setTextMatrix(matrices != null ? matrices[i] : Matrix.getTranslateInstance(72, 700));
					cs.showText(pageTexts[i]);
					cs.endText();
				}
			}
			doc.save(file);
		}
		return file;
	}

	/** Rows of dark bars tilted clockwise by the given degrees, on grey paper with light noise. */
	static BufferedImage scan(double degrees) {
		BufferedImage image = new BufferedImage(800, 1000, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(215, 210, 190));
		g.fillRect(0, 0, 800, 1000);
		// Fixed seed, so the noise and bar widths are the same on every run.
		Random random = new Random(1);
		for (int i = 0; i < 3000; i++) {
			g.setColor(new Color(190 + random.nextInt(40), 190 + random.nextInt(40), 180));
			g.fillRect(random.nextInt(800), random.nextInt(1000), 2, 2);
		}
		// Rotating after the noise tilts only the bars, about the image centre.
		g.rotate(Math.toRadians(degrees), 400, 500);
		g.setColor(new Color(30, 30, 40));
		// 17 rows from y 170 to 810 with 26 blank pixels between rows, and 10 bars per row.
		for (int y = 170; y < 830; y += 40)
			for (int x = 100; x < 650; x += 60)
				g.fillRect(x, y, 45 + random.nextInt(10), 14);
		g.dispose();
		return image;
	}

	/** Straight rows of bars leave blank rows between them; tilted ones cover every row. */
	static boolean straight(BufferedImage image) {
		int first = -1, last = -1, blank = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			boolean dark = false;
			for (int x = 0; x < image.getWidth() && !dark; x++)
				dark = (image.getRGB(x, y) & 0xFF) < 128;
			if (!dark)
				blank++;
			else if (first < 0)
				first = last = y;
			else
				last = y;
		}
		// Counts blank rows between the first and last dark row. Straight bars give 16 gaps of 26,
		// so 416 against a limit of 196 from a span of 653.
		int inside = blank - first - (image.getHeight() - 1 - last);
		// An image with no dark row gives 1 > 0, so it counts as straight.
		return inside > 0.3 * (last - first);
	}

	static boolean mostlyWhite(BufferedImage image) {
		int white = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF)
					white++;
		// Only pure white counts, and it must cover more than 60% of the pixels.
		return white > 0.6 * image.getWidth() * image.getHeight();
	}

	/** Runs a tool's main here and returns what it printed. */
	static String run(Main main, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Restored in finally, so a throwing main still leaves System.out as it was.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			main.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	/** Runs a tool in a child JVM; returns its exit code, a newline, then its standard error. */
	static String runChild(Class<?> tool, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = tool.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		File err = Files.createTempFile("stderr", ".txt").toFile();
		// Standard error goes to a file and standard output is dropped, so the child never blocks
		// on a full pipe.
		Process process = new ProcessBuilder(command).redirectError(err).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		int code = process.waitFor();
		return code + "\n" + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
	}
}
