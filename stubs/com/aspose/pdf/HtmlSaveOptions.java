// Stand-in for the commercial PDF conversion library, which no public registry serves: only the
// members that org.brarilio.Converter calls. It converts nothing; see License.
package com.aspose.pdf;

import java.io.InputStream;

public class HtmlSaveOptions extends UnifiedSaveOptions {

  public interface HtmlPageMarkupSavingStrategy {
    void invoke(HtmlPageMarkupSavingInfo info);
  }

  public static class HtmlPageMarkupSavingInfo {
    /**
     * Gives an empty stream here, unlike Aspose, which gives the page's markup.
     */
    public InputStream getContentStream() {
      return InputStream.nullInputStream();
    }
  }

  public void setPartsEmbeddingMode(int mode) {
  }

  public void setRasterImagesSavingMode(int mode) {
  }

  public void setSplitCssIntoPages(boolean split) {
  }

  public void setHtmlMarkupGenerationMode(int mode) {
  }

  public void setFontSavingMode(int mode) {
  }

  public void setSplitIntoPages(boolean split) {
  }

  public void setCustomHtmlSavingStrategy(HtmlPageMarkupSavingStrategy strategy) {
  }
}
