package inputprocessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.PatternList;

import zaltetra.IsletPlus;
import zaltetra.StrDefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Input image/images reader
 *
 */
public class ImageReader {
    /** Image reader */
    private FileImgReader imgReader;
    /** Image dir */
    private String dir;
    /** Number of annotated images */
    private int nGTs;
    /** Annotated images contain images themselves */
    private boolean gtFromImageName;
    /** Annotated images */
    private List<String> gtNames;
    /** Annotated images in the order of the GT stack */
    private List<String> gtOrder;
    /**
     * ND means the type is not yet known; the first image fixes it.
     */
    private enum ImgType {
        ND, Color, BW}

    private void init(DataAccess data, PatternList patternEx,
                      List<String> gtNames, int crop){
        imgReader = new FileImgReader.Builder(data)
                                     .pattEx(patternEx)
                                     .getByImage(true)
                                     .crop(crop)
                                     .build();
        String path = data.getPath();
        dir = new File(path).getName();
        this.gtNames = gtNames;
        // gtOrder keeps the caller's order for the final slice order; gtNames is the caller's own
        // list, sorted here and shrunk as images claim their GTs.
        this.gtOrder = new ArrayList<>(gtNames);
        // shortest first: an image takes its own GT before one whose name only begins with its title
        gtNames.sort(Comparator.comparingInt(String::length));
        // When built from an array, only non-null names are counted.
        this.nGTs = gtNames.size();
    }

    /**
     * Create new image reader instance
     * and read images
     *
     * @param data input directory
     * @param patternEx input images pattern filter
     */
    public ImageReader(DataAccess data, PatternList patternEx,
                       List<String> gtNames, int crop){
        init(data, patternEx, gtNames, crop);
    }

    /**
     * Create new image reader (without GT articulation)
     *
     * @param data
     * @param crop
     */
    public ImageReader(DataAccess data, int crop){
        // With no GT names every image in the folder is read and no count check is made.
        init(data, new PatternList(), new ArrayList<>(), crop);
    }

    /**
     * Create new image reader instance
     * and read annotated images
     *
     * @param data input directory
     * @param patternEx input images pattern filter
     * @param gtNames paths to annotated images
     */
    public ImageReader(DataAccess data, PatternList patternEx,
                       String[] gtNames, int crop){
        List<String> gt = Arrays.stream(gtNames)
                                .filter(s -> (s != null))
                                .collect(Collectors.toCollection(ArrayList::new));
        init(data, patternEx, gt, crop);
    }

    public ImageReader(DataAccess data, PatternList patternEx, int crop){
        this(data, patternEx, new ArrayList<>(), crop);
    }

    /**
     * Get input images
     *
     * @throws IllegalStateException if input folder empty
     * @throws IllegalStateException if mixed B/W or color images in folder
     * @func getImg()
     */
    public ImagePlus getImg() throws IllegalStateException{
        ImagePlus input = imgReader.getImage("");
        if(input != null) {
            // Every later image must match the first one's size, or addSlice throws
            // IllegalArgumentException.
            int wr = input.getWidth();
            int hr = input.getHeight();

                IsletPlus img = new IsletPlus();
                img.setTitle(dir);

            ImgType imgType = ImgType.ND;
            boolean typeException = false;

            ImageStack stack = new ImageStack(wr, hr);

            // Decided once from the first image, without consuming its GT: either all images are
            // filtered by GT names or none are.
            if(!gtNames.isEmpty() && // search GTs inside image names?
                hasGTFile(input.getTitle(), false)) {    // double check
                gtFromImageName = true;
            }
            else
               gtFromImageName = false;

            // A mix of colour and non-colour images throws at the first image of the other kind.
            while(input != null) {
                if(input.getProcessor() instanceof ColorProcessor) {
                    if (imgType == ImgType.ND)
                        imgType = ImgType.Color;
                    else if (imgType == ImgType.BW)
                        typeException = true;
                }
                else {
                    if (imgType == ImgType.ND)
                        imgType = ImgType.BW;
                    else if (imgType == ImgType.Color)
                        typeException = true;
                }

                if(typeException) {
                     throw new IllegalStateException(input.getTitle() +
                             ": inconsistent BW/color type");
                }

                // Only images whose title appears in some GT name are kept; each match removes
                // that name, so two images never share one GT.
                if(gtFromImageName) {
                    if (hasGTFile(input.getTitle())) {
                        try {
                            stack.addSlice(input.getTitle(), input.getProcessor());
                        }
                        catch (Exception e) {
                            throw e;
                        }
                    }
                }
                else {
                   try {
                        stack.addSlice(input.getTitle(), input.getProcessor());
                    }
                    catch (Exception e) {
                        throw e;
                    }
                }
                input = imgReader.getImage();
            }

            if(stack != null) {
                int nImages = stack.getSize();
                // e.g. 5 GT names but only 4 kept images throws.
                if (nGTs > 0 && nImages != nGTs) {
                    throw new IllegalStateException(StrDefs.INCORRECT_LABEL_COUNT);
                }
                if (gtFromImageName)
                    stack = inGTOrder(stack, gtOrder);
                img.setStack(stack);
                return img;
            }
            else
                throw new IllegalStateException("Could not read input images-empty directory?");
        }
        else 
            throw new IllegalStateException("No images found\nCheck the GT pattern!");
    }

    /**
     * Images in the order of their GTs, so that slice i pairs with GT slice i:
     * each GT takes the longest image title that its name contains
     */
    static ImageStack inGTOrder(ImageStack stack, List<String> gtOrder) {
        // e.g. GT "img12_mask" with slices "img1" and "img12" picks "img12". A GT with no matching
        // slice adds nothing, and one slice may be added for several GTs.
        ImageStack ordered = new ImageStack(stack.getWidth(), stack.getHeight());
        for (String gt : gtOrder)
            IntStream.rangeClosed(1, stack.getSize()).boxed()
                     .filter(i -> gt.toLowerCase().contains(stack.getSliceLabel(i).toLowerCase()))
                     .max(Comparator.comparingInt(i -> stack.getSliceLabel(i).length()))
                     .ifPresent(i -> ordered.addSlice(stack.getSliceLabel(i), stack.getProcessor(i)));
        return ordered;
    }

    private boolean hasGTFile(String title){
        return hasGTFile(title, true);
    }

    /**
     * Find annotated image and remove from gt list
     *
     * @return true if found
     */
    private boolean hasGTFile(String title, boolean remove){
        // Case-insensitive substring test against the title; the shortest matching name wins since
        // gtNames is sorted by length, e.g. "img1" takes "img1.png" (8 chars) before "img10.png"
        // (9). A null entry ends the search.
        boolean result = false;
        String lcTitle = title.toLowerCase();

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
        return result;
    }
}
