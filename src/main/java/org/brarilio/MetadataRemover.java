/*
 * Loads the PDF named by the first argument, strips its catalog metadata and document information,
 * and saves it to the path in the second argument.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.misc.AppArgs;

/**
 * Remove document metadata and document information.
 */
public class MetadataRemover {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Metadata Remover");
		System.out.println();

		Helper.fixCmdLineArgsEnc(args);
		AppArgs appArgs = new AppArgs(args);

		List<AppArgs.Element> files = appArgs.getAll(null);

		if (files.size() < 2) {
			System.err.println("Command line error. At least two arguments are required.");
			System.exit(-1);
		}

		File inputPdf = new File(files.get(0).getValue());
		if (!inputPdf.exists()) {
			System.err.println("Input PDF file does not exist: " + inputPdf);
			System.exit(-1);
		}

		File outputPdf = new File(files.get(1).getValue());

		try (PDDocument document = PDDocument.load(inputPdf)) {
			// Passing null removes the catalog's reference to its metadata stream.
			document.getDocumentCatalog().setMetadata(null);
			PDDocumentInformation information = document.getDocumentInformation();
			// A returned information object is replaced by an empty one, which drops fields such
			// as title and author.
			if (information != null) {
				document.setDocumentInformation(new PDDocumentInformation());
			}

			document.save(outputPdf);
		}

		System.out.println("Done");
	}
}
