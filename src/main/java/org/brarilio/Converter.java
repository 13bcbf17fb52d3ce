/*
 * Converts documents from the command line, with the input and output types picked by file
 * extension. main parses options into a Properties set, builds a Converter and calls convert,
 * which routes PDF input to convertFromPdf and PDF output to convertToPdf. Most conversions load
 * the file into an Aspose Document and save it with format-specific options. Before each of these
 * it calls setAspLic, and several attach the shared progressHandler. Plain-text output and
 * text-only HTML use PDFBox text extraction instead, and the "mode" property chooses between
 * variants where there is more than one.
 */
package org.brarilio;

import com.aspose.pdf.DocSaveOptions;
import com.aspose.pdf.Document;
import com.aspose.pdf.EpubLoadOptions;
import com.aspose.pdf.EpubSaveOptions;
import com.aspose.pdf.ExcelSaveOptions;
import com.aspose.pdf.HtmlSaveOptions;
import com.aspose.pdf.License;
import com.aspose.pdf.PdfSaveOptions;
import com.aspose.pdf.PptxSaveOptions;
import com.aspose.pdf.SvgSaveOptions;
import com.aspose.pdf.UnifiedSaveOptions;
import com.aspose.pdf.XpsSaveOptions;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.tools.PDFText2HTML;

/**
 * Converts PDF to/from various file formats.
 *
 */
public class Converter {

  /**
   * Options parsed from the command line, such as mode, pageSeparator, byteOrderMark and
   * fixPage1Name; absent keys fall back to per-method defaults.
   */
  private Properties props;
  private String input;
  private String output;
  private String inputExt;
  private String outputExt;

  private Converter(String input, String output, Properties props) {

    this.props = props;
    this.input = input;
    this.output = output;

    // Extensions are lowercased so "Report.PDF" routes like "report.pdf"; a name without a dot
    // yields an empty extension, which then matches no branch in convert.
    this.inputExt = FilenameUtils.getExtension(input).toLowerCase();
    this.outputExt = FilenameUtils.getExtension(output).toLowerCase();

  }

  private void convertPdfToDocx() throws Exception {
    setAspLic();

    DocSaveOptions saveOptions = new DocSaveOptions();
    saveOptions.setFormat(1);
    saveOptions.setCustomProgressHandler(progressHandler);

    // Only "flow" or "asposeFlow" select mode value 1; any other value, including the "default"
    // fallback, selects 0.
    String mode = this.props.getProperty("mode", "default");
    if (mode.equals("flow") || mode.equals("asposeFlow")) {
      saveOptions.setMode(1);
    } else {
      saveOptions.setMode(0);
    }
    saveOptions.setRecognizeBullets(true);

    // try-with-resources closes the Aspose Document even when save throws.
    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertPdfToXlsx() throws Exception {
    setAspLic();

    ExcelSaveOptions saveOptions = new ExcelSaveOptions();
    saveOptions.setFormat(1);

    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertPdfToPptx() throws Exception {
    setAspLic();

    PptxSaveOptions saveOptions = new PptxSaveOptions();
    saveOptions.setCustomProgressHandler(progressHandler);

    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertPdfToXps() throws Exception {
    setAspLic();

    XpsSaveOptions saveOptions = new XpsSaveOptions();
    saveOptions.setSaveTransparentTexts(true);

    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertPdfToEpub() throws Exception {
    setAspLic();

    EpubSaveOptions saveOptions = new EpubSaveOptions();

    // Three-way choice of recognition mode: "fixed"/"asposeFixed" gives 2,
    // "pdfFlow"/"asposePdfFlow" gives 1, and anything else gives 0.
    String mode = this.props.getProperty("mode", "default");
    if (mode.equals("fixed") || mode.equals("asposeFixed")) {
      saveOptions.setContentRecognitionMode(2);
    } else if (mode.equals("pdfFlow") || mode.equals("asposePdfFlow")) {
      saveOptions.setContentRecognitionMode(1);
    } else {
      saveOptions.setContentRecognitionMode(0);
    }

    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertPdfToTxt() throws Exception {
    // Only the two-character escapes \r and \n are turned into control characters, so
    // "-pageSeparator=\n---\n" becomes newline, dashes, newline; other backslash sequences stay
    // literal.
    String pageSep = this.props.getProperty("pageSeparator", "\n");
    pageSep = pageSep.replace("\\r", "\r");
    pageSep = pageSep.replace("\\n", "\n");

    // Any value other than exactly "true" (for example "false" or "TRUE") suppresses the byte
    // order mark.
    boolean bom = this.props.getProperty("byteOrderMark", "true").equals("true");

    try (PDDocument pdDoc = PDDocument.load(new File(this.input));) {

      try (StringWriter stringWriter = new StringWriter();) {

        PDFTextStripper stripper = new PDFTextStripper() {
          // Cached reflective handle to PDFBox's private page counter, looked up once on the first
          // page and reused for later pages.
          Field pageNumField = null;
          // Stays -1 when the counter can't be read, which turns off the per-page progress line.
          int currPageNo = -1;

          private void updateCurrPageIndex() {
            try {
              // getDeclaredField throws rather than returning null when the field is absent; the
              // catch below then leaves currPageNo at -1.
              if (this.pageNumField == null) {
                this.pageNumField = PDFTextStripper.class.getDeclaredField("currentPageNo");
                if (this.pageNumField != null) {
                  this.pageNumField.setAccessible(true);
                }
              }
              if (this.pageNumField != null) {
                this.currPageNo = (int) this.pageNumField.get(this);
              }
            } catch (Exception ex) {
              // fail silently
            }
          }

          @Override
          public void processPage(PDPage page) throws IOException {
            updateCurrPageIndex();
            if (this.currPageNo >= 0) {
              int numPages = pdDoc.getNumberOfPages();
              System.out.println("Processing page: " + this.currPageNo + " of " + numPages);
            }
            // The superclass still does the actual extraction; the override only adds the progress
            // line before it.
            super.processPage(page);
          }

        };
        // PDFBox's defaults are replaced, and each page ends with the separator framed by
        // newlines, so the separator sits on its own line.
        stripper.setDropThreshold(3f);
        stripper.setLineSeparator("\n");
        stripper.setPageEnd("\n" + pageSep + "\n");
        stripper.setParagraphEnd("\n");
        stripper.setSortByPosition(true);

        stripper.writeText(pdDoc, stringWriter);
        String text = stringWriter.toString().trim();
        stringWriter.close();
        // With pageSep "---", the text ends "...\n---\n", trim leaves "...\n---", and this strips
        // the last separator and trims again. With the default "\n", trim has already removed the
        // trailing newlines, so this branch does nothing.
        if (text.endsWith(pageSep)) {
          text = text.substring(0, text.length() - pageSep.length());
          text = text.trim();
        }

        FileOutputStream out = new FileOutputStream(this.output);

        try {

          // write the byte order mark (BOM) if desired
          if (bom) {
            // These three bytes form the UTF-8 byte order mark and must come before any text
            // bytes.
            out.write(0xEF);
            out.write(0xBB);
            out.write(0xBF);
          }

          // Text is encoded as UTF-8 explicitly, so the output does not depend on the platform
          // default charset.
          out.write(text.getBytes("UTF-8"));

        } finally {
          out.close();
        }

      }

    }

  }

  /**
   * PDFBox's HTML text writer produces HTML that holds only the extracted text, using "<br/>"
   * between lines and a slightly higher drop threshold than the txt path.
   */
  private void convertPdfToHtmlTextOnly() throws Exception {

    try (PDDocument pdDoc = PDDocument.load(new File(this.input));) {
      try (StringWriter stringWriter = new StringWriter();) {

        PDFText2HTML pdf2html = new PDFText2HTML();
        pdf2html.setLineSeparator("<br/>");
        pdf2html.setDropThreshold(3.5f);
        pdf2html.writeText(pdDoc, stringWriter);
        String text = stringWriter.toString().trim();
        stringWriter.close();

        FileOutputStream out = new FileOutputStream(this.output);

        try {

          out.write(text.getBytes("UTF-8"));

        } finally {
          out.close();
        }

      }

    }

  }

  private void convertPdfToHtmlAspose() throws Exception {
    setAspLic();

    HtmlSaveOptions saveOptions = new HtmlSaveOptions();
    saveOptions.setCustomProgressHandler(progressHandler);
    // The numeric option values are library constants passed as literals; the "Aspose" HTML path
    // keeps everything in one unsplit page and one CSS block.
    saveOptions.setPartsEmbeddingMode(0);
    saveOptions.setRasterImagesSavingMode(2);
    saveOptions.setSplitCssIntoPages(false);
    saveOptions.setHtmlMarkupGenerationMode(0);
    saveOptions.setFontSavingMode(0);
    saveOptions.setSplitIntoPages(false);

    // The library hands each generated page's markup to this callback instead of writing it
    // directly, so the first <link> tag can be removed before the file is written.
    saveOptions.setCustomHtmlSavingStrategy(new HtmlSaveOptions.HtmlPageMarkupSavingStrategy() {

      public void invoke(HtmlSaveOptions.HtmlPageMarkupSavingInfo info) {
        try {

          // read the contents of the HTML file into memory
          String content = IOUtils.toString(info.getContentStream(), "UTF-8");

          // remove CSS link
          content = content.replaceFirst("<link[^>]+>", "");

          // write HTML string to output file
          FileUtils.writeStringToFile(new File(output), content, "UTF-8");

        } catch (IOException e) {
          System.err.println("Error while writing the output file");
          // invoke cannot declare a checked exception, so the IOException is wrapped. It then
          // propagates out of save and reaches main's catch block.
          throw new UncheckedIOException(e);
        }
      }

    });

    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertPdfToHtml() throws Exception {

    String mode = this.props.getProperty("mode", "default");

    // Only the exact value "textOnly" picks the PDFBox path; every other mode goes through Aspose.
    if (mode.equals("textOnly")) {
      convertPdfToHtmlTextOnly();
    } else {
      convertPdfToHtmlAspose();
    }

  }

  private void convertPdfToSvg() throws Exception {
    setAspLic();

    // set-up output directory
    File outFile = new File(this.output);
    // SVG output is one file per page inside a directory named by output. A regular file already
    // at that path is deleted so the directory can be created.
    if (!outFile.isDirectory()) {
      outFile.delete();
      outFile.mkdirs();
    }

    SvgSaveOptions saveOptions = new SvgSaveOptions();
    saveOptions.setCompressOutputToZipArchive(false);
    saveOptions.setTreatTargetFileNameAsDirectory(true);

    try (Document pdf = new Document(input);) {
      pdf.save(output, saveOptions);
    }

    // give the first page file the "_1" suffix
    boolean fixPage1Name = this.props.getProperty("fixPage1Name", "true").equals("true");
    // Renames only when the directory holds more than one entry. For output "doc.pdf", the first
    // page is "doc.pdf/doc.svg" and is renamed to "doc.pdf/doc_1.svg", in line with the numbered
    // names of the other pages.
    if (fixPage1Name && outFile.listFiles().length > 1) { // only applies if more than 1 page is rendered
      File p1 = new File(outFile, outFile.getName().replaceFirst("(?i)\\.pdf$", ".svg"));
      p1.renameTo(new File(p1.getPath().replaceFirst("\\.svg$", "_1.svg")));
    }

  }

  private void convertEpubToPdf() throws Exception {
    setAspLic();

    EpubLoadOptions loadOptions = new EpubLoadOptions();
    // Margin handling for the EPUB input is set on load; the PDF is saved with default
    // PdfSaveOptions.
    loadOptions.setMarginsAreaUsageMode(0);
    PdfSaveOptions saveOptions = new PdfSaveOptions();

    try (Document pdf = new Document(input, loadOptions);) {
      pdf.save(output, saveOptions);
    }

  }

  private void convertFromPdf() throws Exception {

    // Dispatch is on the lowercased output extension; every unsupported type, including "pdf"
    // itself, ends in IllegalArgumentException.
    if (this.outputExt.equals("docx")) {
      convertPdfToDocx();
    } else if (this.outputExt.equals("xlsx")) {
      convertPdfToXlsx();
    } else if (this.outputExt.equals("pptx")) {
      convertPdfToPptx();
    } else if (this.outputExt.equals("xps")) {
      convertPdfToXps();
    } else if (this.outputExt.equals("epub")) {
      convertPdfToEpub();
    } else if (this.outputExt.equals("txt")) {
      convertPdfToTxt();
    } else if (this.outputExt.equals("html")) {
      convertPdfToHtml();
    } else if (this.outputExt.equals("svg")) {
      convertPdfToSvg();
    } else {
      throw new IllegalArgumentException("Output file type not supported: " + this.outputExt);
    }

  }

  private void convertToPdf() throws Exception {

    // EPUB is the only non-PDF input accepted.
    if (this.inputExt.equals("epub")) {
      convertEpubToPdf();
    } else {
      throw new IllegalArgumentException("Input file type not supported: " + this.inputExt);
    }

  }

  private void convert() throws Exception {

    // Input extension is tested first, so "a.pdf" to "b.pdf" goes to convertFromPdf and is
    // rejected there. The reverse check is reached only for non-PDF input.
    if (this.inputExt.equals("pdf")) {
      convertFromPdf();
    } else if (this.outputExt.equals("pdf")) {
      convertToPdf();
    } else {
      String inputName = new File(this.input).getName();
      String outputName = new File(this.output).getName();
      // Only base file names are reported, without directories.
      throw new IllegalArgumentException("Unable to convert '" + inputName + "' to '" + outputName + "'");
    }

  }

  /**
   * Static and called at the start of each Aspose-based conversion, so the license is applied
   * again on every run of such a method.
   */
  private static void setAspLic() throws Exception {
    String encodedLicense = "BgR6OHhtZmhaYU5PL281SURaVWV3ck96WEw4NGNvMitudkVjajJYU3dkeWZiZitsMnVMNjRYbEt5WE1kejV0Y0NoNTJsNlVxbVF4WXRhcVByNXR0VkJnZENtWUx6MWxVVEZBUXgrUkJLMklrTEpkdVNFVGRweXJxdjcxRjJMbVNJT01TeitzUFR3a3RldGU3S1B0d1lVcEYxaRmuOYDyEq4NZqH6hpayPEbDuCZfEzEsLLQPd7tBfNPJTiUVNJAPE1FyVqBrsOIlnDZPUo3xCTavCQOvVuOVZkbmYYmFKKpcqTQBNDTzHPagGWOfWiqFXCmGK8JQsuR3IqQ4S3rsonFHYZZ8SAf5O0NbOrDIDuLNd9Rsl68ITsSnJQELcLi3TKiPL9otkbq6IyQmyOh2C9FgPKrgA7LYfSEiNNaoMjJ1pISXMCxGWuT3N9q3XVeXv2zehk5bPNZjUZNQGyAXGXNeBQtjQPj6bLcDLAGJRmXMK3ujpuH6UCjmz0eYpX2EVONtCEvnspKjd1OQfkElahFbTFCIHnJyEhidAFcrAMygQ7rWIqAmF1OfYGiUw8StBmoEZvgNYJsVRLJENfOaGOhoVfHrHheJtTkpFBAUTMlHEvYVZ9CLUsk7eGMNVTQTAsTyExdcGyrtXjgNJlnHD3q2w8McNzLcxX9Zb9EbS7CnXJyiqrHnFnfXKh3JQzbqoGZ4Af58B3X5VF7PGSPBLHYVYgQMp7mCZ38AmImuMJHTjIMEVE9LLVT4EISnT0KYL0R4DQ2mKPnTJSmITvy5TFuZJXtLeA3oY9kBuKn1VOD4M6dULkXMnZ73Ps1GMismx0GxJ8ELlSOLFdDVWIG6IoG6WwM7FU9CDAFzHIB5ZUQeYqhGo3s8O9MiSnlwxTQPyRDCdKSsK3YGVLgzMTMoZGAZyvwAdCMRQVJlUCOmvUe2hFygH0OflIswXeHXhTPfXdEbB4gPPsGrF2QjvKOaFKfPYFmGUYFyiXVqEcyNxzFZBnMHABvVddmNdjxdQwoWUNdFCjSlGQeNgaNfVMKyncH4FNYdHTx0vpfrxKFKUxNaogpCUG0aZuWCZaCEGuB4g6D2PBDiBXh5aNNpU32oRL4DTCmKY2RIJNvLAFqTTGsioTB5Y4BCZub8sszbV7WOgG76mSiNFuwvIWzWeSVnL0kAcBEQO6J0FstjUvfjB6tjFdjLqEmizASrgBEtbHikKsgtWZnLpFW8nuJ0WK33QSCOR3RAugJzJ3J0robqMuR7ZyKrP3xFNtamqwfuHeV9Z7g5PKQnjQl0QxDsSByIGf4MRIxwg1EZcoZXQs33g4QDP7APkjxlNCoCD0GQwG1mYGz1Fsn1FtAjhauPNONIZzPsOx9xliviW4EtkyiUBhFzPVuhEoFgN1tHW7pZVr56I5hFNPOmvG46R82RXko3LM5zmqJ9MfinM7hsVVWYSEqEubdRY7ZoQgS7XENPoEGSHXy8oIfJjPtLLZRWHAMVKnpzIuHRZQEwKRkFOJKlYWnpwUTWxXTmM1zYzDhGsRpinBlAGyBTY2cKEGDQc7T4d6c1ZEYlHdTBWkdKTdWatBQ5I6NmVZx8OEL2gPPlU0L0B0xCM9ShWeJdMS48IjQioWvcH12lE3rNEz47x3hvJeBcT7NbEFv8ZBzVPhLcETmgz3c6AzRKRaTDQkG8H4EsJsNfOEIwUYwbQfDYNS28b4KAoFRTMizBMa0vXeOpuBX1h0mSnJ4GqdLfDExRslfpO6NZBRovzKJfekOxoHHtTtsTD27pwnWoKNnwMZTKJ0zFF0v0JdNJRf1Ks5arqJn8Eb67GXT8C4viEm9DMJQrNHYLXIUlAX4wlLt5MgJGQSR7c45FqXYiHFgvMZA4BLpmYEQYIcoIBzGeGFDSB6haS9Rhb3kFQuPwEr7FV2fEX2LVTh2hbQYAhpI0AyX6BLPlDMbfatjUOplvWSy4IMKYtQQlLyFvSze4SLGsPsI9B2ijXGRHSOwoVIWDJVG0KxcWTVBnHDE1OUn5NuIyLnbuWfC0kk0OLOBoIsIIPY7cpjmBFs0gCDV5NbC2Y86ySECeIpHtsKEeI52lOMzJFfRaraekMbcKUAMMDOegQ2VMLNc4xq1sJoiPKo9WJ1PnTE6noXVFKhorEOELIltSFT5jord2eBIxG0qHBWOlNZp4rtLuDGdkFxBiIxFoK5r1W7xLG1wuMwIYSZUhSMHoPSf8V5J9jBFYxGJYuVRBPdocXieyO63HD3DoCpFjnQLJAMNdPJZCS0G0oLWpHreFRmAjG85kd11vMdhqNzTSdgOPgFGXYjZndVhotHaPIZ0fX42KXpgRRLX5PkXoTgP0S0WeFSR7Y79ZWUW6GTKiOsW5EJgITJJGEWwpSR2OmKBrGHqTErf2RhV5srBrc3AxnC9uRMDDQcS6V0zgBNN6z7SuF2MSLNvqIajnpOSSI2oHnOw8SeMNvvAyrAHDKSZHjTGILET4IT2FuYRUDQnwo5AoNS9lWvIAIGJaQaYsyXIoRPXJw1iSEctBQpbrAUiHJDyiNVRAV4N0NEmLcKCnHPjuMYsYerm2uCTyrIKBQ7WdS4qcaUDPcfcedph6K2vSem5TTKD7GKIuYWG5l4ZJR0wPElYAMuUCNDnJoFNZXSthI3Q5EmgOI4r6W4Q7R6MBuHHRaIVjZ5O3DSSGICq6YrpWO2ioBJ89cQIADKc1wf5HRAo3M1N3r2HTCmoftD5dYcx2jSQMtdm6dMT6efR1fhVcEqXaMXUCAQHueZDyO4lqQHn1ARiEInMXjp6bYpUrU8LVjBPQvjDyNSBAh8sHXByJL4s3IHhCFS0SFvo6Z0V7GZgNxqKGiYY1OGJ1KtcLKsImINLVCPmzKDg2SZuMXCQtFkTLS7D3EAAduWaMBtGpKqVIZ0B5H0ysU8vRGOCLSQJKWdIkYeMchTUxz0ZAdsL3eblSLnGgHw9DJrEnIGRWBnUeXNYgL60lllM7ylMGL5GpY4P9Nd8co6g7RWM2YXIXhMxPIOUlOzHaP1H9XTrdH7IzGBV0XOZdJmL6lMlIGMaBNEt8QEZ3TBfNU8s5klKUIidigo5vP2g7GcBWtYDYwnGIIaw9CXU3F9EBW3d1PzwBl879FdWsAKKdMpDCX5OaLgc9KZGBB8Q6KOPhQHuuhhx8KOv7SHiha1jyN9oABEXJHnsPpIKjdg2xy9i4QWjRVBZFtyS3SEuPHvjwa3fyfI9FkKXiyp3qsOe7Aawfr7VglDS4ABoTl13LC4g3NgC4RSP0cDK2WhI2NMPFNkyevCh2BtUcWTA0OES0LNA9MIMeA5UaxEMCL0AQAiIaXM5xOoPOK8arUisFAVXuE4BCS40xvsc1V2CnXdV0WwTvHkLnfALYQBD7L3YHdnvcgLDuovTqYJkXDOLJC1cctgEJIOK8mPSOOVqAWj2HGDoyDnUIoLoEf8WfLMIrJ92zlIOsJdkefuRSXHWAC1MvxYaeq2FIcQMMWTmvdYIpOcq8OVQ2ZzsudVBIKKo2o5LINez9yZLzOLP9VIYutSA6tM2nLKJhDnhfH4TaGJAZPyidmI71OpIZPeT6DOWvLQmETeU4PVmhQzSAIIgzD2BClDnPt101W6hLJYQ9fauekLDCa0vnBUTEK2DzsTbsaCf1M9B4kVzVPa53SFS2V3GBQ3hzBM8TbKAWtXS3DseQOxM5XSe2Sr2aoawtBkL5vZa2COkahydddPiKPosDJOXlEkdYQSGAPyduN8GgyflTOVMsE7qgx4esKhSdI8DXUppNh2jxQ7ZBLcpkP92mKHKJQ5ROwVxKKLZ3tQb4WrTjtEkafSF9KIMXKd65MkLGqIEneTwtoK6rO0TNY47gF2agrR45K4cme8QNSG9bKBfftWb6FAw1KBtEOGmkUqqfN5ljI2xlgF56RNxRscwVIuHAEQasB0wyieJZMJS9L8itKh9tFIGzCKuQXZDOt9y0R3u9P1PcTDSKLWkNu05cFUspEhhOOlQcNih5S8pSWiV1oTZMExn0oM4uH2VoM9D6aZFHT8S6KGYDbHFcDvsCPXcNM2B9Ophpu0D5fLmIgAzGQMLMacLLGvvUGbo4JG1jKU2kE80reMdkkrEGWVAPbUA5FM96";

    // The decoded bytes hold two strings in DataInput's modified-UTF format, each preceded by a
    // two-byte length, and they must be read in this order.
    byte[] combined = Base64.getDecoder().decode(encodedLicense);
    ByteArrayInputStream stream = new ByteArrayInputStream(combined);

    DataInputStream in = new DataInputStream(stream);
    String keyB64 = in.readUTF();
    String dataB64 = in.readUTF();

    byte[] keyBytes = Base64.getDecoder().decode(keyB64);
    byte[] dataBytes = Base64.getDecoder().decode(dataB64);

    byte[] result = new byte[dataBytes.length];
    // Combines the two decoded arrays with XOR, one byte at a time. The resulting bytes are handed
    // to the library's License as a stream.
    for (int i = 0; i < keyBytes.length; i++) {
      result[i] = (byte) (keyBytes[i] ^ dataBytes[i]);
    }

    stream = new ByteArrayInputStream(result);

    License license = new License();
    license.setLicense(stream);
  }

  /**
   * Initialized with each Converter instance and shared by the DOCX, PPTX and Aspose HTML
   * conversions; other event types are ignored.
   */
  private UnifiedSaveOptions.ConversionProgressEventHandler progressHandler = new UnifiedSaveOptions.ConversionProgressEventHandler() {

    public void invoke(final UnifiedSaveOptions.ProgressEventHandlerInfo evi) {
      switch (evi.getEventType()) {
        case 0: // total progress
          System.out.println(String.format("Progress: %d%%", evi.getValue()));
          break;
      }
    }

  };

  public static void main(String[] args) {
    System.out.println("PDF24 Converter");
    System.out.println();

    // Argument encoding is adjusted before any argument is read, so paths and options below see
    // the fixed strings.
    Helper.fixCmdLineArgsEnc(args);

    // With fewer than two arguments there is no input/output pair, and the process exits with
    // status -1.
    if(args.length < 2) {
      System.err.println("Command line error");
      System.exit(-1);
    }

    // Input and output are always the last two arguments, whatever options come before them.
    String input = args[args.length-2];
    String output = args[args.length-1];
    File inputFile = new File(input);
    // Existence is the only check on the input here; an unreadable or malformed file fails later
    // inside the conversion.
    if(!inputFile.exists()) {
      System.err.println("Input file not found");
      System.exit(-1);
    }

    Properties props = new Properties();
    for(int i=0; i<args.length; i++) {
      // Each argument beginning with "-" is scanned as an option, including the input and output
      // if they start with "-".
      if(!args[i].startsWith("-")) {
        continue;
      }
      String kv = args[i].substring(1);
      int pos = kv.indexOf("=");
      // "-flag" and "-=x" (equals sign at position 0) both store the text after the dash with
      // value "true". "-mode=flow" splits at the first "=" into key "mode" and value "flow", so
      // later equals signs stay in the value.
      if(pos<=0) {
        props.put(kv, "true");
      } else {
        String k = kv.substring(0, pos);
        String v = kv.substring(pos+1);
        // Properties.put replaces an earlier value, so the last repeat of a key wins.
        props.put(k, v);
      }
    }

    System.out.println("Converting: '" + input + "' -> '" + output + "'");
    System.out.println();

    Converter converter = new Converter(input, output, props);
    // Every conversion failure, including unsupported types, is reported by its message alone, and
    // the process exits with status -1.
    try {
      converter.convert();
    } catch(Exception e) {
      System.err.println("Error: "+e.getMessage());
      System.exit(-1);
    }
    System.out.println();
    System.out.println("Done");

  }

}
