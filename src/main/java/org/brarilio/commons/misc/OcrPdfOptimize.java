/*
 * Renders each page of a PDF at 300 DPI and writes a new PDF with one lossless image per page. The
 * setters must be called before optimizePdf, because it reads the flags and the skew limit for
 * every page. For each page, background removal runs before deskewing, so the skew is measured on
 * the whitened image. Progress and the measured angles are printed to standard output.
 */
package org.brarilio.commons.misc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.misc.ImageDeskew;
import org.brarilio.misc.ImageUtils;

/**
 * Prepares a scanned PDF for text recognition: every page becomes an image, optionally with its
 * background removed and straightened, shown on a page of the same size.
 */
public class OcrPdfOptimize {

    /**
     * Rendering scale is 300/72 pixels per point, so a 612 by 792 point page renders at 2550 by
     * 3300 pixels before it is drawn back at its point size.
     */
    private static final float DPI = 300;

    private boolean removeBackground;
    private boolean deskew;
    /**
     * Limit in degrees on the absolute measured skew; a larger estimate, such as 20 against the
     * default 15, leaves the page unrotated.
     */
    private double maxSkewAngle = 15;

    public void setRemoveBackground(boolean removeBackground) {
        this.removeBackground = removeBackground;
    }

    public void setDeskew(boolean deskew) {
        this.deskew = deskew;
    }

    public void setMaxSkewAngle(double maxSkewAngle) {
        this.maxSkewAngle = maxSkewAngle;
    }

    public void optimizePdf(File input, File output) throws IOException {
        // outDoc must stay open until the save below, because each page's image XObject belongs to
        // it.
        try (PDDocument doc = PDDocument.load(input); PDDocument outDoc = new PDDocument()) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                System.out.println("Processing page: " + (i + 1) + " of " + doc.getNumberOfPages());
                BufferedImage image = renderer.renderImageWithDPI(i, DPI, ImageType.RGB);
                if (removeBackground)
                    image = ImageUtils.removeBackground(image);
                if (deskew) {
                    double skewAngle = new ImageDeskew(image).getSkewAngle();
                    System.out.println("Skew angle is: " + skewAngle);
                    // A zero angle skips rotation entirely, so straight pages are not resampled;
                    // -skewAngle turns the image back against the measured descent.
                    if (skewAngle != 0.0 && Math.abs(skewAngle) <= maxSkewAngle)
                        image = ImageDeskew.rotateImage(image, -skewAngle);
                }

                // The rendered image shows the crop box as displayed, so a rotated page swaps sides.
                PDPage page = doc.getPage(i);
                PDRectangle box = page.getCropBox();
                // Only 90 and 270 swap the sides; 180 keeps them.
                boolean swap = page.getRotation() % 180 != 0;
                // For example, a 612 by 792 crop box on a page rotated by 90 gives a 792 by 612
                // output page.
                PDRectangle size = swap ? new PDRectangle(box.getHeight(), box.getWidth()) : new PDRectangle(box.getWidth(), box.getHeight());
                PDPage outPage = new PDPage(size);
                outDoc.addPage(outPage);
                // The image goes into the output document without lossy compression, so the
                // whitened background stays pure white.
                PDImageXObject pdImage = LosslessFactory.createFromImage(outDoc, image);
                try (PDPageContentStream cs = new PDPageContentStream(outDoc, outPage)) {
                    // The image is stretched over the whole page, and its aspect ratio matches the
                    // page because both come from the same crop box.
                    cs.drawImage(pdImage, 0, 0, size.getWidth(), size.getHeight());
                }
            }
            outDoc.save(output);
        }
    }
}
