package segmentation;

/**
 * RGB to HSB conversion as java.awt.Color.RGBtoHSB does it, for integer or
 * real channel values.
 */
public class RGBtoHSB {

    /**
     * @param r red in [0,255]
     * @param g green in [0,255]
     * @param b blue in [0,255]
     * @return hue, saturation and brightness, each in [0,1]
     */
    public static double[] convert(double r, double g, double b) {
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double brightness = max / 255.0;
        double saturation = max != 0 ? (max - min) / max : 0;
        double hue = 0;
        if (saturation != 0) {
            double redc = (max - r) / (max - min);
            double greenc = (max - g) / (max - min);
            double bluec = (max - b) / (max - min);
            if (r == max)
                hue = bluec - greenc;
            else if (g == max)
                hue = 2.0 + redc - bluec;
            else
                hue = 4.0 + greenc - redc;
            hue /= 6.0;
            if (hue < 0)
                hue += 1.0;
        }
        return new double[] {hue, saturation, brightness};
    }
}
