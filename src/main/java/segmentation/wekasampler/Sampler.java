package segmentation.wekasampler;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import weka.core.Attribute;
import weka.core.Instances;

/**
 * General interface for HSB data (features) sampling and extraction from a
 * (color) image and its ground truth.
 */
public abstract class Sampler {
    /**
     * One set is shared by every sample call. Instances from successive images accumulate in it.
     */
    Instances set = null;
    // Total counters (for all the processed data)
    int totIsl;
    int totExo;
    int totBg;
    // Partial counters (per processed data)
    int nBg;
    int nIsl;
    int nExo;



    /**
     * Creates a new Sampler.
     * All need to create the data set where instances are added.
     */
    public Sampler(int size, int nSlices){
        // Declare the feature vector
        Attribute hue = new Attribute("H");
        Attribute saturation = new Attribute("S");
        Attribute brightness = new Attribute("B");
        // Nominal order fixes the class indices: ClassI is 0, ClassB is 1 and ClassE is 2.
        // GT.toInt values written by HSBInstance must fall in that range.
        List<String> classes = new ArrayList<String>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        Attribute pixelClass = new Attribute("pixClass", classes);
        ArrayList<Attribute> featureVec = new ArrayList<Attribute>();
        featureVec.add(hue);
        featureVec.add(saturation);
        featureVec.add(brightness);
        featureVec.add(pixelClass);
        // Declare and dimensionate the collection where to put all the samples
        set = new Instances("Rel2", featureVec, size*nSlices);
        // Index 3 is the fourth attribute, which HSBInstance fills at hsb.length.
        set.setClassIndex(3);
    }

    /**
     * Clears only the per-image counters. The totals keep accumulating.
     */
    void resetCounters(){
        nBg = 0;
        nIsl = 0;
        nExo = 0;
    }


    /**
     * Sample instances from an RGB image and its truth.
     * Samples are not returned, but added to the Instances storage structure.
     * @param cp    The RGB image to be sampled
     * @param gt    pixel truth
     */
    public abstract void sample(ColorProcessor cp, ImageProcessor gt);

    /**
     * Sample instances from an RGB image (slice stack) and its truth.
     * Samples are not returned, but added to the Instances storage structure.
     * @param stack    The image slice stack
     * @param gt    pixel truth
     */
    public abstract void sample(ImageStack stack, ImageProcessor gt);

    /**
     * Get all samples extracted so far
     * @return Instances set
     */
    public Instances getInstances(){
        // Returns the live set held by this sampler, which later sample calls keep extending.
        return set;
    }

    /**
     * Get the number of islet samples extracted
     * @return Number of islet samples extracted
     */
    public int getNIsl(){
        return totIsl;
    }

    /**
     * Get the number of exocrine samples extracted
     * @return Number of exocrine samples extracted
     */
    public int getNExo(){
        return totExo;
    }

    /**
     * Get the number of background samples extracted
     * @return Number of background samples extracted
     */
    public int getNBg(){
        return totBg;
    }

}
