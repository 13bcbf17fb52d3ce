// Stand-in for the commercial PDF conversion library, which no public registry serves: only the
// members that org.brarilio.Converter calls. It converts nothing; see License.
package com.aspose.pdf;

public class Document implements AutoCloseable {

  public Document(String input) {
    // Always throws, unlike Aspose, which opens the file.
    throw new UnsupportedOperationException("The conversion library is a stand-in");
  }

  public Document(String input, EpubLoadOptions loadOptions) {
    this(input);
  }

  public void save(String output, UnifiedSaveOptions saveOptions) {
  }

  @Override
  public void close() {
  }
}
