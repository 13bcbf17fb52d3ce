// Stand-in for the commercial PDF conversion library, which no public registry serves: only the
// members that org.brarilio.Converter calls. It converts nothing; see License.
package com.aspose.pdf;

public class UnifiedSaveOptions {

  public interface ConversionProgressEventHandler {
    void invoke(ProgressEventHandlerInfo info);
  }

  public static class ProgressEventHandlerInfo {
    public int getEventType() {
      return 0;
    }

    public int getValue() {
      return 0;
    }
  }

  public void setCustomProgressHandler(ConversionProgressEventHandler handler) {
  }
}
