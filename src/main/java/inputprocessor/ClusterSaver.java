/*
 * Writes an image as a PNG named after its title into "normalized/<subdir>" under the given path,
 * creating those directories first when they do not exist.
 */
package inputprocessor;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

class ClusterSaver {

	protected static void saveImage(ImagePlus image, String path, String subdir) {
		Path dir = Paths.get(path, "normalized", subdir);
		if (!Files.exists(dir)) {
			try {
				Files.createDirectories(dir);
			} catch (IOException e) {
				IJ.showMessage("<html>Could not create directory<br>" + dir + "</html>");
			}
		}
		// The save still runs after a failed directory creation; only a message reports that
		// failure.
		IJ.save(image, Paths.get(dir.toString(), new StringJoiner(".").add(image.getTitle()).add("png").toString()).toString());
	}
}
