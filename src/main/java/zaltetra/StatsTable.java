package zaltetra;

import ij.measure.ResultsTable;

/**
 * ResultsTable with the column statistics that the charts show.
 */
public class StatsTable extends ResultsTable {

    public double getColMean(String column) {
        double sum = 0;
        for (int row = 0; row < size(); row++)
            sum += getValue(column, row);
        return size() > 0 ? sum / size() : 0;
    }

    /** @return the sample standard deviation of the column, 0 for fewer than two rows */
    public double getColStd(String column, double mean) {
        if (size() < 2)
            return 0;
        double sum = 0;
        for (int row = 0; row < size(); row++)
            sum += Math.pow(getValue(column, row) - mean, 2);
        return Math.sqrt(sum / (size() - 1));
    }
}
