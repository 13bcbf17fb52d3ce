package org.brarilio.misc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Turns each page so that most of its text reads left to right.
 */
public class AutoPageRotation {

	private final PDDocument document;
	/**
	 * Keyed by page; pages with no text never get an entry.
	 */
	private final Map<PDPage, int[]> dirCounts = new HashMap<>();

	public AutoPageRotation(PDDocument document) {
		this.document = document;
	}

	/**
	 * Counts, for each page, its characters by the direction they run in on the unrotated page: 0,
	 * 90 (bottom to top), 180 or 270 degrees.
	 */
	public void analyze() throws IOException {
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition text) {
				int[] counts = dirCounts.computeIfAbsent(getCurrentPage(), page -> new int[4]);
				// Rounding, then % 4, puts directions near 360 with 0: 359 / 90 rounds to 4, and 4
				// % 4 is 0.
				counts[Math.round(text.getDir() / 90) % 4]++;
			}
		};
		stripper.getText(document);
	}

	/**
	 * Text running at d degrees reads left to right when its page is shown turned clockwise by d;
	 * pages without text keep their rotation.
	 */
	public void updateRotations() {
		for (Map.Entry<PDPage, int[]> entry : dirCounts.entrySet()) {
			int[] counts = entry.getValue();
			int dir = 0;
			for (int d = 1; d < 4; d++) {
				// Strict comparison sends ties to the lower direction, so 0 wins a tie.
				if (counts[d] > counts[dir])
					dir = d;
			}
			entry.getKey().setRotation(dir * 90);
		}
	}
}
