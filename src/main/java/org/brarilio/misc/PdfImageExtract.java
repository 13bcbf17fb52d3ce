package org.brarilio.misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Writes the image XObjects of a PDF to the files that makeImageFile chooses.
 */
public abstract class PdfImageExtract {

	private final File pdf;
	/**
	 * Keyed by the underlying object, so an image reached from several pages or forms, or a form
	 * inside itself, is handled once.
	 */
	private final Set<COSBase> visited = new HashSet<>();
	/**
	 * Numbering starts at 1 and continues across pages and calls on this instance.
	 */
	private int imgNum;

	public PdfImageExtract(File pdf) {
		this.pdf = pdf;
	}

	protected abstract File makeImageFile(int imgNum, String extension);

	/**
	 * Walks the resources of every page and of the forms inside them; an image that several pages
	 * use is written once. JPEG images keep their bytes, the others are written as PNG.
	 */
	public void extractByPageResources() throws IOException {
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (PDPage page : doc.getPages())
				extract(page.getResources());
		}
	}

	private void extract(PDResources resources) throws IOException {
		if (resources == null)
			return;
		for (COSName name : resources.getXObjectNames()) {
			PDXObject xobj = resources.getXObject(name);
			if (xobj == null || !visited.add(xobj.getCOSObject()))
				continue;
			if (xobj instanceof PDFormXObject) {
				extract(((PDFormXObject) xobj).getResources());
			} else if (xobj instanceof PDImageXObject) {
				PDImageXObject image = (PDImageXObject) xobj;
				if ("jpg".equals(image.getSuffix())) {
					// Stopping at the DCT filter leaves the JPEG data encoded, so the file gets
					// the stored bytes.
					try (InputStream in = image.createInputStream(Collections.singletonList(COSName.DCT_DECODE.getName()))) {
						FileUtils.copyInputStreamToFile(in, makeImageFile(++imgNum, "jpg"));
					}
				} else {
					// Other images are decoded and written as PNG, which keeps every pixel.
					ImageIO.write(image.getImage(), "png", makeImageFile(++imgNum, "png"));
				}
			}
		}
	}
}
