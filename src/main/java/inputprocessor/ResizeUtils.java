package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;

import zaltetra.Parameters;

import java.awt.Rectangle;

/**
 * Size helpers for subsampled training data.
 */
public class ResizeUtils {

    /**
     * Computes the size of the image (or of its ROI) after resizing.
     *
     * @param img input image
     * @param training true if we resize for training, otherwise false
     * @return new image size
     */
    protected static Rectangle getDims(final ImagePlus img, boolean training) {
        
        // A null image gives null.
        Rectangle bounds = null;
        if (img != null) { 
            int wr = img.getWidth();
            int hr = img.getHeight();
            final Roi roi = img.getRoi();

            if (roi != null) {
                bounds = roi.getBounds();
                wr = bounds.width;
                hr = bounds.height;            
            }
            // Integer division drops the remainder: 1001 / 4 = 250.
            if (training) {
                wr /= Parameters.subsampling;
                hr /= Parameters.subsampling;
            }
            // Only the size matters; the rectangle sits at 0,0 whatever the ROI offset.
            bounds = new Rectangle(wr, hr);
        }
        return bounds;
    }
    
    /**
     * Returns a ROI (Region of Interest in ImageJ) adjusted according to the
     * subsampling factor. Its width and height are cut down to multiples of
     * the subsampling factor and it is centered within the current ROI, or
     * within the whole image if there is no ROI.
     *
     * @param img input image
     * @param subSampling subsampling factor
     * @return the adjusted ROI
     */
    protected static Roi getSubsamplingRoi(final ImagePlus img, final int subSampling) {
        Rectangle oldRoi;
        final Roi currentRoi = img.getRoi();
        int xOff = 0, yOff = 0;
        int width = img.getWidth(), height = img.getHeight();
        if (currentRoi != null) {
            oldRoi = currentRoi.getBounds();
            xOff = oldRoi.x;
            yOff = oldRoi.y;
            width = oldRoi.width;
            height = oldRoi.height;
        }
        // Half the leftover goes to the left or top edge, and the odd pixel goes to the right or
        // bottom edge. Width 103 with factor 4 gives offset +1 and width 100. A factor of 0 throws
        // ArithmeticException.
        xOff += width % subSampling / 2;
        yOff += height % subSampling / 2;
        return new Roi(xOff, yOff, width / subSampling * subSampling,
                height / subSampling * subSampling);
    }
}
