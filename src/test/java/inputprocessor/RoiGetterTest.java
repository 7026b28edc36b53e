/*
 * Feeds RoiGetter one mask per slice and checks the islet table and overlay it builds. Each islet
 * above the size threshold gets a row with its area in µm² from the mask's calibration, its
 * derived diameter, volumes and IEQ, and its slice number. Slices without islets are still
 * counted. Masks with islets at 255 or at 1 both work. A mask holding only exocrine pixels counts
 * as a slice with no islet.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.process.ByteProcessor;

import zaltetra.IsletParameters;
import zaltetra.IsletsTable;

import java.awt.Color;

import org.junit.Test;

public class RoiGetterTest {

    /**
     * Each rectangle {x, y, w, h} is filled with value on a 100x100 mask calibrated at 2 µm per
     * pixel, so one pixel covers 4 µm².
     */
    private static ImagePlus mask(String title, int value, int[][] rects) {
        ByteProcessor bp = new ByteProcessor(100, 100);
        bp.setValue(value);
        for (int[] r : rects) {
            bp.setRoi(r[0], r[1], r[2], r[3]);
            bp.fill();
        }
        bp.resetRoi();
        ImagePlus img = new ImagePlus(title, bp);
        Calibration cal = new Calibration();
        cal.setUnit("µm");
        cal.pixelWidth = cal.pixelHeight = 2;
        img.setCalibration(cal);
        return img;
    }

    @Test
    public void measuresIsletsIntoTheStandardColumnsPerSlice() {
        Overlay overlay = new Overlay();
        RoiGetter getter = new RoiGetter(overlay, 5, 0);
        // 20x10 px = 40x20 µm islet, and a 2x2 px (4 µm) speck under the threshold
        getter.update(mask("first", 255, new int[][] {{10, 10, 20, 10}, {60, 60, 2, 2}}));
        getter.update(mask("empty", 255, new int[][] {}));
        // 0/1 ground truth: islet pixels at 1
        getter.update(mask("third", 1, new int[][] {{50, 50, 10, 10}, {5, 80, 8, 8}}));

        IsletsTable rt = getter.getIsletTable();
        assertEquals(3, rt.getNSlices());
        // Three slices give three rows: the speck of first and the empty slice add none, first
        // adds one islet and third adds two.
        assertEquals(3, rt.size());
        assertEquals("first", rt.getLabel(0));
        // Column 0 is the area: 20x10 px at 4 µm² each gives 800 µm².
        assertEquals(800.0, rt.getValueAsDouble(0, 0), 1e-6);
        double major = rt.getValueAsDouble(15, 0), minor = rt.getValueAsDouble(16, 0);
        assertEquals(major, rt.getValue("Major", 0), 0);
        assertEquals(minor, rt.getValue("Minor", 0), 0);
        assertEquals(1, rt.getValueAsDouble(27, 0), 0);
        assertEquals(3, rt.getValueAsDouble(27, 2), 0);
        // The diameter of the circle with the same area: 2·sqrt(800/π) ≈ 31.9 µm.
        double diameter = 2 * Math.sqrt(800 / Math.PI);
        assertEquals(diameter, rt.getDiameter(0), 1e-9);
        // This is the volume of an ellipsoid with semi-axes major/2, minor/2 and minor/2 in µm³;
        // dividing by 1e6 turns it into nanolitres.
        double volEll = 4.0 / 3.0 * Math.PI * major / 2 * minor / 2 * minor / 2;
        assertEquals(volEll / 1e6, rt.getValue("Vol. Elliptical nl", 0), 1e-12);
        assertEquals(Math.PI * Math.pow(diameter, 3) / 6 / 1e6, rt.getValue("Vol. Spherical nl", 0), 1e-12);
        assertEquals(volEll / IsletParameters.VolumeSp150, rt.getValue("IEQEll", 0), 1e-12);

        assertEquals(3, overlay.size());
        // Overlay positions are slice numbers: the first ROI is on slice 1 and the third on slice
        // 3, since slice 2 adds none.
        assertEquals(1, overlay.get(0).getPosition());
        assertEquals(3, overlay.get(2).getPosition());
        assertEquals(Color.GREEN, overlay.get(0).getStrokeColor());

        // the filtered image of the last update holds its kept islets only
        ByteProcessor filtered = (ByteProcessor) getter.getFilteredImage(5);
        assertEquals(255, filtered.get(55, 55));
        assertEquals(255, filtered.get(8, 83));
        // (20, 20) lay inside first's islet, so pixels from an earlier update are absent.
        assertEquals(0, filtered.get(20, 20));
        filtered = (ByteProcessor) getter.getFilteredImage(20);
        // With 20, the 8x8 px square at (5, 80) is dropped while the 10x10 px one stays.
        assertEquals(0, filtered.get(8, 83));
        assertEquals(255, filtered.get(55, 55));
    }

    @Test
    public void exocrineOnlyMaskGivesNoIslet() {
        RoiGetter getter = new RoiGetter(new Overlay(), 0, 0);
        // A mask holding only 127, the exocrine value, yields no row, yet the slice is still
        // counted.
        getter.update(mask("exo", 127, new int[][] {{10, 10, 30, 30}}));
        assertEquals(0, getter.getIsletTable().size());
        assertEquals(1, getter.getIsletTable().getNSlices());
    }
}
