package segmentation;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import segmentation.wekasampler.HSBInstance;
import segmentation.wekasampler.RegularSampler;

import weka.classifiers.AbstractClassifier;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Pixel classification of an image by a trained classifier, on the HSB
 * features that the samplers train on.
 */
public class WekaHandler {
    private final AbstractClassifier classifier;
    private final int width;
    private final int height;
    /** The samplers' header: H, S, B and the classes ClassI, ClassB, ClassE */
    private final Instances header = new RegularSampler(0, 1).getInstances();

    public WekaHandler(AbstractClassifier classifier, int width, int height) {
        this.classifier = classifier;
        this.width = width;
        this.height = height;
    }

    /**
     * @param img RGB image, or stack of the three channels
     * @return the red, green and blue channels
     */
    static ImageProcessor[] channels(ImagePlus img) {
        ImageProcessor[] rgb = new ImageProcessor[3];
        for (int ch = 0; ch < 3; ch++)
            rgb[ch] = img.getProcessor() instanceof ColorProcessor
                    ? ((ColorProcessor) img.getProcessor()).getChannel(ch + 1, null)
                    : img.getStack().getProcessor(ch + 1);
        return rgb;
    }

    /**
     * @param img RGB image, or stack of the three channels (values in 0..255)
     * @return a float stack with the probability of each class, one slice per class
     * @throws Exception when the classifier fails
     */
    public ImagePlus getProbabilities(ImagePlus img) throws Exception {
        ImageProcessor[] rgb = channels(img);
        int nClasses = header.numClasses();
        FloatProcessor[] probabs = new FloatProcessor[nClasses];
        for (int c = 0; c < nClasses; c++)
            probabs[c] = new FloatProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            double[] hsb = RGBtoHSB.convert(rgb[0].getf(i), rgb[1].getf(i), rgb[2].getf(i));
            DenseInstance instance = HSBInstance.getInstance(hsb);
            instance.setDataset(header);
            double[] dist = classifier.distributionForInstance(instance);
            for (int c = 0; c < nClasses; c++)
                probabs[c].setf(i, (float) dist[c]);
        }
        ImageStack stack = new ImageStack(width, height);
        for (int c = 0; c < nClasses; c++)
            stack.addSlice(header.classAttribute().value(c), probabs[c]);
        return new ImagePlus(img.getTitle(), stack);
    }
}
