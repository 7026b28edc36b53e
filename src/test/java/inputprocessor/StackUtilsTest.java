/*
 * Checks that StackUtils crops a three-label image to a rectangle and scales it to 10x10 without
 * creating values between the labels. Given no area and resizing off, it must return the image at
 * full size with its pixels in place.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

public class StackUtilsTest {

    @Test
    public void cropsToTheAreaAndResizesWithoutMixingLabels() {
        ByteProcessor gt = new ByteProcessor(40, 40);
        for (int i = 0; i < 1600; i++)
            gt.set(i, new int[] {0, 127, 255}[(i % 40 / 3 + i / 40 / 5) % 3]);
        gt.set(10, 10, 99); // marks the area's corner
        ImageProcessor ip = new StackUtils(new Roi(10, 10, 20, 20), true, 10, 10).resize(new ImagePlus("gt", gt));
        assertEquals(10, ip.getWidth());
        assertEquals(10, ip.getHeight());
        // The marker at (10, 10) is the crop's corner, so it lands at (0, 0) of the result.
        assertEquals(99, ip.get(0, 0));
        for (int i = 1; i < 100; i++)
            assertTrue("label value " + ip.get(i), ip.get(i) == 0 || ip.get(i) == 127 || ip.get(i) == 255);

        ImageProcessor same = new StackUtils(null, false, 0, 0).resize(new ImagePlus("gt", gt));
        assertEquals(40, same.getWidth());
        assertEquals(gt.get(7, 13), same.get(7, 13));
    }
}
