package com.telrelin.ledmusic;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Util {
	/**
	 * Appends text as one line to the file, creating the file but not its folder. A file that
	 * cannot be written is skipped, so logging never stops the app.
	 */
	public static void writeFile(String path, String text) {
		try {
			FileWriter writer = new FileWriter(path, true);
			try {
				writer.write(text + "\n");
			} finally {
				// Closing in finally releases the file even when the write fails.
				writer.close();
			}
		} catch (IOException e) {
		}
	}

	public static void removeFile(String path) {
		// The result is ignored, so a missing file is not an error.
		new File(path).delete();
	}
}
