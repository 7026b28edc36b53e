/*
 * Compares each slice of a segmented stack with the same-numbered slice of a ground-truth stack,
 * pixel by pixel, and classes each pixel as TP, TN, FP or FN. The constructor does all of the
 * comparison, so the per-slice counts and the colour stack exist before either getter is called.
 * getValidationTable derives four measures from the stored counts, shows them in a table and
 * passes one CSV row per slice to the result writer. Slices are numbered by the segmented stack,
 * so the ground truth needs at least as many slices.
 */
package inputprocessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import zaltetra.GT;
import zaltetra.RunningMode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

import util.ResultWriter;

/**
 * Pixelwise agreement of a segmentation with the ground truth: islet in the
 * segmentation (its binary foreground) against islet in the ground truth.
 */
public class Validator {
    private static final String[] HEADER = {"Image", "TP", "TN", "FP", "FN", "Sensitivity", "Specificity",
            "Precision", "Dice"};

    private final ImagePlus gt;
    private final ImagePlus segmented;
    private final String classifierName;
    private final Color tp, tn, fp, fn;
    /** Per image: TP, TN, FP, FN */
    private final List<long[]> counts = new ArrayList<>();
    private final ImageStack map;

    public Validator(ImagePlus gt, ImagePlus segmented, String classifierName,
            Color tp, Color tn, Color fp, Color fn) {
        this.gt = gt;
        this.segmented = segmented;
        this.classifierName = classifierName;
        this.tp = tp;
        this.tn = tn;
        this.fp = fp;
        this.fn = fn;
        // compare reads the islet value from GT.map, so this call has to come before it.
        GT.adjustMap(gt);
        map = compare();
    }

    private ImageStack compare() {
        int islet = GT.map.get(GT.ISL);
        ImageStack gtStack = gt.getStack();
        ImageStack segStack = segmented.getStack();
        ImageStack result = new ImageStack(segmented.getWidth(), segmented.getHeight());
        int[] colours = {tp.getRGB(), tn.getRGB(), fp.getRGB(), fn.getRGB()};
        for (int s = 1; s <= segStack.getSize(); s++) {
            ImageProcessor g = gtStack.getProcessor(s);
            ImageProcessor seg = segStack.getProcessor(s);
            ColorProcessor cp = new ColorProcessor(seg.getWidth(), seg.getHeight());
            long[] c = new long[4];
            // Pixels are walked by linear index over the segmented slice, so each ground-truth
            // slice must have at least as many pixels.
            for (int i = 0; i < seg.getPixelCount(); i++) {
                boolean truth = g.get(i) == islet;
                boolean found = seg.get(i) != 0;
                // The index follows the order TP, TN, FP, FN of c and colours: found and true
                // gives 0, found only gives 2, true only gives 3, neither gives 1.
                int kind = found ? (truth ? 0 : 2) : (truth ? 3 : 1);
                c[kind]++;
                cp.set(i, colours[kind]);
            }
            counts.add(c);
            result.addSlice(segStack.getSliceLabel(s), cp);
        }
        return result;
    }

    /** @return RGB stack, each pixel in the colour of its case (TP, TN, FP, FN) */
    public ImagePlus getValidationImage() {
        return new ImagePlus(segmented.getTitle(), map);
    }

    /**
     * Shows the per-image counts and measures in a table titled with the
     * classifier's name, and writes them as CSV into the validation folder.
     *
     * @return the table
     */
    public ResultsTable getValidationTable() {
        ResultsTable rt = new ResultsTable();
        CellProcessor[] processors = new CellProcessor[HEADER.length];
        Arrays.fill(processors, new Optional());
        // The name returned here is passed to every csvWrite call below, once per slice.
        String fn = ResultWriter.csvHeader(Arrays.asList(HEADER), RunningMode.VALIDATION, "val");
        for (int s = 0; s < counts.size(); s++) {
            long[] c = counts.get(s);
            // Sensitivity, specificity, precision and Dice, in that order. With TP=30, FP=10,
            // FN=20 they give sensitivity 0.6, precision 0.75 and Dice 60/90 ≈ 0.667. A zero
            // denominator yields NaN.
            double[] measures = {(double) c[0] / (c[0] + c[3]), (double) c[1] / (c[1] + c[2]),
                    (double) c[0] / (c[0] + c[2]), 2.0 * c[0] / (2 * c[0] + c[2] + c[3])};
            rt.incrementCounter();
            // counts is 0-based, while stack slice labels are 1-based.
            rt.addLabel(segmented.getStack().getSliceLabel(s + 1));
            List<Object> row = new ArrayList<>();
            row.add(segmented.getStack().getSliceLabel(s + 1));
            for (int i = 0; i < 4; i++) {
                // The i+1 offset skips "Image", and the i+5 offset below skips the four count
                // columns.
                rt.addValue(HEADER[i + 1], c[i]);
                row.add(c[i]);
            }
            for (int i = 0; i < 4; i++) {
                rt.addValue(HEADER[i + 5], measures[i]);
                row.add(measures[i]);
            }
            ResultWriter.csvWrite(processors, row, RunningMode.VALIDATION, fn);
        }
        rt.show(classifierName);
        return rt;
    }
}
