package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Crops images to the processing area and resizes them.
 */
public class StackUtils {
    private final Roi area;
    private final boolean resize;
    private final int width;
    private final int height;

    /**
     * @param area processing area, or null for the whole image
     * @param resize resize to w x h
     * @param w width after resizing
     * @param h height after resizing
     */
    public StackUtils(Roi area, boolean resize, int w, int h) {
        this.area = area;
        this.resize = resize;
        this.width = w;
        this.height = h;
    }

    /**
     * @param img the image
     * @return its processor cropped to the area and resized, by nearest neighbour
     *         so that label values are not mixed
     */
    public ImageProcessor resize(ImagePlus img) {
        ImageProcessor ip = img.getProcessor().duplicate();
        if (area != null) {
            ip.setRoi(area);
            ip = ip.crop();
        }
        if (resize) {
            ip.setInterpolationMethod(ImageProcessor.NONE);
            ip = ip.resize(width, height);
        }
        return ip;
    }
}
