/*
 * Checks the background and colour correctors on small images built in code. A polynomial fit
 * follows a parabola along y, and degree zero flattens a ramp along y. A degree the image cannot
 * take leaves the image untouched. After colour normalisation the background comes out grey. Two
 * LBR processors built from one image keep separate scales. Background correction gives the same
 * pixels whichever way ImageJ's black-background preference is set.
 */
package corrector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.PolynomialCorrector;
import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;
import corrector.lbr.LBRProcessor;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import org.junit.Test;

/** The background and colour correctors that normalise the images of Training and Analysis. */
public class CorrectorTest {

    @Test
    public void polynomialCorrectorFitsItsDegreeInYAndLeavesAnImageItCannotFit() {
        // a parabola along y: degree 2 in y follows it, a line could only give its mean
        FloatProcessor ip = new FloatProcessor(20, 20);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++) {
                // t runs from -1 at y=0 to +1 at y=19, so rows are near 150 at both edges and near
                // 50 in the middle; at y=10, t = 1/19 and the value is about 50.3.
                double t = -1 + y * 2.0 / 19;
                ip.setf(x, y, (float) (50 + 100 * t * t));
            }
        // The fitted surface is checked against the parabola: about 150 on the top edge and about
        // 50 on row 10, each within 10.
        FloatProcessor fit = new PolynomialCorrector(2, 2, 0.01).apply(ip);
        assertEquals(150, fit.getf(10, 0), 10);
        assertEquals(50, fit.getf(10, 10), 10);
        // degree zero in y is a degree too: a ramp along y becomes flat
        FloatProcessor ramp = new FloatProcessor(20, 20);
        // The single index i falls in row i / 20, so each row is constant and the rows climb from
        // 10 to 29 down the image.
        for (int i = 0; i < 400; i++)
            ramp.setf(i, 10 + i / 20);
        IJ.redirectErrorMessages();
        // The returned image is dropped and the assertion reads ramp itself, so the test expects
        // this call to change its input in place.
        new PolynomialCorrector(0, 0, 0.01).apply(ramp);
        assertEquals(ramp.getf(0, 0), ramp.getf(0, 19), 1e-3);

        IJ.redirectErrorMessages(); // "Inappropriate degree input." goes to the log
        // With degree 5 on a 3x3 image, the test expects apply to return the very object it was
        // given, with its centre pixel (index 4) still 5.
        FloatProcessor small = new FloatProcessor(3, 3, new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        assertSame(small, new PolynomialCorrector(5, 5, 0.01).apply(small));
        assertEquals(5, small.getf(4), 0);
    }

    @Test
    public void colorCorrectorTakesTheBackgroundFromTheBrightestTenth() {
        // a fifth of the pixels is flat pinkish background, the rest dark red tissue of varying brightness
        ColorProcessor cp = new ColorProcessor(50, 50);
        for (int i = 0; i < 2500; i++) {
            // s grows with the column from 0.5 to 0.99, so tissue ranges from half to nearly all
            // of the base colour; indices below 500 are the top ten rows, the background.
            double s = 0.5 + 0.5 * (i % 50) / 50.0;
            cp.set(i, i < 500 ? rgb(240, 220, 230) : rgb(150 * s, 80 * s, 100 * s));
        }
        ImageStack normalized = new ColorCorrector().normalize(cp);
        // All three channels are read at pixel 0, which lies in the background rows.
        double r = normalized.getProcessor(1).getf(0), g = normalized.getProcessor(2).getf(0), b = normalized.getProcessor(3).getf(0);
        // the background turns grey
        assertEquals(r, g, 0.1 * r);
        assertEquals(r, b, 0.1 * r);
    }

    /**
     * Packs red into bits 16–23, green into 8–15 and blue into 0–7, truncating each to int; the
     * callers here pass values up to 240.
     */
    private static int rgb(double r, double g, double b) {
        return ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    @Test
    public void eachLbrProcessorKeepsItsOwnScale() {
        ColorProcessor cp = new ColorProcessor(4, 4);
        cp.setColor(new java.awt.Color(200, 120, 60));
        cp.fill();
        // The second build uses the default scale of 255; the assertion expects it to leave the
        // first processor's RGB output equal to the input pixel.
        LBRProcessor unscaled = new LBRProcessor.Builder(cp, false).build();
        new LBRProcessor.Builder(cp).build(); // scale 255
        assertArrayEquals(cp.getPixel(1, 1, null), unscaled.getRGB().getPixel(1, 1, null));
    }

    @Test
    public void backgroundCorrectionDoesNotDependOnTheBlackBackgroundOption() {
        ColorProcessor cp = new ColorProcessor(80, 60);
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 80; x++) {
                // Red rises by one every two columns, from 200 at x=0 to 239 at x=79, with green 5
                // and blue 10 below it.
                int v = 200 + x / 2; // light background with a gradient
                cp.putPixel(x, y, new int[] {v, v - 5, v - 10});
            }
        cp.setColor(new java.awt.Color(120, 60, 50));
        // Two dark discs, 20 and 16 px across, sit on the gradient so that the correction has
        // something other than background to handle.
        cp.fillOval(20, 15, 20, 20);
        cp.fillOval(50, 30, 16, 16);
        // The global preference is saved here so that the finally block can restore it for later
        // tests.
        boolean black = Prefs.blackBackground;
        try {
            Prefs.blackBackground = true;
            // Each run gets its own duplicate, so that the first correction cannot alter the input
            // of the second.
            int[] withBlack = (int[]) new Corrector(new SvihlikCorrector(), 50, true)
                    .correct(new ImagePlus("c", cp.duplicate())).getProcessor().getPixels();
            Prefs.blackBackground = false;
            int[] withWhite = (int[]) new Corrector(new SvihlikCorrector(), 50, true)
                    .correct(new ImagePlus("c", cp.duplicate())).getProcessor().getPixels();
            assertArrayEquals(withBlack, withWhite);
        } finally {
            Prefs.blackBackground = black;
        }
    }
}
