/*
 * Loads the PDF named by the first argument, lets AutoPageRotation analyze the pages and update
 * their rotations, then saves the document to the second argument.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.misc.AppArgs;
import org.brarilio.misc.AutoPageRotation;

public class PdfPagesAutoRotator {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 PDF Pages Auto Rotator");
		System.out.println();

		Helper.fixCmdLineArgsEnc(args);
		AppArgs appArgs = new AppArgs(args);

		List<AppArgs.Element> files = appArgs.getAll(null);

		if (files.size() < 2) {
			System.err.println("Command line error");
			System.exit(-1);
		}

		File input = new File(files.get(0).getValue());
		if (!input.exists()) {
			System.err.println("Input file does not exist");
			System.exit(-1);
		}

		File output = new File(files.get(1).getValue());

		PDDocument pdfDoc = PDDocument.load(input);

		try {
			// analyze is called before updateRotations, and the save follows both, so the written
			// file holds the changed rotations.
			AutoPageRotation autoRot = new AutoPageRotation(pdfDoc);
			autoRot.analyze();
			autoRot.updateRotations();
			pdfDoc.save(output);
		} finally {
			// The finally block closes the loaded document even when analysis or saving throws.
			pdfDoc.close();
		}
	}
}
