/*
 * Tests the Converter command line: PDF to text with a page separator, PDF to HTML in text-only
 * mode, and the failures of conversions the tests expect to stop with an error message and exit
 * status 255.
 */
package org.brarilio;

import static org.brarilio.TestFiles.run;
import static org.brarilio.TestFiles.runChild;
import static org.brarilio.TestFiles.textPdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

	@TempDir
	File dir;

	@Test
	void pdfToTxtSplitsPagesBySeparator() throws Exception {
		File pdf = textPdf(new File(dir, "in.pdf"), null, "First page", "Second page");
		File txt = new File(dir, "out.txt");

		// Options come before the input and output paths; without a byte order mark, the file
		// starts directly with the first page's text.
		run(Converter::main, "-pageSeparator=###", "-byteOrderMark=false", pdf.getPath(), txt.getPath());

		// The separator ends up on its own line between the text of the two pages.
		assertEquals("First page\n\n###\nSecond page", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void pdfToHtmlTextOnly() throws Exception {
		File pdf = textPdf(new File(dir, "in.pdf"), null, "Hello HTML");
		File html = new File(dir, "out.html");

		run(Converter::main, "-mode=textOnly", pdf.getPath(), html.getPath());

		String content = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		assertTrue(content.startsWith("<!DOCTYPE html") && content.contains("<p>Hello HTML</p>"), content);
	}

	@Test
	void libraryConversionsStopAtTheLicenceAndUnsupportedPairsFail() throws Exception {
		String pdf = textPdf(new File(dir, "in.pdf"), null, "text").getPath();
		// Each of these targets must fail with a message that starts with "Error: ", checked in a
		// separate process because the converter exits.
		for (String ext : new String[] { "docx", "xlsx", "pptx", "xps", "epub", "svg", "html" }) {
			String result = runChild(Converter.class, pdf, new File(dir, "out." + ext).getPath());
			assertTrue(result.startsWith("255\nError: "), ext + ": " + result);
		}
		File epub = new File(dir, "in.epub");
		// A two-byte file that only starts like a ZIP archive, so reading it as EPUB fails.
		Files.write(epub.toPath(), new byte[] { 'P', 'K' });
		assertTrue(runChild(Converter.class, epub.getPath(), new File(dir, "out.pdf").getPath()).startsWith("255\nError: "));

		// The unsupported-pair message names only the file names, not the full paths.
		assertEquals("255\nError: Unable to convert 'in.epub' to 'out.docx'",
				runChild(Converter.class, epub.getPath(), new File(dir, "out.docx").getPath()).trim());
	}
}
