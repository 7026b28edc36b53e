package segmentation;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import zaltetra.IsletPlus;

import java.util.List;

import segmentation.wekasampler.Sampler;

import weka.core.Instances;

/**
 * Training set of HSB pixel samples: hands each image with its ground-truth
 * slice to the sampler.
 */
public class HSBInstances {
    private final Sampler sampler;

    /**
     * @param sampler the sampler, which holds its own sampling steps
     * @param fgInc foreground sampling step
     * @param bgInc background sampling step
     */
    public HSBInstances(Sampler sampler, int fgInc, int bgInc) {
        this.sampler = sampler;
    }

    private void sample(ImagePlus image, ImageStack gt, int slice) {
        if (image.getProcessor() instanceof ColorProcessor)
            sampler.sample((ColorProcessor) image.getProcessor(), gt.getProcessor(slice));
        else
            sampler.sample(image.getStack(), gt.getProcessor(slice));
    }

    /**
     * @param images RGB images (or 3-slice channel stacks), one per ground-truth slice
     * @param gt ground-truth stack
     * @return the samples
     */
    public Instances getInstances(List<ImagePlus> images, ImagePlus gt) {
        ImageStack gtStack = gt.getStack();
        for (int i = 0; i < images.size(); i++)
            sample(images.get(i), gtStack, i + 1);
        return sampler.getInstances();
    }

    /**
     * @param img stack of RGB images, one slice per ground-truth slice
     * @param gt ground-truth stack
     * @return the samples
     */
    public Instances getInstances(IsletPlus img, ImagePlus gt) {
        ImageStack stack = img.getStack();
        ImageStack gtStack = gt.getStack();
        for (int i = 1; i <= stack.getSize(); i++)
            sampler.sample((ColorProcessor) stack.getProcessor(i), gtStack.getProcessor(i));
        return sampler.getInstances();
    }
}
