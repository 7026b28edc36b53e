/*
 * Exercises training end to end. From drawn images and masks, a classifier and a protocol CSV are
 * written, and ground-truth contours are drawn per slice. The learned classes of the islet and
 * background colours are then checked. Images named img1 and img10 must each pair with their own
 * mask while another image is current. The islets sampler must give every class exactly the count
 * it reports, both for a colour processor and for a stack of channels.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import zaltetra.GT;
import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.TestImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import segmentation.RGBtoHSB;
import segmentation.wekasampler.HSBInstance;
import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;

import weka.classifiers.AbstractClassifier;
import weka.core.DenseInstance;
import weka.core.Instances;

import org.junit.Test;

public class TrainingTest {

    private static int classOf(AbstractClassifier classifier, java.awt.Color c) throws Exception {
        // Only the header of a RegularSampler's instances is used, so that the single instance has
        // a dataset to be classified against.
        Instances header = new RegularSampler(0, 1).getInstances();
        // Blue is passed as 0 before the HSB conversion.
        DenseInstance instance = HSBInstance.getInstance(RGBtoHSB.convert(c.getRed(), c.getGreen(), 0));
        instance.setDataset(header);
        return (int) classifier.classifyInstance(instance);
    }

    @Test
    public void trainingWritesClassifierAndProtocol() throws Exception {
        TestImages.setUp();
        Path dir = Files.createTempDirectory("training");
        Path imgDir = dir.resolve("images"), gtDir = dir.resolve("gt"), model = dir.resolve("islets.model");
        TestImages.writeTrainingSet(imgDir, gtDir);

        TestImages.train(imgDir, gtDir, model);

        assertTrue(Files.exists(model));
        // The protocol sits beside the model, and its name starts with the model's file name; its
        // lines pair each image with its mask, for example a with a_gt.
        File[] protocols = dir.toFile().listFiles((d, n) -> n.startsWith("islets.model_protocol_") && n.endsWith(".csv"));
        assertEquals(1, protocols.length);
        String protocol = new String(Files.readAllBytes(protocols[0].toPath()));
        assertTrue(protocol, protocol.contains("a,a_gt") && protocol.contains("b,b_gt"));

        // GT contours: three islets on each slice
        IsletPlus img = (IsletPlus) WindowManager.getCurrentImage();
        Overlay overlay = img.getOverlay();
        for (int slice = 1; slice <= 2; slice++) {
            final int s = slice;
            // Each ROI is counted on the slice given by its position; s is a final copy because
            // the lambda needs one.
            assertEquals(3, Arrays.stream(overlay.toArray()).filter(r -> r.getPosition() == s).count());
        }

        AbstractClassifier classifier = new ClassifierLoader().getClassifier(model.toString());
        // blue is dropped by the normalisation, as in the training data
        assertEquals(0, classOf(classifier, TestImages.ISLET));
        // The expected class index is 0 for the islet colour and 1 for the background colour.
        assertEquals(1, classOf(classifier, TestImages.BACKGROUND));
    }

    @Test
    public void numberedImagesTakeTheirOwnMasksBesideAnotherOpenImage() throws Exception {
        TestImages.setUp();
        Path dir = Files.createTempDirectory("numbered");
        Path imgDir = dir.resolve("images"), gtDir = dir.resolve("gt"), model = dir.resolve("islets.model");
        TestImages.save(TestImages.draw("img1", 160, 120, new int[][] {{40, 40, 12}, {110, 80, 9}}, new int[][] {{10, 80, 50, 30}}, 1), imgDir, gtDir);
        TestImages.save(TestImages.draw("img10", 160, 120, new int[][] {{50, 80, 10}, {120, 40, 14}}, new int[][] {{5, 5, 40, 30}}, 2), imgDir, gtDir);
        // Closing every window first makes the plain image shown next the only open one, so
        // training has to find its images through the paths set below.
        WindowManager.closeAllWindows();
        new ImagePlus("other", new ByteProcessor(20, 20)).show(); // an ordinary image is the current one
        Parameters.setPath(Key.IN_TRAINING, imgDir.toString());
        Parameters.setPath(Key.GT_DIR, gtDir.toString());
        Parameters.setPath(Key.CLASSIFIER_NAME, model.toString());
        // saveNormalized makes training save the normalised images that are read at the end; the
        // finally block turns it off again for other tests.
        Parameters.saveNormalized = true;
        try {
            Processor processor = new Processor(RunningMode.TRAINING);
            // TrainingWorker is an inner class bound to this processor; execute starts it, and get
            // blocks until it has finished.
            Processor.TrainingWorker worker = processor.new TrainingWorker(new StartButton("Train"), processor.getGTandImg());
            worker.execute();
            worker.get();
        } finally {
            Parameters.saveNormalized = false;
        }
        // each image is paired with its own mask
        File[] protocols = dir.toFile().listFiles((d, n) -> n.startsWith("islets.model_protocol_"));
        List<String> pairs = Files.readAllLines(protocols[0].toPath());
        // img1 must not take img10's mask, nor the other way round.
        assertTrue(pairs.toString(), pairs.contains("img1,img1_gt") && pairs.contains("img10,img10_gt"));
        // the colour-normalised image is saved with its three channels (blue made from green)
        ImagePlus color = IJ.openImage(imgDir.resolve("normalized/color/img10_C.png").toString());
        // A maximum above 0 in channel 3 shows that blue was filled rather than left black.
        assertTrue(((ColorProcessor) color.getProcessor()).getChannel(3, null).getStatistics().max > 0);
    }

    @Test
    public void isletsSamplerTakesEachPixelOnce() {
        GT.resetMap();
        ImagePlus[] drawn = TestImages.draw("s", 80, 60, new int[][] {{40, 30, 10}}, new int[][] {{0, 0, 20, 15}}, 3);
        ColorProcessor cp = (ColorProcessor) drawn[0].getProcessor();
        ImageStack channels = new ImageStack(80, 60);
        for (int c = 1; c <= 3; c++)
            channels.addSlice(cp.getChannel(c, null).convertToFloatProcessor());
        for (boolean stack : new boolean[] {false, true}) {
            // A new sampler for each kind of input keeps the counts of one run from adding to the
            // other.
            IsletsSampler sampler = new IsletsSampler(80 * 60, 1, 2, 10);
            if (stack) sampler.sample(channels, drawn[1].getProcessor());
            else sampler.sample(cp, drawn[1].getProcessor());
            Instances set = sampler.getInstances();
            int[] perClass = new int[3];
            // The instances are tallied by class value, and the tallies are compared with the
            // sampler's counts using GT's indices.
            set.forEach(i -> perClass[(int) i.classValue()]++);
            // islet and exocrine pixels of the fine grid once, background near them finely and farther coarsely
            assertEquals(sampler.getNIsl(), perClass[GT.ISL.toInt()]);
            assertEquals(sampler.getNExo(), perClass[GT.EXO.toInt()]);
            assertEquals(sampler.getNBg(), perClass[GT.BG.toInt()]);
            // More than 48 background samples are required, a hundredth of the 4800 pixels.
            assertTrue(perClass[GT.BG.toInt()] > 80 * 60 / 100);
        }
    }
}
