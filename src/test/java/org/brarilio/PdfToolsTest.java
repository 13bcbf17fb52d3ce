/*
 * Tests the PDF command-line tools: metadata removal, bookmarks for a joined PDF including
 * arguments re-encoded by a Windows launcher, image extraction, and automatic page rotation.
 * Inputs come from TestFiles.textPdf, which writes one line of text per page, or are drawn with
 * PDFBox here. Outputs are reopened with PDFBox to check the outline, the metadata, the page
 * rotations and the extracted files.
 */
package org.brarilio;

import static org.brarilio.TestFiles.run;
import static org.brarilio.TestFiles.runChild;
import static org.brarilio.TestFiles.textPdf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfToolsTest {

	@TempDir
	File dir;

	@Test
	void metadataRemoverEmptiesInfoAndDropsXmp() throws Exception {
		File input = textPdf(new File(dir, "in.pdf"), null, "text");
		try (PDDocument doc = PDDocument.load(input)) {
			doc.getDocumentInformation().setTitle("Title");
			doc.getDocumentInformation().setAuthor("Author");
			PDMetadata metadata = new PDMetadata(doc);
			// A minimal XMP packet, enough to give the catalog a metadata stream to remove.
			metadata.importXMPMetadata("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes("UTF-8"));
			doc.getDocumentCatalog().setMetadata(metadata);
			doc.save(input);
		}
		File output = new File(dir, "out.pdf");

		run(MetadataRemover::main, input.getPath(), output.getPath());

		try (PDDocument doc = PDDocument.load(output)) {
			assertNull(doc.getDocumentCatalog().getMetadata());
			// A size of 0 means every entry of the info dictionary was removed, not just title and
			// author.
			assertEquals(0, doc.getDocumentInformation().getCOSObject().size());
		}
	}

	@Test
	void joinPdfsOutlineGeneratorMarksEachFilesFirstPage() throws Exception {
		File a = textPdf(new File(dir, "a.pdf"), null, "a1", "a2");
		File b = textPdf(new File(dir, "b.pdf"), null, "b1", "b2", "b3");
		// joined holds a's two pages followed by b's three, and the generator takes name and file
		// pairs after the two paths; B's bookmark is therefore at index 2.
		File joined = textPdf(new File(dir, "joined.pdf"), null, "a1", "a2", "b1", "b2", "b3");
		File output = new File(dir, "out.pdf");

		run(JoinPdfsOutlineGenerator::main, joined.getPath(), output.getPath(), "Name A", a.getPath(), "Name B", b.getPath());

		assertEquals(List.of("Name A@0", "Name B@2"), CommandHandlerTest.bookmarks(output));

		// The Windows launcher with code page 65001 hands over UTF-8 bytes decoded as windows-1252.
		String jnu = System.getProperty("sun.jnu.encoding");
		// Sets both properties together to act like a launcher using code page 65001 while the JVM
		// decodes with windows-1252.
		System.setProperty("windows.acp", "65001");
		System.setProperty("sun.jnu.encoding", "windows-1252");
		try {
			// Each argument's UTF-8 bytes are decoded as windows-1252, so the tool must restore "Ä
			// title" from the garbled text.
			run(JoinPdfsOutlineGenerator::main, Stream.of(joined.getPath(), output.getPath(), "\u00c4 title", a.getPath())
					.map(arg -> new String(arg.getBytes(StandardCharsets.UTF_8), Charset.forName("windows-1252"))).toArray(String[]::new));
		} finally {
			// The properties are restored in finally so that later tests see the JVM's real
			// encoding.
			System.clearProperty("windows.acp");
			System.setProperty("sun.jnu.encoding", jnu);
		}
		assertEquals(List.of("\u00c4 title@0"), CommandHandlerTest.bookmarks(output));
	}

	@Test
	void pdfImagesExtractorWritesEachImageOnce() throws Exception {
		BufferedImage scan = TestFiles.scan(0);
		BufferedImage photo = scan.getSubimage(0, 0, 64, 48);
		BufferedImage drawing = scan.getSubimage(100, 170, 30, 20);
		File pdf = new File(dir, "in.pdf");
		try (PDDocument doc = new PDDocument()) {
			// The same JPEG object is drawn on both pages and the lossless one only on the second,
			// so a correct extractor writes exactly two files.
			PDImageXObject jpeg = JPEGFactory.createFromImage(doc, photo);
			PDImageXObject lossless = LosslessFactory.createFromImage(doc, drawing);
			for (int i = 0; i < 2; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.drawImage(jpeg, 50, 50);
					if (i == 1)
						cs.drawImage(lossless, 200, 200);
				}
			}
			doc.save(pdf);
		}
		File out = new File(dir, "images");
		out.mkdir();

		run(PdfImagesExtractor::main, "-prefix=img_", pdf.getPath(), out.getPath());

		String[] names = out.list();
		Arrays.sort(names);
		// Numbering follows the order in which images are first met: the JPEG on page one, then
		// the PNG.
		assertArrayEquals(new String[] { "img_1.jpg", "img_2.png" }, names);
		// Width 64 shows the JPEG file holds the photo taken from the scan.
		assertEquals(64, ImageIO.read(new File(out, "img_1.jpg")).getWidth());
		BufferedImage png = ImageIO.read(new File(out, "img_2.png"));
		// The PNG must match the source drawing pixel for pixel, since both ends are lossless.
		for (int y = 0; y < drawing.getHeight(); y++)
			for (int x = 0; x < drawing.getWidth(); x++)
				assertEquals(drawing.getRGB(x, y), png.getRGB(x, y));

		// A missing output folder must stop the tool with exit status 255 and its message.
		assertTrue(runChild(PdfImagesExtractor.class, pdf.getPath(), new File(dir, "none").getPath())
				.startsWith("255\nOutput folder does not exist"));
	}

	@Test
	void pdfPagesAutoRotatorTurnsPagesUpright() throws Exception {
		String text = "A line of text that runs one way";
		// The three matrices draw the text running at 0 degrees, bottom to top (90) and upside
		// down (180).
		File input = textPdf(new File(dir, "in.pdf"), new Matrix[] { new Matrix(1, 0, 0, 1, 72, 700),
				new Matrix(0, 1, -1, 0, 300, 100), new Matrix(-1, 0, 0, -1, 500, 300) }, text, text, text);
		try (PDDocument doc = PDDocument.load(input)) {
			// The third page's existing rotation of 90 must be replaced, not added to, giving 180.
			doc.getPage(2).setRotation(90);
			doc.save(input);
		}
		File output = new File(dir, "out.pdf");

		run(PdfPagesAutoRotator::main, input.getPath(), output.getPath());

		try (PDDocument doc = PDDocument.load(output)) {
			// Each page's rotation equals the direction its text runs in.
			assertEquals(List.of(0, 90, 180), List.of(doc.getPage(0).getRotation(), doc.getPage(1).getRotation(), doc.getPage(2).getRotation()));
		}
	}
}
