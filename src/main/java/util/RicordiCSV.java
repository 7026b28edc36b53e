package util;

import zaltetra.Configuration;
import zaltetra.IsletsTable;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.StrDefs;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * The Ricordi CSV writes output analyzed in quality control.
 */
public class RicordiCSV {

	/**
	 * Leading columns of the Ricordi file.
	 */
	private static String[] RICORDI_HEADER = { "Image", "Date", "Time", "Valid", "ZalteTra version", "Classifier", "Note",
			"Pixel size [µm]", "Note", "Operator", "Islet size>µm", "Islet count", "Volume (Prolate) [nl]",
			"Volume (Prolate) [IE]", "Volume (Sphere) [IE]" };

	/**
	 * Order must match csvData: the fixed columns, with "Note" twice, then one column per
	 * ricordiLabels() entry, filled by the histogram counts.
	 */
	private static List<String> header() {

		List<String> ricHeader = Parameters.ricordiLabels();
		List<String> header = Stream.concat(Arrays.stream(RICORDI_HEADER), ricHeader.stream())
				.collect(Collectors.toList());

		return header;
	}

	private static CellProcessor[] csvCellProcessors() {

		// One processor per header column; every row from csvData must have exactly this many
		// cells.
		CellProcessor[] processor = new CellProcessor[header().size()];

		for (int i = 0; i < processor.length; i++)
			processor[i] = new Optional();

		processor[1] = new Optional(new FmtDate("dd.MM.yyyy")); // empty in the "Total valid" row
		processor[2] = new Optional(new FmtDate("HH:mm"));
		processor[3] = new Optional(new FmtBool("y", "n"));

		return processor;
	}

	/**
	 * Compound the data to be written.
	 * 
	 * @param conf  Configuration file.
	 * @param title Row label.
	 * @param rt    Final result table.
	 * @param row   Row to consider.
	 * 
	 * @return The list of objects comprising data of that row.
	 */
	private static List<Object> csvData(Configuration conf, String title, IsletsTable rt, int row) {

		// row is 1-based here; isValidSlice is given the 0-based index row - 1.
		List<Object> list = new ArrayList<>();

		// Name
		list.add(title);

		// The "Total valid" row leaves the columns from Date to Operator empty; Optional writes
		// the nulls as empty cells.
		if (!title.equals("Total valid")) {

			// Date and time
			Date date = new Date();
			// The same Date fills both Date and Time; processors 1 and 2 format it differently.
			list.add(date);
			list.add(date);

			// Valid
			list.add(rt.isValidSlice(row - 1));

			// ZalteTra version
			list.add(StrDefs.VERSION);

			// Classifier
			if (Parameters.useClassifier)
				list.add(
						Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString());
			else
				list.add(null);

			// Note
			list.add(Parameters.note);

			// Pixel size
			list.add(conf.dXpixNorm());

			// Note
			list.add(Parameters.note);

			// Operator
			list.add(Parameters.operator);

		} else {
			// Nine cells: Date, Time, Valid, version, Classifier, Note, Pixel size, Note,
			// Operator.
			for (int i = 0; i < 9; i++)
				list.add(null);
		}

		// Threshold diameter
		list.add(conf.thrDiam());

		// N islets
		list.add(Math.round(rt.getNIslets(row)));

		// Volume prolate nl, IEQ prolate, IEQ sphere
		list.add(rt.getSliceSum("Vol. Elliptical nl", row));
		list.add(rt.getSliceSum("IEQEll", row));
		list.add(rt.getSliceSum("IEQSph", row));

		// Counts
		for (int i : rt.getHistogram(row))
			list.add(i);

		return list;
	}

	/**
	 * Save data and average to .csv file.
	 * 
	 * @param conf     Configuration.
	 * @param label    File identifier label.
	 * @param rt       Final result table.
	 * @param filename File where data is saved.
	 */
	public static void saveHistogramData(Configuration conf, String label, IsletsTable rt, String filename) {

		CellProcessor[] cProc = csvCellProcessors();
		List<Object> data = csvData(conf, label, rt, rt.getNSlices());
		ResultWriter.csvWrite(cProc, data, RunningMode.ANALYSIS, filename);

	}

	/**
	 * Append data to the input filename, valid slices first.
	 * 
	 * @param conf
	 * @param labels
	 * @param rt
	 * @param filename
	 */
	public static void saveHistogramData(Configuration conf, String[] labels, IsletsTable rt, String filename) {

		CellProcessor[] cProc = csvCellProcessors();
		int slices = rt.getNSlices();

		// Two passes: valid slices are written first, then invalid ones, each exactly once. labels
		// needs at least getNSlices() entries.
		for (int slice = 0; slice < slices; slice++) {
			if (rt.isValidSlice(slice)) {
				// slice + 1 gives the 1-based row that csvData expects.
				List<Object> data = csvData(conf, labels[slice], rt, slice + 1);
				ResultWriter.csvWrite(cProc, data, RunningMode.ANALYSIS, filename);
			}
		}

		for (int slice = 0; slice < slices; slice++) {
			if (!rt.isValidSlice(slice)) {
				List<Object> data = csvData(conf, labels[slice], rt, slice + 1);
				ResultWriter.csvWrite(cProc, data, RunningMode.ANALYSIS, filename);
			}
		}
	}

	/**
	 * Write the Ricordi header to the default analysis CSV file.
	 * 
	 * @return The used filename.
	 */
	public static String writeHeader() {
		// Starts a new timestamped file; pass the returned name to saveHistogramData so the rows
		// land under this header.
		return ResultWriter.csvHeader(header(), RunningMode.ANALYSIS, "analysis");
	}

}
