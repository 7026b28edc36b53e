/*
 * Checks the purity mode. Three drawn images are processed, and the test waits for the last output
 * image to appear. The purity CSV must then list each image with the share of islet pixels among
 * islet and exocrine pixels in its drawn mask, within 0.03. A second test writes the header and a
 * "Total" row from an empty table and expects that row to have all five fields.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.components.StartButton;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import zaltetra.Configuration;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.StatsTable;
import zaltetra.TestImages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import util.PurityCSV;

public class PurityTest {

    private static double drawnPurity(ImagePlus gt) {
        ImageProcessor ip = gt.getProcessor();
        int islet = 0, exo = 0;
        for (int i = 0; i < ip.getPixelCount(); i++) {
            // In the drawn masks, 255 counts as islet and 127 as exocrine; any other value is
            // ignored. With neither present, the ratio is 0/0, which gives NaN.
            islet += ip.get(i) == 255 ? 1 : 0;
            exo += ip.get(i) == 127 ? 1 : 0;
        }
        return (double) islet / (islet + exo);
    }

    @Test
    public void purityOfEachImageIsTheDrawnShare() throws Exception {
        Configuration conf = TestImages.setUp();
        Path dir = Files.createTempDirectory("purity");
        Path in = dir.resolve("in"), out = dir.resolve("out");
        Files.createDirectories(out);
        ImagePlus[] p = TestImages.draw("p", 200, 150, new int[][] {{50, 50, 20}, {150, 110, 15}},
                new int[][] {{100, 10, 80, 60}, {10, 90, 70, 50}}, 8);
        ImagePlus[] q = TestImages.draw("q", 200, 150, new int[][] {{40, 40, 18}, {120, 50, 22}, {100, 115, 16}},
                new int[][] {{150, 90, 45, 50}}, 9);
        // noise on which k-means from its default seed splits the background and takes the tissue for islets
        ImagePlus[] r = TestImages.draw("r", 200, 150, new int[][] {{75, 75, 20}, {135, 70, 20}},
                new int[][] {{25, 25, 150, 100}}, 7);
        TestImages.save(p, in, dir.resolve("gt"));
        TestImages.save(q, in, dir.resolve("gt"));
        TestImages.save(r, in, dir.resolve("gt"));
        Parameters.setPath(Key.IN_ANALYSIS, in.toString());
        Parameters.setPath(Key.OUTPUT_DIR, out.toString());

        PurityProcessor processor = new PurityProcessor(conf, new StartButton("Purity"));
        processor.run();
        // Polls every 100 ms until r_pur.png exists, then waits a further 500 ms before reading
        // the CSV; the loop has no time limit.
        while (Files.list(out).noneMatch(f -> f.getFileName().toString().equals("r_pur.png")))
            Thread.sleep(100);
        Thread.sleep(500);

        List<String[]> rows = AnalysisTest.csv(out, "purity_");
        // A header plus one row per image, in the order p, q, r; column 4 holds the purity.
        assertEquals(4, rows.size());
        assertEquals("p", rows.get(1)[0]);
        assertEquals(drawnPurity(p[1]), Double.parseDouble(rows.get(1)[4]), 0.03);
        assertEquals("q", rows.get(2)[0]);
        assertEquals(drawnPurity(q[1]), Double.parseDouble(rows.get(2)[4]), 0.03);
        assertEquals("r", rows.get(3)[0]);
        assertEquals(drawnPurity(r[1]), Double.parseDouble(rows.get(3)[4]), 0.03);
        assertTrue(Files.exists(out.resolve("in_purity.png")));
        assertTrue(Files.exists(in.resolve("normalized/clusters/p.png")));
    }

    @Test
    public void totalRowFitsThePurityHeader() throws Exception {
        Path out = Files.createTempDirectory("total");
        Parameters.setPath(Key.IN_ANALYSIS, out.toString());
        Parameters.setPath(Key.OUTPUT_DIR, out.toString());
        String fn = PurityCSV.writeHeader();
        // An empty StatsTable still gives a row of five fields: the label and four empty ones,
        // which the split with limit -1 keeps.
        PurityCSV.saveData("Total", new StatsTable(), fn);
        List<String[]> rows = AnalysisTest.csv(out, "purity_");
        assertEquals(List.of("Total", "", "", "", ""), List.of(rows.get(1)));
    }
}
