package zaltetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The islets found in a stack of images, one row per islet, and the per-image
 * statistics over the images that are valid (included in the statistics).
 * The column "Slice" (27) holds the 1-based number of the islet's image.
 */
public class IsletsTable extends StatsTable {

    private final List<Boolean> valid = new ArrayList<>();

    public IsletsTable() {
        setDefaultHeadings();
    }

    /** Registers the next analysed image; it starts valid. */
    public void addSlice() {
        valid.add(true);
    }

    /** @return the number of images analysed so far */
    public int getNSlices() {
        return valid.size();
    }

    /** @param i 0-based index of the image */
    public boolean isValidSlice(int i) {
        return valid.get(i);
    }

    /** @param i 0-based index of the image */
    public void toggleValid(int i) {
        valid.set(i, !valid.get(i));
    }

    public int getNValidSlices() {
        return (int) valid.stream().filter(v -> v).count();
    }

    public double getDiameter(int row) {
        return getValue("Diameter", row);
    }

    private int sliceOf(int row) {
        return (int) getValueAsDouble(SLICE, row);
    }

    /** @return the 1-based numbers of the valid images */
    private int[] validSlices() {
        return IntStream.rangeClosed(1, getNSlices()).filter(s -> valid.get(s - 1)).toArray();
    }

    /**
     * @param s 1-based image number; 0 for all valid images
     * @return the number of islets
     */
    public int getNIslets(int s) {
        if (s == 0)
            return IntStream.of(validSlices()).map(this::getNIslets).sum();
        return (int) IntStream.range(0, size()).filter(row -> sliceOf(row) == s).count();
    }

    /** @return the sum of the column over the islets of image s (1-based) */
    public double getSliceSum(String column, int s) {
        return IntStream.range(0, size()).filter(row -> sliceOf(row) == s)
                .mapToDouble(row -> getValue(column, row)).sum();
    }

    /** @return the diameter histogram of image s (1-based) */
    public int[] getHistogram(int s) {
        double[] areas = IntStream.range(0, size()).filter(row -> sliceOf(row) == s)
                .mapToDouble(row -> getValueAsDouble(AREA, row)).toArray();
        return IsletParameters.getHistogram(Parameters.ricordiOffset, Parameters.ricordiBinWidth,
                Parameters.ricordiNBins, areas, 0);
    }

    /** @return the diameter histogram of the last image */
    public int[] getHistogram() {
        return getHistogram(getNSlices());
    }

    /** @return per valid image, the sum of the column over its islets */
    private double[] sliceSums(String column) {
        return IntStream.of(validSlices()).mapToDouble(s -> getSliceSum(column, s)).toArray();
    }

    /** @return per valid image, its number of islets */
    private double[] sliceCounts() {
        return IntStream.of(validSlices()).mapToDouble(this::getNIslets).toArray();
    }

    public double getSumOfSlices(String column) {
        return Arrays.stream(sliceSums(column)).sum();
    }

    public double getMeanOfSlices(String column) {
        return mean(sliceSums(column));
    }

    public double getStdOfSlices(String column) {
        double[] sums = sliceSums(column);
        return std(sums, mean(sums));
    }

    public double getNMean() {
        return mean(sliceCounts());
    }

    public double getNStd() {
        double[] counts = sliceCounts();
        return std(counts, mean(counts));
    }

    /** @return per bin, the counts of the valid images */
    private double[][] binValues() {
        int[][] histograms = IntStream.of(validSlices()).mapToObj(this::getHistogram).toArray(int[][]::new);
        return IntStream.range(0, Parameters.ricordiNBins)
                .mapToObj(bin -> Arrays.stream(histograms).mapToDouble(h -> h[bin]).toArray())
                .toArray(double[][]::new);
    }

    public int[] getSumHistogram() {
        return Arrays.stream(binValues()).mapToInt(v -> (int) Arrays.stream(v).sum()).toArray();
    }

    public List<Double> getHistogramMeans() {
        List<Double> means = new ArrayList<>();
        for (double[] v : binValues())
            means.add(mean(v));
        return means;
    }

    public List<Double> getHistogramStd() {
        List<Double> stds = new ArrayList<>();
        for (double[] v : binValues())
            stds.add(std(v, mean(v)));
        return stds;
    }
}
