package util;

import ij.IJ;

import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * 
 * CSV Writer utility.
 * 
 */
public class ResultWriter {

	/**
	 * Resolves filename inside the directory stored under key. If that path does not exist or is a
	 * regular file, its parent is used, so a stored file path places results beside that file.
	 */
	private static File getFile(Key key, String filename) {

		String out = Parameters.getPath(key);
		Path p = Paths.get(out);

		// A missing path or a file path resolves to its parent directory
		if (Files.notExists(p, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
			out = p.getParent().toString();

		File path = Paths.get(out, filename).toFile();

		return path;
	}

	private static String getTime() {

		// Minute resolution: two headers written within the same minute get the same filename, and
		// the second truncates the first.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		Date date = new Date();

		return dateFormat.format(date);

	}

	/**
	 * Write the supplied header to the given filename. Returns the used filename.
	 * 
	 * @param header Data header.
	 * @param mode   Running mode.
	 * @param prefix String prefix of filename.
	 * @return The used filename.
	 */
	public static String csvHeader(List<String> header, RunningMode mode, String prefix) {
		// False truncates any existing file, so each header call starts a fresh file.
		boolean append = false;
		String time = getTime();
		// The name comes from the input directory but the file goes to the output directory. For
		// example, prefix "analysis" with input dir ".../run1" gives "analysis_run1_<time>.csv".
		String filename = csvFile(mode.dirIn(), prefix, time);

		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(mode.dirOut(), filename), append),
				CsvPreference.STANDARD_PREFERENCE)) {

			writer.writeHeader(header.toArray(new String[header.size()]));

		} catch (IOException ex) {
			// Failures are only shown to the user; the filename is still returned even if nothing
			// was written.
			IJ.error("Could not save header of the " + filename + " file!");
		}

		return filename;

	}

	/**
	 * Append the classifier header to the given file.
	 * 
	 * @param header the header for Classifier csv file
	 * @param key    the directory to store results
	 * @param path   the filename for classifier
	 */
	public static void csvClassifier(List<String> header, Key key, String path) {
		// Appends, so every call adds another header line after whatever the file already holds.
		boolean append = true;
		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(key, path), append),
				CsvPreference.STANDARD_PREFERENCE)) {

			writer.writeHeader(header.toArray(new String[header.size()]));

		} catch (IOException ex) {
			IJ.error("Could not save header of the " + path + " file!");
		}

	}

	/**
	 * Append a data row to the file in the output directory of the running mode.
	 * 
	 * @param processor Cell processors for the row.
	 * @param data      CSV data row.
	 * @param mode      Run mode.
	 * @param filename  Name of the file to append to.
	 */
	public static void csvWrite(CellProcessor[] processor, List<Object> data, RunningMode mode, String filename) {

		boolean append = true;

		// The file is opened and closed again for every row.
		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(mode.dirOut(), filename), append),
				CsvPreference.STANDARD_PREFERENCE)) {

			writer.write(data, processor);

		} catch (IOException ex) {
			IJ.error("Could not save results to " + filename);
		}

	}

	/**
	 * Append a data row to the file in the directory of the given key.
	 * 
	 * @param processor Cell processors for the row.
	 * @param data      CSV data row.
	 * @param key       Directory to store results.
	 * @param filename  Name of the file to append to.
	 */
	public static void csvClassifierWrite(CellProcessor[] processor, List<Object> data, Key key, String filename) {

		boolean append = true;

		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(key, filename), append),
				CsvPreference.STANDARD_PREFERENCE)) {

			writer.write(data, processor);

		} catch (IOException ex) {
			IJ.error("Could not save results to " + filename);
		}

	}

	/**
	 * Append data to the analysis file named after the given prefix.
	 * 
	 * @param processor
	 * @param data
	 * @param prefix
	 */
	public static void writeData(CellProcessor[] processor, List<Object> data, String prefix) {
		// This name has no time stamp, so it differs from the name csvHeader returns for the same
		// prefix.
		csvWrite(processor, data, RunningMode.ANALYSIS, csvFile(prefix));
	}

	public static String csvFile(String prefix) {

		String dir = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
		StringJoiner sj = new StringJoiner("_");

		sj.add(prefix).add(dir);

		return sj.toString() + ".csv";
	}

	public static String csvFile(Key key, String prefix, String time) {

		String path = Parameters.getPath(key);
		String dir = Paths.get(path).getFileName().toString();
		StringJoiner sj = new StringJoiner("_");

		sj.add(prefix).add(dir).add(time);

		return sj.toString() + ".csv";
	}

}
