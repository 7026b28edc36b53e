/*
 * Runs analysis end to end on small drawn images. A classifier is trained on drawn islets, the
 * images are analysed, and the written CSVs and PNGs, or the returned histogram, are checked. When
 * the diameter threshold is raised, the run must end with its message, no histogram, and the start
 * text back on the button. The tests share the static paths in Parameters, so each one sets the
 * keys it relies on before starting a processor.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gui.components.StartButton;

import ij.IJ;
import ij.ImageStack;

import zaltetra.Configuration;
import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.TestImages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnalysisTest {

    /** @return the rows of the single CSV in dir whose name starts with prefix */
    static List<String[]> csv(Path dir, String prefix) throws Exception {
        // Matches on both prefix and suffix; the assertion message lists the matches when there is
        // not exactly one. If dir does not exist, listFiles returns null and files.length throws.
        File[] files = dir.toFile().listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".csv"));
        assertEquals(Arrays.toString(files), 1, files.length);
        // Splitting with limit -1 keeps trailing empty fields, so every row keeps all of its
        // columns.
        return Files.readAllLines(files[0].toPath()).stream().map(l -> l.split(",", -1)).toList();
    }

    @Test
    public void analysisCountsTheDrawnIsletsOnce() throws Exception {
        Configuration conf = TestImages.setUp();
        Path dir = Files.createTempDirectory("analysis");
        Path model = dir.resolve("islets.model");
        TestImages.writeTrainingSet(dir.resolve("train"), dir.resolve("train-gt"));
        // The model is written to dir/islets.model and handed to the analysis through
        // CLASSIFIER_NAME below.
        TestImages.train(dir.resolve("train"), dir.resolve("train-gt"), model);

        Path in = dir.resolve("in"), out = dir.resolve("out");
        Files.createDirectories(out);
        // Image c gets two islet entries and d gets four; their masks go to the unused folder,
        // which nothing in this test reads.
        TestImages.save(TestImages.draw("c", 160, 120, new int[][] {{40, 40, 10}, {120, 80, 8}},
                new int[][] {{90, 10, 50, 25}}, 3), in, dir.resolve("unused"));
        TestImages.save(TestImages.draw("d", 160, 120, new int[][] {{30, 30, 9}, {80, 60, 12}, {130, 30, 7}, {130, 95, 10}},
                new int[][] {{10, 80, 40, 30}}, 4), in, dir.resolve("unused"));
        Parameters.setPath(Key.IN_ANALYSIS, in.toString());
        Parameters.setPath(Key.OUTPUT_DIR, out.toString());
        Parameters.setPath(Key.CLASSIFIER_NAME, model.toString());

        // run is called directly on the test thread; getHistogramData is called afterwards, but
        // its result is not checked in this test.
        AVProcessor processor = new AVProcessor(RunningMode.ANALYSIS, conf, new StartButton("Analyze"));
        processor.run();
        processor.getHistogramData();

        // The count column is found by its header name. The three rows are the header plus one row
        // per image, c then d.
        List<String[]> ricordi = csv(out, "analysis_");
        int count = Arrays.asList(ricordi.get(0)).indexOf("Islet count");
        assertEquals(3, ricordi.size());
        assertEquals("c", ricordi.get(1)[0]);
        assertEquals("2", ricordi.get(1)[count]);
        assertEquals("y", ricordi.get(1)[3]);
        assertEquals("d", ricordi.get(2)[0]);
        assertEquals("4", ricordi.get(2)[count]);

        List<String[]> islets = csv(out, "islets_");
        // One header row plus two islet rows for c and four for d; column 0 of each islet row
        // holds the image name.
        assertEquals(1 + 2 + 4, islets.size());
        assertEquals(2, islets.stream().filter(r -> r[0].equals("c")).count());
        assertEquals(4, islets.stream().filter(r -> r[0].equals("d")).count());
        assertTrue(Files.exists(out.resolve("c_seg.png")));
        assertTrue(Files.exists(out.resolve("in_d_histogram.png")));
    }

    /** Draws c (islets 16, 24 and 60 px across) and d (20 and 56 px) into in/ and their masks into gt/, and trains on them. */
    private static Path drawAndTrain(Path dir) throws Exception {
        Path in = dir.resolve("in"), gt = dir.resolve("gt"), model = dir.resolve("islets.model");
        TestImages.save(TestImages.draw("c", 160, 120, new int[][] {{25, 25, 8}, {35, 90, 12}, {115, 60, 30}},
                new int[][] {{50, 5, 30, 20}}, 5), in, gt);
        TestImages.save(TestImages.draw("d", 160, 120, new int[][] {{35, 35, 10}, {110, 60, 28}},
                new int[][] {{5, 80, 45, 30}}, 6), in, gt);
        // The model file stays in dir, which also becomes the output folder; callers that run
        // through AVProcessor still set CLASSIFIER_NAME themselves.
        TestImages.train(in, gt, model);
        Parameters.setPath(Key.IN_ANALYSIS, in.toString());
        Parameters.setPath(Key.OUTPUT_DIR, dir.toString());
        return model;
    }

    @Test
    public void testAnalysisGivesTheHistogramOfTheDrawnIslets() throws Exception {
        TestImages.setUp();
        Path dir = Files.createTempDirectory("testanalysis");
        Path model = drawAndTrain(dir);
        ImageStack images = new ImageStack(160, 120);
        for (String name : new String[] {"c", "d"})
            images.addSlice(name, IJ.openImage(dir.resolve("in").resolve(name + ".png").toString()).getProcessor());

        // The test flag is set before testAnalysis builds the processor.
        Parameters.test = true;
        AVProcessor processor = AVProcessor.testAnalysis(new IsletPlus("images", images), model.toString());
        processor.run();
        int[] histogram = processor.getHistogramData();
        // With 1 µm pixels, the islets 16, 20 and 24 px across fall in bin 0 (0–50 µm) and those
        // 56 and 60 px across fall in bin 1 (50–100 µm), giving 3 and 2.
        int[] expected = new int[Parameters.ricordiNBins]; // bins 50 µm wide, pixels 1 µm
        expected[0] = 3;
        expected[1] = 2;
        assertArrayEquals(expected, histogram);
    }

    @Test
    public void noIsletAboveTheThresholdEndsWithItsMessage() throws Exception {
        Configuration conf = TestImages.setUp();
        Path dir = Files.createTempDirectory("noislets");
        Path model = drawAndTrain(dir);
        Parameters.setPath(Key.CLASSIFIER_NAME, model.toString());
        PrintStream stdout = System.out;
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        // A threshold of 999 on the shared configuration is meant to reject every drawn islet; the
        // finally block puts it back to 0 for later tests.
        conf.thrDiam(999);
        try {
            // The message is expected on standard output, so System.out is redirected into
            // messages with autoflush until the finally block restores it.
            System.setOut(new PrintStream(messages, true));
            StartButton button = new StartButton("Analyzing...");
            AVProcessor processor = new AVProcessor(RunningMode.ANALYSIS, conf, button);
            processor.run();
            assertNull(processor.getHistogramData());
            // After the failed run, the button is expected to return from its running text to the
            // start text of ANALYSIS.
            assertEquals("Analyze", button.getText());
        } finally {
            conf.thrDiam(0);
            System.setOut(stdout);
        }
        assertTrue(messages.toString(), messages.toString().contains("No islets found, check threshold"));
    }
}
