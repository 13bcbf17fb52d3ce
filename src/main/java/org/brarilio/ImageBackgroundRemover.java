/*
 * Loads the image named by the first positional argument, passes it through
 * ImageUtils.removeBackground and writes the result to the second. The output format comes from
 * the output path's extension in lowercase, so "out.PNG" is written as "png". If ImageIO has no
 * writer for that format, the process exits with -1.
 */
package org.brarilio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.brarilio.misc.AppArgs;
import org.brarilio.misc.ImageUtils;

public class ImageBackgroundRemover {

	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Image Background Remover");
		System.out.println();

		Helper.fixCmdLineArgsEnc(args);
		AppArgs appArgs = new AppArgs(args);

		// Only the first two returned elements are used, as input and output paths; any further
		// ones are ignored.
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
		image = ImageUtils.removeBackground(image);

		String ext = FilenameUtils.getExtension(output.getPath()).toLowerCase();
		if (!ImageIO.write(image, ext, output)) {
			System.err.println("Output format not supported: " + ext);
			System.exit(-1);
		}
	}
}
