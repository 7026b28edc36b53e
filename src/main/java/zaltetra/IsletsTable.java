package zaltetra;

import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The islets found in a stack of images, one row per islet, and the per-image
 * statistics over the images that are valid (included in the statistics).
 * The column "Slice" (27) holds the 1-based number of the islet's image.
 */
public class IsletsTable extends ResultsTable {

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

    public double getSumOfSlices(String column) {
        return IntStream.of(validSlices()).mapToDouble(s -> getSliceSum(column, s)).sum();
    }

    public double getMeanOfSlices(String column) {
        return mean(IntStream.of(validSlices()).mapToDouble(s -> getSliceSum(column, s)).toArray());
    }

    public double getStdOfSlices(String column) {
        return std(IntStream.of(validSlices()).mapToDouble(s -> getSliceSum(column, s)).toArray());
    }

    public double getNMean() {
        return mean(IntStream.of(validSlices()).mapToDouble(this::getNIslets).toArray());
    }

    public double getNStd() {
        return std(IntStream.of(validSlices()).mapToDouble(this::getNIslets).toArray());
    }

    public int[] getSumHistogram() {
        int[] sum = new int[Parameters.ricordiNBins];
        for (int s : validSlices()) {
            int[] h = getHistogram(s);
            for (int bin = 0; bin < sum.length; bin++)
                sum[bin] += h[bin];
        }
        return sum;
    }

    public List<Double> getHistogramMeans() {
        List<Double> means = new ArrayList<>();
        for (int bin = 0; bin < Parameters.ricordiNBins; bin++)
            means.add(mean(binValues(bin)));
        return means;
    }

    public List<Double> getHistogramStd() {
        List<Double> stds = new ArrayList<>();
        for (int bin = 0; bin < Parameters.ricordiNBins; bin++)
            stds.add(std(binValues(bin)));
        return stds;
    }

    private double[] binValues(int bin) {
        return IntStream.of(validSlices()).mapToDouble(s -> getHistogram(s)[bin]).toArray();
    }

    private static double mean(double[] x) {
        return x.length > 0 ? java.util.Arrays.stream(x).average().getAsDouble() : 0;
    }

    /** Sample standard deviation; 0 for fewer than two values. */
    private static double std(double[] x) {
        if (x.length < 2)
            return 0;
        double m = mean(x);
        return Math.sqrt(java.util.Arrays.stream(x).map(v -> (v - m) * (v - m)).sum() / (x.length - 1));
    }
}
