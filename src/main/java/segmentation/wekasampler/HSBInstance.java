package segmentation.wekasampler;

import zaltetra.GT;

import weka.core.DenseInstance;

/**
 * Utility class to create a DenseInstance from an HSB triplet (preferably
 * normalized) and associated ground truth (if available).
 */
public class HSBInstance{
    /**
     * Creates a DenseInstance from an HSB triplet. The ground truth value is
     * not considered, that is, the class attribute of the four-attribute
     * instance is not set.
     * @param hsb   The HSB triplet.
     * @return The DenseInstance.
     */
    public static DenseInstance getInstance(float[] hsb){
        // Four attributes match the H, S, B and class layout of the Sampler data set. Only
        // hsb.length values are copied, so a triplet fills slots 0 to 2 and leaves the class
        // missing.
        DenseInstance instance = new DenseInstance(4);
        for(int attr = 0; attr < hsb.length; attr++)
            instance.setValue(attr, hsb[attr]);
        return instance;
    }

    /**
     * Creates a DenseInstance from an HSB triplet and associated ground truth.
     * @param hsb   The HSB triplet.
     * @param gt    The ground truth associated to the HSB triplet.
     * @return The DenseInstance.
     */
    public static DenseInstance getInstance(double[] hsb, int gt){
        DenseInstance instance = new DenseInstance(4);
        for(int attr = 0; attr < hsb.length; attr++)
            instance.setValue(attr, hsb[attr]);
        // Obtain the class from the ground truth value in the integer image
        GT gtVal = GT.map.inverseBidiMap().get(gt);
        // The class goes at index hsb.length, which is 3 for a triplet. gt must be a value present
        // in GT.map.
        instance.setValue(hsb.length, gtVal.toInt());
        return instance;
    }

    /**
     * Creates a DenseInstance from an HSB triplet. Although the ground truth
     * value is not given, the Instance is created with four attributes, as if
     * the ground truth was known, although it will not be set.
     * @param hsb   The HSB triplet.
     * @return The DenseInstance.
     */
    public static DenseInstance getInstance(double[] hsb){
        // Same four-slot layout as the float overload, with the class slot left missing.
        DenseInstance instance = new DenseInstance(4);
        for(int attr = 0; attr < hsb.length; attr++)
            instance.setValue(attr, hsb[attr]);
        return instance;
    }
}
