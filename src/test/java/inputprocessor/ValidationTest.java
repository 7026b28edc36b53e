/*
 * Exercises validation mode end to end: two synthetic micrographs and their masks are drawn, a
 * classifier is trained on them, and AVProcessor in VALIDATION mode then produces a colour map and
 * a val_ CSV table. The table's counts are checked against the masks, against the map's colours
 * and against a second run. Every run reads its folders from static Parameters paths, so each test
 * sets the keys it needs before building a processor. A second validation with the masks rewritten
 * as 0/1 must give the same statistics. A separate test checks that ImageReader orders images by
 * the mask names it is given.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import imgreader.PatternList;

import zaltetra.Configuration;
import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.TestImages;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValidationTest {

    /**
     * Points both OUTPUT_DIR and VALIDATION_DIR at one folder so the val_ table lands where
     * AnalysisTest.csv looks for it, then calls run directly on the test thread before reading the
     * map.
     */
    private static ImagePlus validate(Configuration conf, Path in, Path gt, Path out) throws Exception {
        Parameters.setPath(Key.IN_EVAL, in.toString());
        Parameters.setPath(Key.GT_DIR, gt.toString());
        Parameters.setPath(Key.OUTPUT_DIR, out.toString());
        Parameters.setPath(Key.VALIDATION_DIR, out.toString());
        AVProcessor processor = new AVProcessor(RunningMode.VALIDATION, conf, new StartButton("Validate"));
        processor.run();
        return processor.getValidationMap();
    }

    /**
     * Compares only the low 24 bits because Color.getRGB carries an alpha byte of 0xff, which
     * would otherwise stop every pixel from matching.
     */
    private static long count(ImageProcessor ip, Color c) {
        return java.util.stream.IntStream.range(0, ip.getPixelCount()).filter(i -> (ip.get(i) & 0xffffff) == (c.getRGB() & 0xffffff)).count();
    }

    @Test
    public void validationMapAndTableAgreeWithTheMasks() throws Exception {
        Configuration conf = TestImages.setUp();
        Path dir = Files.createTempDirectory("validation");
        Path in = dir.resolve("images"), gt = dir.resolve("gt"), out = dir.resolve("out");
        Path model = dir.resolve("islets.model.gz"); // gzipped, read back by ClassifierLoader
        TestImages.writeTrainingSet(in, gt);
        Files.createDirectories(out);
        TestImages.train(in, gt, model);
        Parameters.setPath(Key.CLASSIFIER_NAME, model.toString());

        ImagePlus map = validate(conf, in, gt, out);
        // Row 0 is the header; each following row starts with the image name.
        List<String[]> table = AnalysisTest.csv(out, "val_");
        assertEquals(List.of("Image", "TP", "TN", "FP", "FN", "Sensitivity", "Specificity", "Precision", "Dice"),
                Arrays.asList(table.get(0)));
        // One slice per image of the training set, a and b.
        assertEquals(2, map.getStackSize());
        for (int s = 1; s <= 2; s++) {
            String[] row = table.get(s);
            ImageProcessor colours = map.getStack().getProcessor(s);
            ImageProcessor mask = IJ.openImage(gt.resolve(row[0] + "_gt.png").toString()).getProcessor();
            // In TestImages masks islets are 255 and exocrine tissue 127, so only the 255 pixels
            // count as ground-truth islet.
            long islet = java.util.stream.IntStream.range(0, mask.getPixelCount()).filter(i -> mask.get(i) == 255).count();
            // Every ground-truth islet pixel is either found (TP, column 1) or missed (FN, column
            // 4), so their sum must equal the mask's islet count.
            assertEquals(islet, Long.parseLong(row[1]) + Long.parseLong(row[4]));
            // Each table count must equal the number of map pixels painted in the matching colour.
            assertEquals(Long.parseLong(row[1]), count(colours, Parameters.tp));
            assertEquals(Long.parseLong(row[2]), count(colours, Parameters.tn));
            assertEquals(Long.parseLong(row[3]), count(colours, Parameters.fp));
            assertEquals(Long.parseLong(row[4]), count(colours, Parameters.fn));
            assertTrue("Dice " + row[8], Double.parseDouble(row[8]) > 0.9);
        }

        // the same masks as 0/1 give the same table
        Path gt01 = dir.resolve("gt01");
        Files.createDirectories(gt01);
        for (String name : new String[] {"a_gt", "b_gt"}) {
            ImagePlus mask = IJ.openImage(gt.resolve(name + ".png").toString());
            ImageProcessor ip = mask.getProcessor();
            // 255 becomes 1 and everything else, exocrine's 127 included, becomes 0, so the islet
            // pixels stay the same.
            for (int i = 0; i < ip.getPixelCount(); i++)
                ip.set(i, ip.get(i) == 255 ? 1 : 0);
            IJ.save(mask, gt01.resolve(name + ".png").toString());
        }
        // Removes the first run's tables so that only the second run's output carries the val_
        // prefix when it is read back.
        try (java.util.stream.Stream<Path> files = Files.list(out)) {
            files.filter(p -> p.getFileName().toString().startsWith("val_")).forEach(p -> p.toFile().delete());
        }
        validate(conf, in, gt01, out);
        List<String[]> table01 = AnalysisTest.csv(out, "val_");
        for (int s = 1; s <= 2; s++)
            assertEquals(Arrays.asList(table.get(s)).subList(1, 9), Arrays.asList(table01.get(s)).subList(1, 9));
    }

    @Test
    public void testValidationGivesTheMap() throws Exception {
        TestImages.setUp();
        Path dir = Files.createTempDirectory("testvalidation");
        Path in = dir.resolve("images"), gt = dir.resolve("gt"), model = dir.resolve("islets.model");
        TestImages.writeTrainingSet(in, gt);
        TestImages.train(in, gt, model);
        // Images and masks are handed over directly below, so only the output folders need
        // setting.
        Parameters.setPath(Key.OUTPUT_DIR, dir.toString());
        Parameters.setPath(Key.VALIDATION_DIR, dir.toString());

        ImagePlus a = IJ.openImage(in.resolve("a.png").toString());
        ImageStack images = new ImageStack(a.getWidth(), a.getHeight());
        images.addSlice("a", a.getProcessor());
        ImageStack masks = new ImageStack(a.getWidth(), a.getHeight());
        masks.addSlice("a_gt", IJ.openImage(gt.resolve("a_gt.png").toString()).getProcessor());

        // setUp resets this flag to false, so it does not carry into later tests.
        Parameters.test = true;
        AVProcessor processor = AVProcessor.testValidation(new IsletPlus("images", images), new ImagePlus("gt", masks), model.toString());
        processor.run();
        ImagePlus map = processor.getValidationMap();
        ImageProcessor colours = map.getProcessor();
        // (40, 40) is the centre of islet {40, 40, 12} in image a, so it must be a true positive;
        // (80, 60) lies outside every islet and exocrine block of a, so it must be a true
        // negative.
        assertEquals(Parameters.tp.getRGB() & 0xffffff, colours.get(40, 40) & 0xffffff);
        assertEquals(Parameters.tn.getRGB() & 0xffffff, colours.get(80, 60) & 0xffffff);
    }

    @Test
    public void numberedImagesPairWithTheirOwnMasks() throws Exception {
        TestImages.setUp();
        Path dir = Files.createTempDirectory("numbered");
        // Both images are 40 by 30 with one islet of radius 5 and the same noise seed.
        for (String name : new String[] {"img1", "img10"})
            TestImages.save(TestImages.draw(name, 40, 30, new int[][] {{20, 15, 5}}, new int[][] {}, 1), dir.resolve("in"), dir.resolve("gt"));
        Parameters.setPath(Key.IN_EVAL, dir.resolve("in").toString());
        // the GT stack's order, as GTReader reads the masks
        ImagePlus img = new ImageReader(Parameters.getData(Key.IN_EVAL), new PatternList(Key.GT_DIR, Key.OUTPUT_DIR, Key.VALIDATION_DIR),
                new String[] {"img10_gt", "img1_gt"}, 0).getImg();
        assertEquals(List.of("img10", "img1"), Arrays.asList(img.getStack().getSliceLabels()).subList(0, 2));
    }
}
