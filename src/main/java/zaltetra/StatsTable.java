package zaltetra;

import ij.measure.ResultsTable;

import java.util.Arrays;

/**
 * ResultsTable with the column statistics that the charts show.
 */
public class StatsTable extends ResultsTable {

    public double getColMean(String column) {
        return mean(getColumnAsDoubles(getColumnIndex(column)));
    }

    /** @return the sample standard deviation of the column, 0 for fewer than two rows */
    public double getColStd(String column, double mean) {
        return std(getColumnAsDoubles(getColumnIndex(column)), mean);
    }

    static double mean(double[] x) {
        // An empty column gives 0 instead of letting getAsDouble throw.
        return x.length > 0 ? Arrays.stream(x).average().getAsDouble() : 0;
    }

    /** Sample standard deviation about the given mean; 0 for fewer than two values. */
    static double std(double[] x, double mean) {
        if (x.length < 2)
            return 0;
        // Divides by n - 1: values {1, 3} about mean 2 give sqrt(2 / 1) ≈ 1.414.
        return Math.sqrt(Arrays.stream(x).map(v -> (v - mean) * (v - mean)).sum() / (x.length - 1));
    }
}
