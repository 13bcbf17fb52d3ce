// Stand-in for the commercial PDF conversion library, which no public registry serves: only the
// members that org.brarilio.Converter calls. It converts nothing; see License.
package com.aspose.pdf;

import java.io.InputStream;

/**
 * Refuses every licence, so that no conversion through this stand-in goes ahead.
 */
public class License {

  public void setLicense(InputStream stream) {
    throw new IllegalStateException("Licence refused: the conversion library is a stand-in");
  }
}
