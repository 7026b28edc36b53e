package inputprocessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.Reader;

import zaltetra.Parameters;
import zaltetra.StrDefs;

import java.awt.Rectangle;
import java.io.File;

/**
 * A class to read binary images (segmentation masks)
 *
 */
public class GTReader {
    /** GT reader (commonly for entire run: training, testing, server...) */
    private Reader gtReader;

    /** Resized output */
    private ImagePlus gtResized = new ImagePlus();

    /**
     * Rebuilt on every getGT() call and set as the stack of gtResized.
     */
    private ImageStack stack;

    private ImagePlus gtImage;

    /** Roi for processing */
    Roi processingArea = null;

    /** Stack Utils instance */
    private StackUtils sUtils;

    /** Resize images if selected or crop images during training */
    private boolean resize = false;

    /** Resize region coordinates*/
    private int wr, hr;
    private int crop = 0;

    public GTReader(DataAccess data, boolean resize){
       this(data.getPath(), data.getPattern(), data.getExtensions(), resize);
    }

    /**
     * Create new instance
     *
     * @param path -- input path
     * @param pattern -- input filename pattern
     * @param extensions --GT file extensions allowed
     * @param resize resize during training
     */
    public GTReader(String path, String pattern, String[] extensions, boolean resize){
        // The output is titled after the last folder of the input path, e.g. "data/gt" gives "gt".
        gtResized.setTitle(new File(path).getName());
        this.resize = resize;
        boolean getByImage = true;
        gtReader = new FileImgReader.Builder(path, pattern, extensions)
                                    .getByImage(getByImage)
                                    .build();
    }

    /**
     * Create new GT reader instance
     *
     * @param path -- input path
     * @param pattern -- input filename pattern
     * @param extensions --GT file extensions allowed
     */
    public GTReader(String path, String pattern, String[] extensions){
        this(path, pattern, extensions, false);
    }

    /**
     * Create new instance
     *
     * @param path -- input path
     * @param pattern -- input filename pattern
     */
    public GTReader(String path, String pattern){
        this(path, pattern, null, false);
    }

    /**
     * Create new instance
     *
     * @param data
     */
    public GTReader(DataAccess data){
        this(data, false);
    }

    /**
     * Crop input images (training images +
     * scaled training images)
     *
     * @param crop
     * @return GTReader
     */
    public GTReader setCrop(int crop){
        // Applied to the underlying reader and also kept here.
        gtReader.setCrop(crop);
        this.crop = crop;
        return this;
    }

    /**
     * Read GT images
     *
     * @throws IllegalArgumentException -- RGB GT class
     * @return GT
     */
    public ImagePlus getGT() throws IllegalStateException{

        // The first image only fixes the stack size and the subsampling ROI; the loop below reads
        // the images after the reset.
        gtImage = gtReader.getImage();
        gtReader.reset();

        // With no images, wr and hr keep their earlier values, the loop does not run and gtResized
        // is returned as it was.
        if(gtImage != null) {
            if(resize)
                processingArea = ResizeUtils.getSubsamplingRoi(gtImage, Parameters.subsampling);

            Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
            wr = bounds.width;
            hr = bounds.height;

            sUtils = new StackUtils(processingArea, resize, wr, hr);
        }

        stack = new ImageStack(wr, hr);
        while((gtImage = gtReader.getImage()) != null) {
            // Masks must be 8-bit grey; any other type stops reading, with the file title in the
            // message.
            if(gtImage.getType() != ImagePlus.GRAY8)
                throw new IllegalArgumentException(StrDefs.RGB_GT_WARN1 + gtImage.getTitle() + StrDefs.RGB_GT_WARN2);

            // Resizing brings each mask to wr x hr; ImageStack.addSlice rejects a slice of any
            // other size.
            if(resize) {
                gtImage.setProcessor(sUtils.resize(gtImage));
            }

            stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());
            gtResized.setStack(stack);
        }

        return gtResized;
    }
}
