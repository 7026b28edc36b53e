package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;
import ij.gui.Overlay;

import zaltetra.IsletPlus;
import zaltetra.TestImages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import segmentation.RGBtoHSB;
import segmentation.wekasampler.HSBInstance;
import segmentation.wekasampler.RegularSampler;

import weka.classifiers.AbstractClassifier;
import weka.core.DenseInstance;
import weka.core.Instances;

import org.junit.Test;

public class TrainingTest {

    private static int classOf(AbstractClassifier classifier, java.awt.Color c) throws Exception {
        Instances header = new RegularSampler(0, 1).getInstances();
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
        File[] protocols = dir.toFile().listFiles((d, n) -> n.startsWith("islets.model_protocol_") && n.endsWith(".csv"));
        assertEquals(1, protocols.length);
        String protocol = new String(Files.readAllBytes(protocols[0].toPath()));
        assertTrue(protocol, protocol.contains("a,a_gt") && protocol.contains("b,b_gt"));

        // GT contours: three islets on each slice
        IsletPlus img = (IsletPlus) WindowManager.getCurrentImage();
        Overlay overlay = img.getOverlay();
        for (int slice = 1; slice <= 2; slice++) {
            final int s = slice;
            assertEquals(3, Arrays.stream(overlay.toArray()).filter(r -> r.getPosition() == s).count());
        }

        AbstractClassifier classifier = new ClassifierLoader().getClassifier(model.toString());
        // blue is dropped by the normalisation, as in the training data
        assertEquals(0, classOf(classifier, TestImages.ISLET));
        assertEquals(1, classOf(classifier, TestImages.BACKGROUND));
    }
}
