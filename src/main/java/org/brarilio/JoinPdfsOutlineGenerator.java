/*
 * Adds one top-level bookmark per original input file to an already joined PDF and saves the
 * result to the second argument. Each input file is opened only to count its pages, and a running
 * page index places each bookmark. The joined PDF must contain the inputs in the same order and
 * with the same page counts as the listed files.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.misc.AppArgs;

public class JoinPdfsOutlineGenerator {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Join PDFs Filename Outline Generator");
		System.out.println();

		Helper.fixCmdLineArgsEnc(args);
		AppArgs appArgs = new AppArgs(args);

		List<AppArgs.Element> argsl = appArgs.getAll(null);

		if (argsl.size() < 2) {
			System.err.println("Command line error. At least two arguments are required.");
			System.exit(-1);
		}

		File joinedPdf = new File(argsl.get(0).getValue());
		if (!joinedPdf.exists()) {
			System.err.println("Joined PDF file does not exist: " + joinedPdf);
			System.exit(-1);
		}

		File outputPdf = new File(argsl.get(1).getValue());

		try (PDDocument document = PDDocument.load(joinedPdf)) {
			PDDocumentOutline outline = new PDDocumentOutline();
			// Installing a fresh outline replaces any bookmarks the joined document already had.
			document.getDocumentCatalog().setDocumentOutline(outline);

			// Remaining arguments are (name, file) pairs, one bookmark per input file
			int destPageIndex = 0;
			// Integer division drops a trailing unpaired argument; with 7 arguments, 2 files are
			// processed and the last argument is ignored.
			int inFileCnt = (argsl.size() - 2) / 2;
			for (int fileNum = 0; fileNum < inFileCnt; fileNum++) {
				String inName = argsl.get(2 + 2 * fileNum).getValue();
				File inFile = new File(argsl.get(2 + 2 * fileNum + 1).getValue());
				try (PDDocument in = PDDocument.load(inFile)) {
					PDPageDestination dest = new PDPageFitWidthDestination();
					// Points at the first page of this file's part of the joined document. An
					// index past its last page makes getPage throw.
					dest.setPage(document.getPage(destPageIndex));

					PDOutlineItem bookmark = new PDOutlineItem();
					bookmark.setDestination(dest);
					bookmark.setTitle(inName);
					outline.addLast(bookmark);

					// Example: inputs of 3 and 5 pages get bookmarks at page indices 0 and 3.
					destPageIndex += in.getNumberOfPages();
				}
			}

			document.save(outputPdf);
		}

		System.out.println("Done");
	}

}
