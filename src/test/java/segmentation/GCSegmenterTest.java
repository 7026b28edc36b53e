/*
 * Checks that GCSegmenter turns a probability map, and optionally an edge map, into a mask with
 * islet pixels 0 and background 255. The energy helper spells out a labelling cost: a data cost
 * for each pixel plus a cut cost for each differing neighbour pair, cheaper across strong edges.
 * The last test tries every labelling of tiny random images and requires the segmenter's mask to
 * reach that cost's exact minimum.
 */
package segmentation;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Random;

import org.junit.Test;

public class GCSegmenterTest {
    /**
     * 0.5, 30 and 80 reappear in energy as the data factor, the fixed cut cost and the edge-scaled
     * cut cost.
     */
    private final GCSegmenter segmenter = new GCSegmenter(0.5f, 30, 80);

    @Test
    public void keepsAnIsletAndRemovesIsolatedNoise() {
        FloatProcessor p = new FloatProcessor(40, 40);
        p.setValue(1);
        p.setRoi(10, 10, 6, 6);
        p.fill();
        // Under energy's costs a lone 0.9 pixel saves 0.5·255·0.8 = 102 by being islet but costs
        // at least 4 × 30 = 120 in cuts, so it must stay background.
        p.setf(30, 30, 0.9f);
        p.setf(5, 33, 0.9f);
        ImageProcessor result = segmenter.apply(new ImagePlus("p", p), null).getProcessor();
        for (int y = 10; y < 16; y++)
            for (int x = 10; x < 16; x++)
                assertEquals(0, result.get(x, y));
        assertEquals(255, result.get(30, 30));
        assertEquals(255, result.get(5, 33));
        assertEquals(255, result.get(0, 0));
    }

    @Test
    public void cutFollowsTheEdge() {
        // islet on the left, background on the right, undecided in between with an edge at column 15
        FloatProcessor p = new FloatProcessor(30, 10);
        FloatProcessor e = new FloatProcessor(30, 10);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 30; x++) {
                // The edge at column 15 lowers the cut cost beside it from 110 to 30, while the
                // 0.5 band costs the same under either label, so the cut goes there; column 15
                // itself is not checked since cutting on either side of it costs the same.
                p.setf(x, y, x < 10 ? 1f : x < 20 ? 0.5f : 0f);
                e.setf(x, y, x == 15 ? 1f : 0f);
            }
        ImageProcessor result = segmenter.apply(new ImagePlus("p", p), new ImagePlus("e", e)).getProcessor();
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 15; x++)
                assertEquals("x=" + x, 0, result.get(x, y));
            for (int x = 16; x < 30; x++)
                assertEquals("x=" + x, 255, result.get(x, y));
        }
    }

    /**
     * Label 1 is islet. Only the right and lower neighbours are visited, so each pair is counted
     * once, and -1 marks a neighbour outside the image.
     */
    private static double energy(int[] label, FloatProcessor p, FloatProcessor e, int w, int h) {
        double sum = 0;
        for (int i = 0; i < w * h; i++) {
            sum += 0.5 * 255 * (label[i] == 1 ? 1 - p.getf(i) : p.getf(i));
            int[] nbs = {i % w < w - 1 ? i + 1 : -1, i / w < h - 1 ? i + w : -1};
            for (int q : nbs)
                if (q >= 0 && label[q] != label[i])
                    sum += 30 + 80 * (1 - Math.max(e.getf(i), e.getf(q)));
        }
        return sum;
    }

    @Test
    public void findsTheExactMinimumOfTheEnergy() {
        int w = 4, h = 3, n = w * h;
        Random random = new Random(7);
        for (int trial = 0; trial < 20; trial++) {
            FloatProcessor p = new FloatProcessor(w, h);
            FloatProcessor e = new FloatProcessor(w, h);
            for (int i = 0; i < n; i++) {
                p.setf(i, random.nextFloat());
                e.setf(i, random.nextFloat());
            }
            double best = Double.MAX_VALUE;
            int[] label = new int[n];
            // 1 << 12 = 4096 labellings; bit i of m labels pixel i.
            for (int m = 0; m < 1 << n; m++) {
                for (int i = 0; i < n; i++)
                    label[i] = m >> i & 1;
                best = Math.min(best, energy(label, p, e, w, h));
            }
            ImageProcessor result = segmenter.apply(new ImagePlus("p", p), new ImagePlus("e", e)).getProcessor();
            for (int i = 0; i < n; i++)
                label[i] = result.get(i) == 0 ? 1 : 0;
            // Ties pass: any labelling that reaches the minimum energy is accepted.
            assertEquals(best, energy(label, p, e, w, h), 1e-6);
        }
    }
}
