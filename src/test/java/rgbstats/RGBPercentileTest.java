package rgbstats;

import static org.junit.Assert.assertArrayEquals;

import ij.ImageStack;
import ij.process.ByteProcessor;

import org.junit.Test;

public class RGBPercentileTest {

    @Test
    public void leavesOutTheBrightestFractionOfEachChannel() {
        ImageStack rgb = new ImageStack(10, 10);
        for (int ch = 0; ch < 3; ch++) {
            ByteProcessor bp = new ByteProcessor(10, 10);
            // values 0..98 shifted by channel, and a single bright outlier each
            for (int i = 0; i < 100; i++)
                bp.set(i, i == 99 ? 255 : i + 50 * ch);
            rgb.addSlice(bp);
        }
        // leaving out 1% drops the outlier: the 99th value
        double[] p = RGBPercentile.getRGBpercentile(rgb, 0.01);
        assertArrayEquals(new double[] {98 / 255.0, 148 / 255.0, 198 / 255.0}, p, 1e-9);
        // leaving out a tenth: the 90th value
        p = RGBPercentile.getRGBpercentile(rgb, 0.1);
        assertArrayEquals(new double[] {89 / 255.0, 139 / 255.0, 189 / 255.0}, p, 1e-9);
    }
}
