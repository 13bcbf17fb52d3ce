/*
 * Merges the PDFs listed in "inputFiles" into a temporary file and can add one top-level bookmark
 * per input that points at that input's first page. It then copies the final temporary file to
 * "outputFile". Entries are either plain path strings or objects with a "path" and optional naming
 * keys. createBookmarks walks the same array again and reopens each input to count its pages, so
 * bookmark positions depend on the array order matching the merge order.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.CommandHandler;

public class JoinPdfsHandler extends CommandHandler {
  @Override
  public void doRun() throws IOException {
    JsonArray inFiles = cmdObj.get("inputFiles").getAsJsonArray();

    File currOutFile = createTempFile(".pdf");

    PDFMergerUtility merger = new PDFMergerUtility();
    // Merging continues even when the inputs' interactive form data cannot be combined.
    merger.setIgnoreAcroFormErrors(true);
    merger.setDestinationFileName(currOutFile.getPath());
    merger.setDestinationDocumentInformation(getDocInfo());

    for (JsonElement e : inFiles) {
      if (e.isJsonPrimitive()) {
        String filePath = e.getAsString();
        merger.addSource(filePath);
      } else if (e.isJsonObject()) {
        String filePath = e.getAsJsonObject().get("path").getAsString();
        merger.addSource(filePath);
      } else {
        doInputError("Invalid input files element: " + e);
      }
    }
    // Merge buffers go to temporary files rather than the heap, which keeps memory use flat for
    // large inputs.
    merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());

    // The merger is expected to have written the destination, so a missing file is treated as a
    // failed merge.
    if (!currOutFile.exists())
      throw new RuntimeException("Error merging files");

    if (cmdObj.has("createBookmarks") && cmdObj.get("createBookmarks").getAsBoolean())
      currOutFile = createBookmarks(currOutFile);

    File outFile = new File(cmdObj.get("outputFile").getAsString());
    // The output path is written only here, after merging and bookmarking have both completed.
    FileUtils.copyFile(currOutFile, outFile);
  }

  /**
   * Titles come from "outlineName" as given. Otherwise they come from "name", or failing that the
   * file name, with the extension dropped and underscores turned into spaces, so
   * "annual_report.pdf" becomes "annual report".
   */
  private File createBookmarks(File outFile) throws IOException {
    try (PDDocument doc = PDDocument.load(outFile)) {
      PDDocumentOutline outline = new PDDocumentOutline();
      doc.getDocumentCatalog().setDocumentOutline(outline);

      // Running page offset of each input's first page in the merged file; inputs of 3 and 5 pages
      // get bookmarks at indices 0 and 3.
      int destPageIndex = 0;
      JsonArray inFiles = cmdObj.get("inputFiles").getAsJsonArray();
      for (JsonElement el : inFiles) {
        String inName = null;
        File inFile = null;
        if (el.isJsonPrimitive()) {
          inFile = new File(el.getAsString());
          inName = inFile.getName();
          inName = FilenameUtils.removeExtension(inName).replace('_', ' ');
        } else if (el.isJsonObject()) {
          JsonObject o = el.getAsJsonObject();
          inFile = new File(o.get("path").getAsString());
          if (o.has("outlineName"))
            inName = o.get("outlineName").getAsString();
          else if (o.has("name")) {
            inName = o.get("name").getAsString();
            inName = FilenameUtils.removeExtension(inName).replace('_', ' ');
          } else {
            inName = inFile.getName();
            inName = FilenameUtils.removeExtension(inName).replace('_', ' ');
          }
        } else
          doInputError("Invalid input files element: " + el);

        // Each input is reopened only to read its page count, which advances the offset for the
        // next bookmark.
        try (PDDocument in = PDDocument.load(inFile)) {
          PDPageDestination dest = new PDPageFitWidthDestination();
          dest.setPage(doc.getPage(destPageIndex));

          PDOutlineItem bookmark = new PDOutlineItem();
          bookmark.setDestination(dest);
          bookmark.setTitle(inName);
          outline.addLast(bookmark);

          destPageIndex += in.getNumberOfPages();
        }
      }

      File newOutFile = createTempFile(".pdf");
      doc.save(newOutFile);
      return newOutFile;
    }
  }

  /**
   * Builds the merged document's information with a fixed creator and producer string and the
   * current time as creation date; title, author and the other fields stay unset.
   */
  private PDDocumentInformation getDocInfo() {
    PDDocumentInformation info = new PDDocumentInformation();
    info.setCreator("PDF24");
    info.setProducer("PDF24");
    info.setCreationDate(Calendar.getInstance());
    return info;
  }
}
