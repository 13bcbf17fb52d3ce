/*
 * Loads a PDF, writes the title, author, subject and keywords from the command into its document
 * information dictionary, and optionally writes the creator and producer as well. When an XMP
 * metadata stream exists, the same values are mirrored into it, and the file is saved to
 * "outputFile". updateXmp reads from the info object that doRun has just filled, so the dictionary
 * must be complete before it is called. If the XMP update throws, the stream is dropped so the
 * saved file carries only the updated dictionary.
 */
package org.brarilio.commandhandlers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.apache.xmpbox.xml.XmpSerializer;
import org.brarilio.CommandHandler;

public class SetPdfMetadataHandler extends CommandHandler {
  @Override
  public void doRun() throws IOException {
    File inputFile = new File(cmdObj.get("inputFile").getAsString());
    File outputFile = new File(cmdObj.get("outputFile").getAsString());

    try (PDDocument document = PDDocument.load(inputFile)) {
      // The four text fields fall back to empty strings, so an omitted key overwrites any existing
      // value with an empty one.
      String title = getString(cmdObj, "title", "");
      String author = getString(cmdObj, "author", "");
      String subject = getString(cmdObj, "subject", "");
      String keywords = getString(cmdObj, "keywords", "");
      // Creator and producer fall back to null, which leaves the document's existing values in
      // place unless the command supplies new ones.
      String creator = getString(cmdObj, "creator", null);
      String producer = getString(cmdObj, "producer", null);

      PDDocumentInformation info = document.getDocumentInformation();
      // A document without an information dictionary gets a new one with fixed creator and
      // producer strings.
      if (info == null) {
        info = new PDDocumentInformation();
        info.setCreator("PDF24");
        info.setProducer("PDF24");
        document.setDocumentInformation(info);
      }
      info.setTitle(title);
      info.setAuthor(author);
      info.setSubject(subject);
      info.setKeywords(keywords);
      if (creator != null)
    	  info.setCreator(creator);
      if (producer != null)
    	  info.setProducer(producer);
      // Guarantees non-null creator and producer, which updateXmp then copies into the XMP
      // schemas.
      if (info.getCreator() == null)
    	  info.setCreator("PDF24");
      if (info.getProducer() == null)
    	  info.setProducer("PDF24");

      try {
    	  updateXmp(document, info);
      } catch (Exception ex) {
    	  ex.printStackTrace();
    	  System.out.println("Could not update XMP info");
    	  // Removing the metadata stream avoids saving XMP that disagrees with the information
    	  // dictionary.
    	  document.getDocumentCatalog().setMetadata(null);
      }
      
      document.save(outputFile);
    }
  }

  private void updateXmp(PDDocument document, PDDocumentInformation info)
		throws XmpParsingException, IOException, TransformerException {
	  PDMetadata metadataStream = document.getDocumentCatalog().getMetadata();
	  // Without an XMP stream there is nothing to synchronise, and the information dictionary
	  // alone carries the metadata.
	  if (metadataStream == null)
		  return;

	  DomXmpParser parser = new DomXmpParser();
	  XMPMetadata metadata = parser.parse(metadataStream.exportXMPMetadata());
	  
	  // Each schema is updated only if the parsed XMP already contains it, and missing schemas are
	  // not created.
	  AdobePDFSchema pdfSchema = metadata.getAdobePDFSchema();
	  if (pdfSchema != null) {
		  pdfSchema.setKeywords(info.getKeywords());
		  pdfSchema.setProducer(info.getProducer());
	  }
	  
	  XMPBasicSchema basicSchema = metadata.getXMPBasicSchema();
	  if (basicSchema != null) {
		  if (info.getModificationDate() != null)
			  basicSchema.setModifyDate(info.getModificationDate());

		  if (info.getCreationDate() != null)
			  basicSchema.setCreateDate(info.getCreationDate());
		  basicSchema.setCreatorTool(info.getCreator());
		  // The metadata date is always set to the current time, marking when this update
		  // happened.
		  basicSchema.setMetadataDate(new GregorianCalendar());
	  }

	  DublinCoreSchema dcSchema = metadata.getDublinCoreSchema();
	  if (dcSchema != null) {
		  dcSchema.setTitle(info.getTitle());
		  dcSchema.setDescription(info.getSubject());
		  // Existing creators are removed and the author is added, leaving the author as the
		  // single Dublin Core creator.
		  List<String> creators = dcSchema.getCreators();
		  if (creators != null) {
			  for (String creator : creators)
				  dcSchema.removeCreator(creator);
		  }
		  dcSchema.addCreator(info.getAuthor());
	  }
	  
	  XmpSerializer serializer = new XmpSerializer();
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  // The third argument requests an xpacket wrapper, and importing the bytes replaces the
	  // stream's previous XMP content.
	  serializer.serialize(metadata, baos, true);
	  metadataStream.importXMPMetadata(baos.toByteArray());
}
}
