package rgbstats;

import ij.ImageStack;

import java.util.stream.IntStream;

/**
 * Per-channel percentiles of an RGB image.
 */
public class RGBPercentile {

    /**
     * @param rgb the three 8-bit channels of an RGB image
     * @param p fraction of the brightest pixels to leave out
     * @return for each channel the value under which the fraction 1-p of its pixels lie, in [0,1]
     */
    public static double[] getRGBpercentile(ImageStack rgb, double p) {
        Percentile percentile = new Percentile();
        // ImageStack slices are numbered from 1, hence ch + 1; p = 0.05 asks each channel for its
        // 95th percentile.
        return IntStream.range(0, 3)
                .mapToDouble(ch -> percentile.getNormalizedPercentile(1 - p, rgb.getProcessor(ch + 1)))
                .toArray();
    }
}
