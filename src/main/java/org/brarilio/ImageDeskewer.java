/*
 * Measures the skew of the image named by the first positional argument, rotates it back when the
 * skew is small enough, and writes the image to the second argument. The format is chosen from the
 * output path's lowercase extension.
 */
package org.brarilio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.brarilio.misc.AppArgs;
import org.brarilio.misc.ImageDeskew;

public class ImageDeskewer {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Image Deskew");
		System.out.println();

		Helper.fixCmdLineArgsEnc(args);
		AppArgs appArgs = new AppArgs(args);

		// The limit defaults to 15 when no maxSkewAngle argument is given; larger skews are only
		// reported.
		double maxSkewAngle = appArgs.get("maxSkewAngle").setDefaultValue(15).getValueDouble();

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

		BufferedImage image = ImageIO.read(input);

		ImageDeskew imageDeskew = new ImageDeskew(image);
		double skewAngle = imageDeskew.getSkewAngle();
		System.out.println("Skew angle is: " + skewAngle);

		// The rotation uses the negated angle to undo the skew. With the default limit, a measured
		// 2.5 rotates by -2.5, while 20 is logged and the image is written unrotated.
		if (skewAngle != 0.0) {
			if (Math.abs(skewAngle) > maxSkewAngle) {
				System.out.println("Skew angle to large: " + skewAngle);
			} else {
				image = ImageDeskew.rotateImage(image, -skewAngle);
			}
		}
		
		String ext = FilenameUtils.getExtension(output.getPath()).toLowerCase();
		if (!ImageIO.write(image, ext, output)) {
			System.err.println("Output format not supported: " + ext);
			System.exit(-1);
		}
	}
}
