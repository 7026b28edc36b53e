/*
 * Builds XChart bar charts of islet diameter histograms from an IsletsTable for one image, for the
 * sum over images, or as per-bin means with standard-deviation error bars, and saves each chart
 * through ImageWriter. Each public graph method first fills the shared fields title, yAxisTitle
 * and values (and std for the mean chart), then calls getChart, which reads them, so getChart
 * needs values set first. Bin labels come from the nested Params. Static helpers rename a
 * per-image histogram file in the output directory between its "_histogram.png" and
 * "_histogram_excl.png" names.
 */
package histogram;

import ij.IJ;

import zaltetra.IsletsTable;
import zaltetra.Key;
import zaltetra.Parameters;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;

import util.ImageWriter;

public class HistogramChart implements ExampleChart<CategoryChart> {
    /**
     * Bar heights, one per bin, consumed by getChart.
     */
    private List<Double> values;
    /**
     * Per-bin error amounts, assigned only by getMeanStdGraph; whenever this is non-null getChart
     * draws error bars.
     */
    private List<Double> std;
    /**
     * Total image count, shown as the "of N images" part of titles.
     */
    private int nImages;
    /**
     * Islet size threshold, printed in the x-axis title with one decimal.
     */
    private double thr;
    private Params params;
    private String title;
    private String yAxisTitle;

    /**
     * Pairs the text shown after an IE value with the column name passed to the IsletsTable lookup
     * functions.
     */
    private enum Shape {
        PROLATE ("(prolate)", "IEQEll"),
        SPHERE ("(sphere)", "IEQSph");

        private final String text;
        private final String colSelector;

        Shape(String description, String selector) {
            text = description;
            colSelector = selector;
        }
        public String description() {
            return text;
        }
        public String colSelector() {
            return colSelector;
        }
    }
    /**
     * The joiner's leading " " prefix gives " IE (prolate)", ready to append directly after a
     * formatted number.
     */
    private final String ieProlate = new StringJoiner(" ", " ", "")
            .add("IE").add(Shape.PROLATE.description()).toString();
    private final String ieSphere = new StringJoiner(" ", " ", "")
            .add("IE").add(Shape.SPHERE.description()).toString();
    private static char PM = 0xB1;


    /**
     * Chainable bin settings; the defaults give 15 bins, each 50 wide, starting at 0.
     */
    public static class Params {
        private int nBins = 15;
        private int binWidth = 50;
        private int offset = 0;

        public Params setNBins(int nBins) {
            this.nBins = nBins;
            return this;
        }
        public Params setBinWidth(int binWidth) {
            this.binWidth = binWidth;
            return this;
        }

        public Params setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Lower edge of each bin, binWidth * i + offset; with the defaults this is 0, 50, ...,
         * 700.
         */
        private int[] getBinLimits() {
            return IntStream.range(0, nBins)
                    .map(i -> binWidth * i + offset)
                    .toArray();
        }

        /**
         * Labels each bin from its lower edge to the next one, and the last bin as open-ended; the
         * defaults yield "0-50" through "650-700" and then "700-inf". nBins must be at least 1,
         * otherwise binLimit[nBins - 1] is out of range.
         */
        public List<String> binLabels()
        {
            List<String> labels = new ArrayList<>();
            int[] binLimit = getBinLimits();
            for (int i = 0; i < nBins - 1; i++) {
                String label = String.format("%d-%d", binLimit[i], binLimit[i+1]);
                labels.add(label);
            }
            String label = String.format("%d-inf", binLimit[nBins - 1]);
            labels.add(label);
            return labels;
        }
    }

    public HistogramChart(Params hParams, int nImages, double thr) {
        params = hParams;
        this.nImages = nImages;
        this.thr = thr;
        // Default title; every graph method overwrites it before building a chart.
        title = "Histogram of Islet diameters";
    }

    /**
     * Boxes the integer bin counts as Doubles, the element type getChart copies into the series.
     */
    private ArrayList<Double> arrayToList(int[] input) {
        return IntStream.of(input)
                .mapToDouble(e -> e).boxed()
                .collect(Collectors.toCollection(ArrayList::new));
    }
    /**
     * Looks up a whole-table value for the shape's column; below 0.05 it prints "0", below 10 one
     * decimal (3.46 gives "3.5"), otherwise no decimals (123.6 gives "124"). String.format uses
     * the default locale, so the decimal separator can vary.
     */
    private String ieqFormatter(Function<String, Double> f, Shape selector) {
        double value = f.apply(selector.colSelector());
        if (value < 0.05) {
            return "0";
        }
        String format;
        if (value < 10) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        return String.format(format, value);
    }
    /**
     * Same rounding rules as the one-argument version, but the lookup is restricted to one slice.
     */
    private String ieqFormatter(BiFunction<String, Integer, Double> f, Shape selector, int slice) {
        double value = f.apply(selector.colSelector(), slice);
        if (value < 0.05) {
            return "0";
        }
        String format;
        if (value < 10) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        return String.format(format, value);
    }

    /**
     * The last table row supplies the image name and slice, giving a title such as "a.tif: 12
     * islets, 3.5 IE (prolate), 2.1 IE (sphere)". Unlike the other graph methods, a save failure
     * is thrown to the caller.
     */
    public BufferedImage singleImageHistogram(IsletsTable rt) throws IOException {
        String filename = rt.getLabel(rt.size()-1);
        StringJoiner sj = new StringJoiner(", ");
        // The SLICE column holds a double, so the cast truncates it to the slice index.
        int slice = (int) rt.getValueAsDouble(IsletsTable.SLICE, rt.size()-1);
        title = sj
                .add(String.format("%s: %d islets", filename, rt.getNIslets(slice)))
                .add(ieqFormatter(rt::getSliceSum, Shape.PROLATE, slice) + ieProlate)
                .add(ieqFormatter(rt::getSliceSum, Shape.SPHERE, slice) + ieSphere)
                .toString();
        yAxisTitle = "Frequency";
        values = arrayToList(rt.getHistogram());
        CategoryChart chart = getChart();
        // Styling is applied after getChart because getChart creates a new chart each time.
        chart.getStyler().setYAxisTickMarkSpacingHint(100);
        // The name is the analysis folder name plus "_" plus the image name, the same prefix that
        // setInvalid and setValid build before their suffixes.
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_" + filename;
        ImageWriter.saveChart(chart, fn, "histogram");
        return BitmapEncoder.getBufferedImage(chart);
    }

    /**
     * Title reads like "Sum (3 of 5 images): 40 islets, ..." and is built from table-wide sums; a
     * save failure only shows an ImageJ error, and the panel is still returned.
     */
    public JPanel getSumGraph(IsletsTable rt) {
        StringJoiner sj = new StringJoiner(", ");
        String images;
        int nValid = rt.getNValidSlices();
        if (nImages > 1) {
            images = String.format("Sum (%d of %d images):", nValid, nImages);
            yAxisTitle = String.format("Frequency (%d of %d images)",nValid, nImages);
        } else {
            images = String.format("1 image:");
            yAxisTitle = String.format("Frequency (%d of 1 image)",nValid);
        }

        String islets = sj
                .add(String.format(" %d islets", rt.getNIslets(0)))
                .add(ieqFormatter(rt::getSumOfSlices, Shape.PROLATE) + ieProlate)
                .add(ieqFormatter(rt::getSumOfSlices, Shape.SPHERE) + ieSphere)
                .toString();
        title = images + islets;
        values = arrayToList(rt.getSumHistogram());
        CategoryChart chart = getChart();
        chart.getStyler().setYAxisTickMarkSpacingHint(100);

        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
        try {
            ImageWriter.saveChart(chart, fn, "histogram");
        } catch (IOException e) {
            IJ.error("Histogram not saved");
        }
        return new XChartPanel<>(chart);
    }

    /**
     * With more than one valid slice, each title figure is shown as mean±SD; otherwise the islet
     * count and the IE sums are shown instead.
     */
    public JPanel getMeanStdGraph(IsletsTable rt) {
        StringJoiner sj = new StringJoiner(", ");
        String nImages;
        String nIslets;
        int nValid = rt.getNValidSlices();
        if (nValid > 1) {
            nImages = String.format("Mean%cSD (%d of %d images): ", PM, nValid, this.nImages);
            String prolate = String.format("%s%c%s IE (prolate),", ieqFormatter(rt::getMeanOfSlices, Shape.PROLATE), PM,  ieqFormatter(rt::getStdOfSlices, Shape.PROLATE));
            String sphere = String.format("%s%c%s IE (sphere)", ieqFormatter(rt::getMeanOfSlices, Shape.SPHERE), PM, ieqFormatter(rt::getStdOfSlices, Shape.SPHERE));
            nIslets = String.format("%.0f%c%.0f islets, %s %s", rt.getNMean(), PM, rt.getNStd(), prolate, sphere);
        } else {
            if (this.nImages > 1) {
                nImages = String.format("Num islets (%d of %d images):", nValid, this.nImages);
            } else {
                nImages = String.format("Num islets (1 image):");
            }
            nIslets = sj
                    .add(String.format(" %.0f islets", rt.getNMean()))
                    .add(ieqFormatter(rt::getSumOfSlices, Shape.PROLATE) + " IE (prolate)")
                    .add(ieqFormatter(rt::getSumOfSlices, Shape.SPHERE) + " IE (sphere)")
                    .toString();
        }
        title = nImages + nIslets;
        // The "of N images" wording needs at least one valid slice and more than one image; every
        // other case, zero valid slices included, falls back to "(1 image)".
        if (nValid >= 1 && this.nImages > 1) {
            yAxisTitle = String.format("Mean frequency (%d of %d images)",nValid , this.nImages);
        } else {
            yAxisTitle = String.format("Mean frequency (1 image)");
        }
        values = rt.getHistogramMeans();
        // Setting std makes getChart add it as error bars to the means.
        std = rt.getHistogramStd();
        CategoryChart chart = getChart();
        chart.getStyler().setYAxisTickMarkSpacingHint(100);

        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
        try {
            ImageWriter.saveChart(chart, fn, "mean-std");
        } catch (IOException e) {
            IJ.error("Mean-std chart not saved");
        }
        return new XChartPanel<>(chart);
    }

    /**
     * Deletes any file already at the target name, because Files.move without REPLACE_EXISTING
     * fails when the target exists. With NOFOLLOW_LINKS a symbolic link counts as present and the
     * link itself is deleted. A failed delete only prints a stack trace.
     */
    private static void staleFileCheck(String name){
        Path path = Paths.get(Parameters.getPath(Key.OUTPUT_DIR), name);
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.delete(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Rename file to show that a slice has been excluded from this statistics.
     * @param filename Name of the analyzed image
     */
    public static void setInvalid(String filename) {
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_";
        String old = prefix + filename + "_histogram.png";
        String newName = prefix + filename + "_histogram_excl.png";
        // Clearing the target must come before the rename, or the move would hit the existing
        // file.
        staleFileCheck(newName);
        renameFile(old, newName);
    }

    /**
     * Rename file to show that a slice has been re-included in this statistics.
     * @param filename Name of the analyzed image
     */
    public static void setValid(String filename) {
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_";
        String old = prefix + filename + "_histogram_excl.png";
        String newName = prefix + filename + "_histogram.png";
        staleFileCheck(newName);
        renameFile(old, newName);
    }

    /**
     * Resolves the old name in the output directory and moves it to a sibling with the new name; a
     * missing source or any other IOException produces an ImageJ error instead of an exception.
     */
    private static void renameFile(String old, String newName) {
        Path oldName = Paths.get(Parameters.getPath(Key.OUTPUT_DIR), old);
        try {
            Files.move(oldName, oldName.resolveSibling(newName));
        } catch (IOException e) {
            IJ.error("Could not rename file");
        }
    }

    @Override
    public CategoryChart getChart() {
        char micro = 0x00B5;
        // The x categories come from params and are paired one-to-one with values, so the
        // histogram length must match nBins.
        List<String> xData = params.binLabels();
        List<Double> yData = new ArrayList<>();
        for (double val: values) {
            yData.add(val);
        }
        // English symbols keep a dot separator whatever the default locale is, so thr 12.34 prints
        // as "12.3".
        DecimalFormat df = new DecimalFormat("0.0",
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String thrs = df.format(thr);

        String xTitle = "Islet Diameter Range [" + micro + "m] (islet size > " + thrs + " " + micro + "m)";

        CategoryChart chart = new CategoryChartBuilder()
                .title(title)
                .xAxisTitle(xTitle)
                .yAxisTitle(yAxisTitle)
                .build();
        chart.getStyler().setPlotContentSize(1);
        // Copies std into a fresh list and adds the mean series with error bars; otherwise a plain
        // series is added.
        if (std != null) {
            List<Double> error = new ArrayList<>();
            for (double err: std) {
                error.add(err);
            }
            chart.addSeries("diameters", xData, yData, error);
        } else {
            chart.addSeries("diameter", xData, yData);
        }
        chart.getStyler().setXAxisLabelRotation(45);
        chart.getStyler().setLegendVisible(false);
        return chart;
    }
}
