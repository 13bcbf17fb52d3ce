/*
 * Writes every image found through the page resources of the PDF named by the first argument into
 * an existing folder named by the second.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.brarilio.misc.AppArgs;
import org.brarilio.misc.PdfImageExtract;

/**
 * Extract images embedded in a PDF.
 */
public class PdfImagesExtractor {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 PDF Images Extractor");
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

		final File outputFolder = new File(files.get(1).getValue());
		if (!outputFolder.exists()) {
			System.err.println("Output folder does not exist: " + outputFolder);
			System.exit(-1);
		}
		// The optional "prefix" argument defaults to empty, giving names like "3.png", or
		// "img_3.png" with prefix "img_".
		final String imgFilePrefix = appArgs.get("prefix").getValue("");

		// The subclass only decides the file path: it takes the image number and extension from
		// the extractor and builds the path from the folder and prefix.
		PdfImageExtract imgExtract = new PdfImageExtract(inputPdf) {

			@Override
			protected File makeImageFile(int imgNum, String extension) {
				File f = new File(outputFolder, imgFilePrefix + imgNum + "." + extension);
				System.out.println("Writing file: " + f);
				return f;
			}
		};

		imgExtract.extractByPageResources();
	}
}
