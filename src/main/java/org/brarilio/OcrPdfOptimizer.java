/*
 * Reads an input and output PDF path plus optional flags, then either cleans the pages through
 * OcrPdfOptimize or, with no cleaning flag set, copies the input unchanged.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.brarilio.commons.misc.OcrPdfOptimize;
import org.brarilio.misc.AppArgs;

public class OcrPdfOptimizer {

    public static void main(final String[] args) throws IOException {

        System.out.println("PDF24 PDF OCR Optimizer");
        System.out.println();

        Helper.fixCmdLineArgsEnc(args);
        AppArgs appArgs = new AppArgs(args);

        // The skew limit defaults to 15 and reaches the optimizer only when one of the cleaning
        // flags is set.
        double maxSkewAngle = appArgs.get("maxSkewAngle").setDefaultValue(15).getValueDouble();
        boolean removeBackground = appArgs.get("removeBackground").setDefaultValue(false).getValueBool();
        boolean deskew = appArgs.get("deskew").setDefaultValue(false).getValueBool();

        // Elements returned for a null name serve as the file paths: the first is the input, the
        // second the output, and any further ones are unused.
        List<AppArgs.Element> files = appArgs.getAll(null);

        if (files.size() < 2) {
            System.err.println("Command line error");
            System.exit(-1);
        }

        File input = new File(files.get(0).getValue());

        if (!input.exists()) {
            System.err.println("Input file does not exist");
            System.exit(-1);
        }

        File output = new File(files.get(1).getValue());

        // Either flag alone is enough to run the optimizer; the other is passed as false.
        if (removeBackground || deskew) {

            final OcrPdfOptimize optimize = new OcrPdfOptimize();

            optimize.setRemoveBackground(removeBackground);
            optimize.setDeskew(deskew);
            optimize.setMaxSkewAngle(maxSkewAngle);

            optimize.optimizePdf(input, output);

        } else {

            System.out.println("Nothing to do, copying file");

            FileUtils.copyFile(input, output);
        }
    }
}
