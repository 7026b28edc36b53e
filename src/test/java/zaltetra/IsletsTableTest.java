/*
 * Tests IsletsTable's per-slice and whole-table statistics and how they change when a slice is
 * marked invalid, then IsletParameters measuring ImageJ's shared results table. Both tests first
 * set the static histogram parameters, which the expected bins depend on.
 */
package zaltetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.util.List;

import org.junit.Test;

public class IsletsTableTest {

    /**
     * Appends one islet row: Slice is the 1-based image number and IEQSph is area / 1000.
     */
    private static void islet(IsletsTable rt, int slice, double area) {
        rt.incrementCounter();
        rt.addValue("Area", area);
        rt.addValue("Slice", slice);
        rt.addValue("IEQSph", area / 1000);
    }

    @Test
    public void perSliceAndValidOnlyStatisticsFollowToggling() {
        // 15 bins 50 wide starting at 0: the 40-diameter islet falls in bin 0 and the 120-diameter
        // one in bin 2.
        Parameters.ricordiNBins = 15;
        Parameters.ricordiBinWidth = 50;
        Parameters.ricordiOffset = 0;
        IsletsTable rt = new IsletsTable();
        double a40 = Math.PI * 20 * 20, a120 = Math.PI * 60 * 60; // diameters 40 and 120
        rt.addSlice();
        islet(rt, 1, a40);
        islet(rt, 1, a120);
        rt.addSlice(); // an image without islets
        rt.addSlice();
        islet(rt, 3, a40);

        assertEquals(3, rt.getNSlices());
        assertEquals(2, rt.getNIslets(1));
        assertEquals(0, rt.getNIslets(2));
        // Slice 0 stands for all slices together, while single slices are numbered from 1.
        assertEquals(3, rt.getNIslets(0));
        assertEquals((a40 + a120) / 1000, rt.getSliceSum("IEQSph", 1), 1e-9);
        assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, rt.getHistogram(1));
        // With no argument the histogram is that of the last slice added.
        assertArrayEquals(rt.getHistogram(3), rt.getHistogram());
        assertArrayEquals(new int[] {2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, rt.getSumHistogram());
        assertEquals(1.0, rt.getNMean(), 1e-9);
        // A std of 1 rather than √(2/3) shows the divisor is n − 1.
        assertEquals(1.0, rt.getNStd(), 1e-9); // counts 2, 0, 1
        assertEquals(2 * a40 / 1000 + a120 / 1000, rt.getSumOfSlices("IEQSph"), 1e-9);

        // toggleValid and isValidSlice count from 0, so this marks the first slice, with its two
        // islets, invalid and leaves slices 2 and 3.
        rt.toggleValid(0);
        assertFalse(rt.isValidSlice(0));
        assertEquals(2, rt.getNValidSlices());
        assertEquals(1, rt.getNIslets(0));
        // Counts 0 and 1 over the two valid slices.
        assertEquals(0.5, rt.getNMean(), 1e-9);
        assertEquals(a40 / 1000 / 2, rt.getMeanOfSlices("IEQSph"), 1e-9);
        // The valid sums are 0 and x = a40/1000: deviations ±x/2, squared sum 2(x/2)², divided by
        // n − 1 = 1.
        assertEquals(Math.sqrt(2 * Math.pow(a40 / 1000 / 2, 2)), rt.getStdOfSlices("IEQSph"), 1e-9);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, rt.getSumHistogram());
        List<Double> means = rt.getHistogramMeans();
        // Bin 0 holds 0 and 1 across the valid slices, giving mean 0.5 and std √0.5; bin 2 had its
        // only islet in the invalid slice.
        assertEquals(0.5, means.get(0), 1e-9);
        assertEquals(0.0, means.get(2), 1e-9);
        assertEquals(Math.sqrt(0.5), rt.getHistogramStd().get(0), 1e-9);

        // Toggling again restores the slice and its two islets.
        rt.toggleValid(0);
        assertEquals(3, rt.getNIslets(0));
    }

    @Test
    public void isletParametersMeasureTheResultsTable() {
        Parameters.ricordiNBins = 15;
        Parameters.ricordiBinWidth = 50;
        // This is ImageJ's global table, so it is cleared before the two rows are added.
        ResultsTable table = Analyzer.getResultsTable();
        table.reset();
        for (double d : new double[] {40, 120}) { // round islets, diameters in µm
            table.incrementCounter();
            table.addValue("SliceNo", 1);
            table.addValue("Major", d);
            table.addValue("Minor", d);
            table.addValue("Angle", 0);
            table.addValue("Area", Math.PI * d * d / 4);
        }
        Calibration cal = new Calibration();
        cal.setUnit("µm");
        IsletParameters params = new IsletParameters(cal, 0, 15);
        params.paramsEval(); // the histogram of the table's areas
        assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, params.hDiam);
        params.paramsEval(1);
        // Equal major and minor axes make each shape a sphere of radius d/2, hence 20 and 60.
        double microlitres = 4.0 / 3 * Math.PI * (20 * 20 * 20 + 60 * 60 * 60) * 1e-9; // 1 µl = 1e9 µm³
        assertEquals(microlitres, params.sumVolumeEll, microlitres * 1e-6);
    }
}
