package inputprocessor;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import imgreader.Reader;

import zaltetra.Parameters;
import zaltetra.StrDefs;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Image reader worker
 *
 */
public class ImgReaderWorker extends SwingWorker<ImageStack, Void> {
    /** Image object to update */
    private ImagePlus img;
    /** Input image */
    private ImagePlus input;
    /** Resize region coordinates*/
    private int wr;
    private int hr;
    /** Number of annotated images */
    private int nGTs;
    /** Image type (color/BW)*/
    private enum ImgType {
        ND, Color, BW}
    /** Annotated images */
    private List<String> gtNames = new LinkedList<>();
    /** Annotated images in the order of the GT stack */
    private List<String> gtOrder;
    /** Exception flag*/
    private boolean exception = false;
    /** If true, names from GTs (without .extension) are used
     * as input images; else, all images in (input) folder are used */
    private boolean gtFromImageName = false;
    /** Class for ImageStack utilities */
    private StackUtils sUtils;
    /** Resize training images? */
    private boolean resize;
    /** Reader class */
    private Reader imgReader;
    /** ROI to determine subsampled resize region */
    private Roi processingArea = null;

    /**
     * Create new instance and read images
     *
     * @param resize resize training images?
     * @param imgReader current reader instance
     * @param img image for displaying the input images
     * @param input input images
     */
    public ImgReaderWorker(boolean resize, Reader imgReader,
                           ImagePlus img, ImagePlus input) {
        this.img = img;
        this.input = input;
        this.resize = resize;
        this.imgReader = imgReader;

        // Size and ROI come from the first image only; all later images are resized with the same
        // settings.
        if(resize)
            processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.subsampling);
        Rectangle bounds = ResizeUtils.getDims(input, resize);
        wr = bounds.width;
        hr = bounds.height;

        sUtils = new StackUtils(processingArea,
                                resize,
                                wr, hr);
    }

    /**
     * Create new instance and read annotated images
     *
     * @param resize resize training images?
     * @param imgReader current reader instance
     * @param img image for displaying the input images
     * @param input input images
     * @param names GT image names
     */
    public ImgReaderWorker(boolean resize, Reader imgReader,
                           ImagePlus img, ImagePlus input, String[] names) {
        this(resize, imgReader, img, input);

        gtNames = Arrays.stream(names)
                .filter(s -> (s != null))
                .collect(Collectors.toCollection(LinkedList::new));
        // gtOrder keeps the given order and decides the final slice order, while gtNames is
        // consumed by matching.
        gtOrder = new LinkedList<>(gtNames);
        // shortest first: an image takes its own GT before one whose name only begins with its title
        gtNames.sort(Comparator.comparingInt(String::length));

        // Only non-null names are counted.
        nGTs = gtNames.size();
    }

    private boolean hasGTFile(String title){
        return hasGTFile(title, true);
    }

    /**
     * Find annotated image and remove from gt list (slot)
     *
     * @return true if found
     */
    private boolean hasGTFile(String title, boolean remove){
        boolean result = false;
        String lcTitle = title.toLowerCase();

        if(gtNames != null) {
            if(!gtNames.isEmpty()) {
                for (Iterator<String> gtName = gtNames.iterator(); gtName.hasNext(); ) {
                    String s = gtName.next();
                    if (s != null) {
                        if (s.toLowerCase().contains(lcTitle)) {
                            result = true;
                            if(remove)
                                gtName.remove();
                            break;
                        }
                    }
                    else break;
                }
            }
        }
        return result;
    }

    /**
     * Get next resized input image
     *
     * @param input current image slice to resize
     * @param stack stack to update
     * @return stack with added slice
     */
    private ImageStack getInputSlice(ImagePlus input, ImageStack stack) throws IllegalArgumentException{
        // The slice shares the input's processor unless resizing replaces it.
        ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
        if(resize) {
           slice.setProcessor(sUtils.resize(input));
        }

        // addSlice throws IllegalArgumentException if the slice is not wr x hr; done() reports it
        // to the user.
        try {
            stack.addSlice(slice.getTitle(), slice.getProcessor());
            return stack;
        } catch (IllegalArgumentException e) {
           throw e;
        }
    }

    /**
     * Read images in doInBackground()
     *
     * @func getImage()
     * @throws IllegalStateException if mixed B/W or color images in folder
     * @throws IllegalStateException if input folder empty
     * @return stack image
     */
    @Override
    protected ImageStack doInBackground() throws Exception{
        ImgType imgType = ImgType.ND;
        boolean typeException = false;

        ImageStack stack = new ImageStack(wr, hr);

        // Decided from the first image without consuming its GT; with no GT names this is false
        // and all images are read.
        if(hasGTFile(input.getTitle(), false)) {    // double check
            gtFromImageName = true;
        }
        else
            gtFromImageName = false;

        // Walks the reader until it returns null, so the input field is null afterwards.
        while(input != null) {

            if(input.getProcessor() instanceof ColorProcessor) {
                if (imgType == ImgType.ND) {
                    imgType = ImgType.Color;

                    // Global side effect: the first image's type sets useClassifier and useGC for
                    // the whole run.
                    Parameters.useClassifier = true;
                    Parameters.useGC = true;
                }
                else if (imgType == ImgType.BW)
                    typeException = true;
            }
            else {
                if (imgType == ImgType.ND) {
                    imgType = ImgType.BW;

                    Parameters.useClassifier = false;
                    // For non-colour images useGC follows useProbMap.
                    Parameters.useGC = Parameters.useProbMap;
                }
                else if (imgType == ImgType.Color)
                    typeException = true;
            }

            if(typeException) {
                throw new IllegalStateException(input.getTitle() +
                        ": inconsistent BW/color type");
            }

            // Only images named in a GT are kept, and each match removes that GT name.
            if(gtFromImageName) {
                if (hasGTFile(input.getTitle())) {
                    try {
                        stack = getInputSlice(input, stack);
                    } catch (Exception e) {
                        throw e; // wr/hr exception
                    }
                }
            }
            else {
                try {
                    stack = getInputSlice(input, stack);
                }
                catch (Exception e) {
                    throw e;
                }
            }
            input = imgReader.getImage();
        }

        if(stack != null) {
            int nImages = stack.getSize();
            // The number of kept images must equal the number of GT names; with no GTs any count
            // passes.
            if (nGTs > 0 && nImages != nGTs) {
                throw new IllegalStateException(StrDefs.INCORRECT_LABEL_COUNT);
            }
            // Reordered so that slice i pairs with GT slice i.
            if (gtFromImageName)
                stack = ImageReader.inGTOrder(stack, gtOrder);
            // Set here on the worker thread and again in done().
            img.setStack(stack);
            return stack;
        }
        else
            throw new IllegalStateException("Could not read input images-empty directory?");
    }

    @Override
    protected void done() {
        try {
            // Set the image to preprocessor
            img.setStack(get());
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            // Errors raised for bad input (size, type, count) are shown to the user and flag
            // wasException(); anything else is only printed. Cancellation is silent.
            if(ex instanceof ExecutionException) {
                Throwable cause = ex.getCause();
                if(cause instanceof IllegalStateException ||
                        cause instanceof IllegalArgumentException) {
                    exception = true;
                    IJ.error(ex.getCause().getMessage());
                }
                else
                    ex.printStackTrace();
            }
            else if (!(ex instanceof CancellationException))
                ex.printStackTrace();
        }
    }

    /**
     * Get input image
     *
     * @return ImagePlus
     */
    public ImagePlus getImg(){
        return this.img;
    }

    /**
     * Wait for done() and get image
     *
     * @return done image
     */
    public ImagePlus getImgDone(){
        // Calls done() directly, blocking in get() until the work ends; SwingWorker also runs
        // done() on the event thread, so setting the stack and any error message happen once per
        // call.
        done();
        return img;
    }

    /**
     * Was exception (name mismatch or img type mismatch)?
     *
     * @return true if exception
     */
    public boolean wasException(){
        // Meaningful only after done() has run.
        return exception;
    }
}
