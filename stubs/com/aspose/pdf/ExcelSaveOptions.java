// Stand-in for the commercial PDF conversion library, which no public registry serves: only the
// members that org.brarilio.Converter calls. It converts nothing; see License.
package com.aspose.pdf;

public class ExcelSaveOptions extends UnifiedSaveOptions {

  public void setFormat(int format) {
  }
}
