/*
 * Tests CommandHandler, which reads a JSON command from a file, or from standard input when given
 * "-". It covers joining PDFs with one bookmark per input, building an outline from given pages,
 * and writing document info plus XMP metadata. It also covers the messages and exit status for a
 * missing file, an unknown action and a missing action. Results are checked by reloading the
 * output PDF with PDFBox.
 */
package org.brarilio;

import static org.brarilio.TestFiles.run;
import static org.brarilio.TestFiles.runChild;
import static org.brarilio.TestFiles.textPdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.XmpSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandHandlerTest {

	/**
	 * JUnit supplies a new temporary folder for each test, so outputs from one test never reach
	 * another.
	 */
	@TempDir
	File dir;

	/** "title@pageIndex" for each top-level bookmark. */
	static List<String> bookmarks(File pdf) throws Exception {
		List<String> result = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(pdf)) {
			// The cast below expects every top-level item to point at a page destination; the page
			// index is zero-based.
			for (PDOutlineItem item : doc.getDocumentCatalog().getDocumentOutline().children()) {
				PDPageDestination dest = (PDPageDestination) item.getDestination();
				result.add(item.getTitle() + "@" + doc.getPages().indexOf(dest.getPage()));
			}
		}
		return result;
	}

	private String path(String name) {
		// Backslashes become forward slashes so that Windows paths are not read as escapes inside
		// the JSON strings built below.
		return new File(dir, name).getPath().replace("\\", "/");
	}

	private File command(String json) throws Exception {
		// Each call overwrites the same cmd.json, so a command must be run before the next one is
		// written.
		File cmd = new File(dir, "cmd.json");
		Files.write(cmd.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return cmd;
	}

	@Test
	void joinPdfsMergesInOrderWithOneBookmarkPerInput() throws Exception {
		textPdf(new File(dir, "first_part.pdf"), null, "a1", "a2");
		textPdf(new File(dir, "b.pdf"), null, "b1", "b2", "b3");
		// Covers the three input forms: a bare path, an object with outlineName, and an object
		// with name.
		File cmd = command("{\"action\": \"joinPdfs\", \"createBookmarks\": true, \"outputFile\": \"" + path("out.pdf")
				+ "\", \"inputFiles\": [\"" + path("first_part.pdf") + "\", {\"path\": \"" + path("b.pdf")
				+ "\", \"outlineName\": \"Part_B\"}, {\"path\": \"" + path("first_part.pdf") + "\", \"name\": \"the_end.pdf\"}]}");

		run(CommandHandler::main, cmd.getPath());

		// "first part" comes from the file name, with the underscore turned into a space and the
		// extension dropped. "Part_B" is taken as given. "the end" comes from the name field. The
		// indexes follow page counts: 2 pages of the first file put b at 2, and b's 3 pages put
		// the last input at 5.
		assertEquals(List.of("first part@0", "Part_B@2", "the end@5"), bookmarks(new File(dir, "out.pdf")));
	}

	@Test
	void createPdfOutlineFromStandardInput() throws Exception {
		textPdf(new File(dir, "in.pdf"), null, "p1", "p2", "p3");
		// Pages in the JSON are one-based; the expected indexes 2 and 0 show that the items keep
		// their given order rather than being sorted by page.
		String json = "{\"action\": \"createPdfOutline\", \"inputFile\": \"" + path("in.pdf") + "\", \"outputFile\": \""
				+ path("out.pdf") + "\", \"outlineItems\": [{\"page\": 3, \"title\": \"Three\"}, {\"page\": 1, \"title\": \"One\"}]}";
		InputStream in = System.in;
		// Standard input is swapped for the JSON and restored in finally, so later tests read the
		// real stream.
		System.setIn(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		try {
			run(CommandHandler::main, "-");
		} finally {
			System.setIn(in);
		}

		assertEquals(List.of("Three@2", "One@0"), bookmarks(new File(dir, "out.pdf")));
	}

	/** A PDF with XMP holding old values, and info dates when dated. */
	private void xmpPdf(boolean dated) throws Exception {
		// Builds in.pdf with XMP holding old creator, producer and tool values. When dated, it
		// also sets the info creation and modification dates to now.
		File input = textPdf(new File(dir, "in.pdf"), null, "text");
		try (PDDocument doc = PDDocument.load(input)) {
			if (dated) {
				doc.getDocumentInformation().setCreationDate(Calendar.getInstance());
				doc.getDocumentInformation().setModificationDate(Calendar.getInstance());
			}
			XMPMetadata xmp = XMPMetadata.createXMPMetadata();
			xmp.createAndAddDublinCoreSchema().addCreator("Old Author");
			xmp.createAndAddAdobePDFSchema().setProducer("Old Producer");
			xmp.createAndAddXMPBasicSchema().setCreatorTool("Old Tool");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The boolean asks XmpSerializer to wrap the XML in an XMP packet.
			new XmpSerializer().serialize(xmp, bytes, true);
			PDMetadata metadata = new PDMetadata(doc);
			metadata.importXMPMetadata(bytes.toByteArray());
			doc.getDocumentCatalog().setMetadata(metadata);
			doc.save(input);
		}
	}

	private static String xmp(File pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void setPdfMetadataWritesInfoAndExistingXmp() throws Exception {
		xmpPdf(true);
		File cmd = command("{\"action\": \"setPdfMetadata\", \"inputFile\": \"" + path("in.pdf") + "\", \"outputFile\": \""
				+ path("out.pdf") + "\", \"title\": \"T\", \"author\": \"A\", \"subject\": \"S\", \"keywords\": \"K\", \"creator\": \"C\", \"producer\": \"P\"}");

		run(CommandHandler::main, cmd.getPath());

		try (PDDocument doc = PDDocument.load(new File(dir, "out.pdf"))) {
			PDDocumentInformation info = doc.getDocumentInformation();
			// Joining the six values lets one assertion show every info field at once.
			assertEquals("T|A|S|K|C|P", String.join("|", info.getTitle(), info.getAuthor(), info.getSubject(),
					info.getKeywords(), info.getCreator(), info.getProducer()));
		}
		String xmp = xmp(new File(dir, "out.pdf"));
		// Title and subject are expected as x-default language alternatives, author as a list
		// item, and keywords and producer under pdf. The creator is expected as xmp:CreatorTool.
		for (String value : new String[] { "<rdf:li xml:lang=\"x-default\">T</rdf:li>", "<rdf:li>A</rdf:li>",
				"<rdf:li xml:lang=\"x-default\">S</rdf:li>", "<pdf:Keywords>K</pdf:Keywords>", "<pdf:Producer>P</pdf:Producer>",
				"<xmp:CreatorTool>C</xmp:CreatorTool>" })
			assertTrue(xmp.contains(value), value);
		// No "Old" left anywhere means all three old XMP values were replaced, not added to.
		assertFalse(xmp.contains("Old"));
	}

	@Test
	void setPdfMetadataKeepsXmpWithoutInfoDatesAndWhenRunAgain() throws Exception {
		// Runs the command twice, the second time on the first run's output, so that XMP written
		// by the handler can itself be updated.
		xmpPdf(false);
		run(CommandHandler::main, command("{\"action\": \"setPdfMetadata\", \"inputFile\": \"" + path("in.pdf")
				+ "\", \"outputFile\": \"" + path("once.pdf") + "\", \"title\": \"First\"}").getPath());
		run(CommandHandler::main, command("{\"action\": \"setPdfMetadata\", \"inputFile\": \"" + path("once.pdf")
				+ "\", \"outputFile\": \"" + path("twice.pdf") + "\", \"title\": \"Second\"}").getPath());

		assertTrue(xmp(new File(dir, "twice.pdf")).contains("<rdf:li xml:lang=\"x-default\">Second</rdf:li>"));
	}

	@Test
	void badCommandsExitWithTheirMessage() throws Exception {
		// runChild runs the handler in a separate process because it exits; the expected text is
		// the exit status 255 followed by the printed message.
		assertEquals("255\nFile does not exist: " + path("none.json"),
				runChild(CommandHandler.class, path("none.json")).trim());
		assertEquals("255\nCommand handler not found",
				runChild(CommandHandler.class, command("{\"action\": \"unknown\"}").getPath()).trim());
		assertEquals("255\nCommand action can't be empty",
				runChild(CommandHandler.class, command("{\"inputFile\": \"x.pdf\"}").getPath()).trim());
	}
}
