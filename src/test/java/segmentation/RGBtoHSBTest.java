/*
 * Checks both RGBtoHSB.convert overloads against java.awt.Color.RGBtoHSB on seven colours, black
 * and white among them; the int result may differ from AWT's floats by up to 1e-6, while the float
 * overload must match it to 1e-12.
 */
package segmentation;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;

import org.junit.Test;

public class RGBtoHSBTest {

    @Test
    public void agreesWithJavaAwtForIntsAndFloats() {
        int[][] colours = {{0, 0, 0}, {255, 255, 255}, {175, 45, 40}, {40, 175, 45}, {45, 40, 175}, {200, 30, 180}, {128, 128, 0}};
        for (int[] c : colours) {
            float[] expected = Color.RGBtoHSB(c[0], c[1], c[2], null);
            double[] fromInts = RGBtoHSB.convert(c[0], c[1], c[2]);
            double[] fromFloats = RGBtoHSB.convert((float) c[0], (float) c[1], (float) c[2]);
            assertArrayEquals(new double[] {expected[0], expected[1], expected[2]}, fromInts, 1e-6);
            assertArrayEquals(fromInts, fromFloats, 1e-12);
        }
    }
}
