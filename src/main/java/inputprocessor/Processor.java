/*
 * Loads the input image stack and its ground truth (GT) for a running mode, and trains a random
 * forest classifier from them. An image already open in a window is reused when its title and
 * slice count match the input folder. The constructor fixes the input folder and builds a file
 * reader that skips files matching the GT, output and validation patterns. getGTandImg reads the
 * GT first and passes its slice labels to getImg, which in training mode without prenormalized
 * input starts a background normalizer. TrainingWorker is an inner class that reads the shared gt
 * and normalizer fields, so it must be created after getGTandImg.
 */
package inputprocessor;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.Reader;

import zaltetra.GT;
import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.StrDefs;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.HSBInstances;
import segmentation.wekasampler.IsletsSampler;
import segmentation.wekasampler.RegularSampler;
import segmentation.wekasampler.Sampler;

import util.ClassifierProtocol;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Class that handles image and ground truth input
 * TODO: Split class to two classes
 */

public class Processor{
    
    public class TrainingWorker extends SwingWorker<Void,Void> {        
        /**
         * Normalized images, set only when input is not prenormalized; in the prenormalized case
         * img holds the single stack and images stays null.
         */
        List<ImagePlus> images = null;
        IsletPlus img;
        JButton startBtn;
        
        /**
         * Constructor for TrainingWorker - sets the image ImagePlus
         * @param startBtn value of attribute startBtn
         * @param img IsletPlus - used for prenormalized data
         */        
        public TrainingWorker(JButton startBtn, IsletPlus img) {
            
            List<ImagePlus> image = null;
            // When input is not prenormalized, the result comes from the normalizer started by
            // getImg, so getImg must have run in training mode first or normalizer is null here.
            if (!Parameters.prenormalized) {
                normalizer.done();
                image = normalizer.getResult();
            }
            else this.img = img;
            
            this.images = image;
            this.startBtn = startBtn;
            
            // Resizing here runs only when it was not already done while reading
            // (resizeBeforeNormalization), so images are resized at most once; the GT is resized
            // in the same call so image and GT sizes stay equal for sampling.
            if (!Parameters.resizeBeforeNormalization && Parameters.doResize) {
                if (!Parameters.prenormalized)
                    resizeImages(image, gt);
                else resizeImages(img, gt);
            }
        }

        /**
         * Serializes and saves the trained classifier into file
         * @param classifier classifier to be saved
         * @param filename filename of the saved classifier
         * @throws Exception the exception
         */
        private void saveClassifier(final AbstractClassifier classifier,
                final String filename) throws Exception {
            
            File sFile = null;
            
            // Save classifier into a file
            sFile = new File(filename);

            OutputStream os = new FileOutputStream(sFile);
            // A file name ending in .gz wraps the file stream in GZIP compression; any other name
            // gets plain Java serialization.
            if (sFile.getName().endsWith(".gz")) {
                os = new GZIPOutputStream(os);
            }
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
            objectOutputStream.writeObject(classifier);
            objectOutputStream.flush();
            // Closing the object stream also closes the wrapped GZIP and file streams, which
            // finishes the GZIP data.
            objectOutputStream.close();
        }

        @Override
        protected Void doInBackground() throws Exception {
            final int imgSize;
            Instances set;
            AbstractClassifier classifier;

            // Pixels per GT slice, taken after any resize done in the constructor; e.g. a 500x400
            // GT gives 200000.
            imgSize = gt.getWidth() * gt.getHeight();
            final int nSlices = gt.getStackSize();
            final Sampler sampler;
            // IsletsSampler also receives the foreground and background increments; RegularSampler
            // receives only the slice size and count.
            if (Parameters.isletsSampler) sampler = new IsletsSampler(imgSize, nSlices, Parameters.fgInc, Parameters.bgInc);
            else sampler = new RegularSampler(imgSize, nSlices);            
                        
            // Both branches first write the classifier protocol for the training input and then
            // build instances with the same sampler; they differ only in using the single
            // prenormalized stack or the list of normalized images.
            if (Parameters.prenormalized) {
                // TODO:We have to check if the GT and prenormalized image are both resized
                // now, that tends to leave black borders when normalizing the resized image 
                // (some 'overflowing' pixels are created in the resized image)                
                ClassifierProtocol.write(RunningMode.TRAINING.dirIn(), img, gt);
                set = new HSBInstances(sampler, Parameters.fgInc, Parameters.bgInc).getInstances(img, gt);                
            }
            else {
                ClassifierProtocol.write(RunningMode.TRAINING.dirIn(), images, gt);
                set = new HSBInstances(sampler, Parameters.fgInc, Parameters.bgInc).getInstances(images, gt);
            }

            // A default-configured RandomForest is trained on all sampled instances and saved to
            // the path stored under CLASSIFIER_NAME.
            classifier = new RandomForest();
            classifier.buildClassifier(set);
            saveClassifier(classifier, Parameters.getPath(Key.CLASSIFIER_NAME));         
            return null;
        }
        
        /**
         * Enables the button 
         * TODO: Test for exceptions 
         */        
        @Override
        public void done() {
            // get() rethrows any failure from doInBackground wrapped in ExecutionException, so
            // success is reported only when training and saving completed.
            try {
                get();
                IJ.log("Model saved to file...");
                IJ.showMessage(StrDefs.FINISHED_T);
            }
            catch (InterruptedException|ExecutionException|IllegalArgumentException e) {
                IJ.error(e.getCause().getMessage());
            }
            // The button is restored on both success and failure so training can be started again.
            startBtn.setText("Train");
            startBtn.setEnabled(true);       
        }
    }
    
    /**
     * Lowercased file-name patterns of the GT, output and validation folders; the image reader
     * excludes files matching them so those files are not read as input.
     */
    private List<String> patternEx = new ArrayList<>();
    /**
     * An IsletPlus open in a window that may be reused instead of reading from disk; set by
     * getNewImage.
     */
    private IsletPlus imgOld;
    private IsletPlus img = null;
    private ImagePlus gt;
    private RunningMode mode;
    
    /**
     * Number of images the reader found; compared with the slice count of an open image to decide
     * reuse.
     */
    private int nImages;
    private GTReader gtReader;
    private RoiGetter getRois;
    /**
     * Background normalizer started by getImg only in training mode without prenormalized input;
     * null otherwise.
     */
    private ImageNormalizerWorker normalizer;
    private Reader imgReader;
    private String oldPath;
    private String path;
    private String pattern;
    private String dir;
    private String oldDir;
    
    /**
     * A pattern such as "gt,mask" adds "gt" and "mask"; an empty pattern adds nothing instead of a
     * single empty entry.
     */
    private void addPattern(List<String> pattList, Key key) {
        String pattern = Parameters.getPattern(key);
        if (!pattern.isEmpty())
            pattList.addAll(Arrays.asList(pattern.toLowerCase().split(",")));    
    }
    
    public Processor(RunningMode mode) {
        this.mode = mode;
        Key key = mode.dirIn();
        DataAccess data = Parameters.getData(key);
        oldPath = data.getOldPath();
        path = data.getPath();
        pattern = data.getPattern();
        addPattern(patternEx, Key.GT_DIR);
        addPattern(patternEx, Key.OUTPUT_DIR);
        addPattern(patternEx, Key.VALIDATION_DIR);

        // Only the last path component is kept, because open images are matched by window title
        // against this folder name.
        dir = new File(path).getName();
        oldDir = new File(oldPath).getName();
        imgReader = new FileImgReader.Builder(data)
                .pattEx(patternEx)
                .getByImage(true)
                .crop(Parameters.crop)
                .build();
        nImages = imgReader.getNImages(); 
    }
    
    /**
     * cancel(true) may interrupt the running normalizer; nothing happens if no normalization was
     * started.
     */
    public void cancel() {
        if (normalizer != null)
            normalizer.cancel(true);        
    }        
    
    /**
     * Checks whether the already loaded image matches the requested input
     *
     * @param imgOld the currently loaded image
     * @param imgReader the image reader
     * @param oldDir directory name of the loaded image
     * @param dir directory name of the requested input
     * @return true if the directories and the number of images match
     */
    private boolean isEqual(ImagePlus imgOld, Reader imgReader, String oldDir, String dir) {

       // The open image matches only when the folder names are equal and its slice count equals
       // the number of files the reader found; e.g. 12 slices against 12 files match, 11 against
       // 12 do not.
       boolean equals = false;
       final int nImagesOld = imgOld.getNSlices();

       if (dir.equals(oldDir) && nImagesOld == nImages)
           equals = true;
       return equals;
    }
    
    private boolean getNewImage() {
        boolean getNew = true;        
        // Prefers the image in the current window; if that is not an IsletPlus titled with the
        // input folder name, the window titled with the previous folder name is tried instead.
        imgOld = WindowManager.getCurrentImage() instanceof IsletPlus cur ? cur : null;
        
        if (imgOld != null && imgOld.getTitle().equals(dir)) {
                // With oldDir set to dir the names always match, so only the slice count decides
                // reuse.
                oldDir = dir;
                getNew = !isEqual(imgOld, imgReader, oldDir, dir);
        }
        else {
            imgOld = WindowManager.getImage(oldDir) instanceof IsletPlus old ? old : null;
            if (imgOld != null)
                getNew = !isEqual(imgOld, imgReader, oldDir, dir);
        }
        // True means the input must be read from disk.
        return getNew;
    }
    
    /**
     * Obtain images from the source
     * @return raw data.
     */
    public ImagePlus getImg() {
        return getImg(null);
    }    

    /**
     * With the hand or rectangle tool selected, a left click toggles the overlay of img; other
     * buttons and tools are ignored.
     */
    private MouseAdapter mouseAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) {
                switch (e.getButton()) {
                    case MouseEvent.BUTTON1:
                        // Toggle show/hide overlays
                        img.setHideOverlay(!img.getHideOverlay());
                        break;
                    default: break;
                }
            }     
        }
    };
    
    /**
     * Zeroes the third (blue) channel of every slice in place; each slice must be a ColorProcessor
     * or the cast fails.
     */
    public void dropBlue(IsletPlus img) {
        ImageStack stack = img.getStack();
        for (int i = 0; i < stack.size(); i++) {
            ColorProcessor ip = (ColorProcessor)stack.getProcessor(i + 1);
            ByteProcessor bp = ip.getChannel(3, null);
            bp.set(0);    
            ip.setChannel(3, bp);
            stack.setProcessor(ip, i + 1);
        }
    }
    
    /**
     * Loads and returns the image from Input Path parameter
     *
     * @param gtNames names of slices from GT
     * @return the image
     * @throws IllegalStateException reading the images failed
     */
    public ImagePlus getImg(String[] gtNames) throws IllegalStateException {
        ImagePlus input;
        ImgReaderWorker readerWorker;
                
        if (getNewImage()) {
            input = imgReader.getImage("");            
            if( input != null ) {
                // Get the actual instance data. If currently loaded image is
                // equal to the one requested, use that one
                if (imgOld != null)
                    img = imgOld;
                else img = new IsletPlus();

                // The title is set to the folder name so a later getNewImage can find and reuse
                // this image.
                img.setTitle(dir);
                
                // Resizing happens while reading only when it precedes normalization; otherwise
                // TrainingWorker resizes the normalized result.
                boolean resize = Parameters.doResize && Parameters.resizeBeforeNormalization; 
                // GT slice names are handed to the reader in every mode except analysis.
                if (gtNames != null && mode != RunningMode.ANALYSIS)
                     readerWorker = new ImgReaderWorker(resize, imgReader, img, input, gtNames);
                else readerWorker = new ImgReaderWorker(resize, imgReader, img, input);
                
                readerWorker.execute();
                readerWorker.done();
                // A reading failure is surfaced as an IllegalStateException without a message.
                if (readerWorker.wasException()) throw new IllegalStateException();
                img = (IsletPlus)readerWorker.getImg();

                if( img != null ) {
                    int stackSize = img.getStack().getSize();
                    // A read with no slices yields null instead of an empty image.
                    if( stackSize == 0 ) return null;

                    // Normalization runs asynchronously and only for training without
                    // prenormalized input; TrainingWorker collects its result later.
                    if ((mode == RunningMode.TRAINING) && !Parameters.prenormalized) {
                        normalizer = new ImageNormalizerWorker(img, mode);
                        if (Parameters.saveNormalized)
                            normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
                        normalizer.execute();
                    }
                }
            }
            else IJ.showMessage("No images found\nCheck the GT pattern!");
        }
        else img = imgOld;
        // When no input file is found, the message is shown and whatever img held before is
        // returned.
        return img;
    }
    
    /**
     * Loads and returns the GT and the images from Input Path parameter
     *
     * @return the image
     */
    public IsletPlus getGTandImg() {
        gt = getGT();
        
        ImageStatistics stats = gt.getStatistics();
        // A GT whose highest value is 1 is treated as two-class: EXO is removed from GT.map and
        // ISL is mapped to 1; the map is accessed through the class, so the change also applies to
        // later calls.
        if (stats.max == 1.0) {
            GT.map.remove(GT.EXO);
            GT.map.put(GT.ISL, 1);
        }
        // The GT's slice labels go to getImg, which passes them to the reader outside analysis
        // mode.
        img = (IsletPlus)getImg(gt.getStack().getSliceLabels());
            
        if (img != null) {
            img.show();
            img.addClickListener(img.mouseSwitchContours);
        }
        
        // ROIs are drawn only when the image has at least one slice.
        if( img != null && img.getStackSize() > 0 )
            roisToOverlay(gt, img);
        return img;
    }
    
    /**
     * Valid only after getImg has started a normalizer; otherwise normalizer is null.
     */
    public List<ImagePlus> getNormalized() {
       return normalizer.getResult();
    }  
    
    /**
     * Loads and returns the GT from Input Path parameter
     *
     * @return the GT
     */
    public ImagePlus getGT() {
        // resize - check if we normalize images or make training/detecting - if we normalize, do not resize
        // TODO: GUI edit to avoid this?
        boolean resize = Parameters.doResize && Parameters.resizeBeforeNormalization;        
        gtReader = new GTReader(Parameters.getData(Key.GT_DIR), resize);
        // Stored in the shared gt field that TrainingWorker and the resize methods read.
        gt = gtReader.getGT();
        return gt;
    }

    /**
     * Replaces img's overlay with a new one; each GT slice, wrapped with its label, is passed in
     * slice order to a single RoiGetter bound to that overlay.
     */
    public void roisToOverlay(ImagePlus gt, ImagePlus img) {
        Overlay overlay = new Overlay();
        ImageStack stack = gt.getStack();
        
        String labels[] = stack.getSliceLabels();
        img.setOverlay(overlay);
        RoiGetter roiGetter = new RoiGetter(overlay, 0, 0);
        IntStream.range(0, stack.getSize()).forEachOrdered(idx -> {
            ImagePlus tmp = new ImagePlus(labels[idx], stack.getProcessor(idx + 1));            
            roiGetter.update(tmp);
        });
    }
    
    private void resizeImg(ImagePlus img) {
        // The target size is the ROI or full size divided by the subsampling factor with integer
        // division; e.g. 1001x800 with a factor of 2 gives 500x400.
        Rectangle resized = ResizeUtils.getDims(img, true);
        ImageStack oldStack = img.getStack();
        String[] labels = oldStack.getSliceLabels();
        
        ImageStack newStack = new ImageStack(resized.width, resized.height);       
           
        // TODO: Stack.resize()
        for (int i = 0; i < gt.getStackSize(); ++i) {
            ImageProcessor ip = oldStack.getProcessor(i + 1);
            ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
            newStack.addSlice(ip.resize(resized.width, resized.height));
            // Slice labels are copied so slice names survive in the new stack.
            newStack.setSliceLabel(labels[i], i + 1);
        }
        img.setStack(newStack);        
    }

    private void resizeImages(final ImagePlus image, final ImagePlus gt) {

        resizeImg(gt);
        resizeImg(image);
    }
    
    private void resizeImages(final List<ImagePlus> image, final ImagePlus gt) {
   
        Iterator<ImagePlus> it = image.iterator();
        // The size is taken from the GT before it is resized below, so every image ends up the
        // same size as the resized GT.
        Rectangle resized = ResizeUtils.getDims(gt, true);
        ImagePlus singleImg;
        
        resizeImg(gt);
        while( it.hasNext() ) {                
            singleImg = it.next(); 

            // A 24-bit image is resized channel by channel and reassembled; any other image is
            // treated as a three-slice stack with one channel per slice.
            if (singleImg.getBitDepth() == 24) {
                // TODO: Stack.resize()                           
                ColorProcessor srcProcessor = (ColorProcessor)singleImg.getProcessor();
                ColorProcessor dstProcessor = new ColorProcessor(resized.width, resized.height);                
                
                for (int ch = 0; ch < 3; ++ch) {
                    ImageProcessor ip = srcProcessor.getChannel(ch + 1, null);
                    ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
                    dstProcessor.setChannel(ch + 1, 
                            (ByteProcessor)ip.resize(resized.width, resized.height));
                }
                singleImg.setProcessor(dstProcessor);   
            }
            else {
                ImageStack rgb = singleImg.getStack();
                ImageStack resizedRgb = new ImageStack(resized.width, resized.height);
                for (int ch = 0; ch < 3; ++ch) {
                    ImageProcessor ip = rgb.getProcessor(ch + 1);
                    ip.setInterpolationMethod(ImageProcessor.NEAREST_NEIGHBOR);
                    resizedRgb.addSlice(ip.resize(resized.width, resized.height));
                }
                singleImg.setStack(resizedRgb);
            }
        }
    }
}
