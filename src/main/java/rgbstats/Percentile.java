package rgbstats;

import ij.process.ImageProcessor;

/**
 * Percentiles of the pixel values of an image.
 */
public class Percentile {

    /**
     * @param q quantile in [0,1]
     * @param ip image (8-bit, 16-bit or float)
     * @return the q-quantile of the pixel values, scaled to [0,1] by the type's maximum
     *         (255 for 8-bit, 65535 for 16-bit, 1 for float)
     */
    public double getNormalizedPercentile(double q, ImageProcessor ip) {
        int n = ip.getPixelCount();
        float[] v = new float[n];
        for (int i = 0; i < n; i++)
            v[i] = ip.getf(i);
        java.util.Arrays.sort(v);
        int idx = (int) Math.min(n - 1, Math.max(0, Math.ceil(q * n) - 1));
        double scale = ip.getBitDepth() == 8 ? 255 : ip.getBitDepth() == 16 ? 65535 : 1;
        return v[idx] / scale;
    }
}
