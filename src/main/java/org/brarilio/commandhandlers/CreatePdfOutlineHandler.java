/*
 * Loads the PDF named by "inputFile", replaces its outline with a flat list of bookmarks built
 * from the "outlineItems" array, and saves the result to "outputFile". Each object entry supplies
 * a 1-based "page" and a "title", and entries that are not JSON objects are skipped.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.CommandHandler;

public class CreatePdfOutlineHandler extends CommandHandler {
	@Override
	public void doRun() throws IOException {
		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());
		JsonArray outlineItems = cmdObj.get("outlineItems").getAsJsonArray();

		try (PDDocument doc = PDDocument.load(inputFile)) {
			// Create outline
			PDDocumentOutline outline = new PDDocumentOutline();
			// Installing a new, empty outline discards any bookmarks the input document already
			// had.
			doc.getDocumentCatalog().setDocumentOutline(outline);
			for (JsonElement el : outlineItems) {
				if (!el.isJsonObject())
					continue;
				JsonObject o = el.getAsJsonObject();
				int page = o.get("page").getAsInt();
				String title = o.get("title").getAsString();
				PDPageDestination dest = new PDPageFitWidthDestination();
				// JSON pages are 1-based while PDFBox indexes from 0, so "page": 1 maps to index
				// 0; a page outside the document makes getPage fail before anything is saved.
				dest.setPage(doc.getPage(page - 1));
				PDOutlineItem bookmark = new PDOutlineItem();
				bookmark.setDestination(dest);
				bookmark.setTitle(title);
				// addLast keeps bookmarks in array order, all at the top level with no nesting.
				outline.addLast(bookmark);
			}
			
			doc.save(outputFile);
		}
	}
}
