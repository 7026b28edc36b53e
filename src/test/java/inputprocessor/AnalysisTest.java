package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.components.StartButton;

import zaltetra.Configuration;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.TestImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnalysisTest {

    /** @return the rows of the single CSV in dir whose name starts with prefix */
    static List<String[]> csv(Path dir, String prefix) throws Exception {
        File[] files = dir.toFile().listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".csv"));
        assertEquals(Arrays.toString(files), 1, files.length);
        return Files.readAllLines(files[0].toPath()).stream().map(l -> l.split(",", -1)).toList();
    }

    @Test
    public void analysisCountsTheDrawnIsletsOnce() throws Exception {
        Configuration conf = TestImages.setUp();
        Path dir = Files.createTempDirectory("analysis");
        Path model = dir.resolve("islets.model");
        TestImages.writeTrainingSet(dir.resolve("train"), dir.resolve("train-gt"));
        TestImages.train(dir.resolve("train"), dir.resolve("train-gt"), model);

        Path in = dir.resolve("in"), out = dir.resolve("out");
        Files.createDirectories(out);
        TestImages.save(TestImages.draw("c", 160, 120, new int[][] {{40, 40, 10}, {120, 80, 8}},
                new int[][] {{90, 10, 50, 25}}, 3), in, dir.resolve("unused"));
        TestImages.save(TestImages.draw("d", 160, 120, new int[][] {{30, 30, 9}, {80, 60, 12}, {130, 30, 7}, {130, 95, 10}},
                new int[][] {{10, 80, 40, 30}}, 4), in, dir.resolve("unused"));
        Parameters.setPath(Key.IN_ANALYSIS, in.toString());
        Parameters.setPath(Key.OUTPUT_DIR, out.toString());
        Parameters.setPath(Key.CLASSIFIER_NAME, model.toString());

        AVProcessor processor = new AVProcessor(RunningMode.ANALYSIS, conf, new StartButton("Analyze"));
        processor.run();
        processor.getHistogramData();

        List<String[]> ricordi = csv(out, "analysis_");
        int count = Arrays.asList(ricordi.get(0)).indexOf("Islet count");
        assertEquals(3, ricordi.size());
        assertEquals("c", ricordi.get(1)[0]);
        assertEquals("2", ricordi.get(1)[count]);
        assertEquals("y", ricordi.get(1)[3]);
        assertEquals("d", ricordi.get(2)[0]);
        assertEquals("4", ricordi.get(2)[count]);

        List<String[]> islets = csv(out, "islets_");
        assertEquals(1 + 2 + 4, islets.size());
        assertEquals(2, islets.stream().filter(r -> r[0].equals("c")).count());
        assertEquals(4, islets.stream().filter(r -> r[0].equals("d")).count());
        assertTrue(Files.exists(out.resolve("c_seg.png")));
        assertTrue(Files.exists(out.resolve("in_d_histogram.png")));
    }
}
