package org.brarilio.misc;

import java.io.File;

/**
 * File checks for the command-line tools.
 */
public class FileHelper {

	public static void ensureFileExistsExit(File file) {
		if (!file.exists()) {
			System.err.println("File does not exist: " + file);
			// Status -1 is reported as 255 where only its low 8 bits are kept.
			System.exit(-1);
		}
	}
}
