/*
 * Normalizes each slice of an RGB image stack on a Swing background thread and collects one RGB
 * result per slice in output, in slice order. Each slice gets background correction and color
 * normalization, in an order chosen by Parameters.invertedFlow. The constructor fixes the input
 * image, the correctors and the slice count. setSavePath must be called before execute() for
 * intermediate images to be written under normalized/background and normalized/color. getResult
 * hands back the same list that doInBackground fills, and done only surfaces failures.
 */
package inputprocessor;

import corrector.bgcorrector.BackgroundMethod;
import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.bgcorrector.PolynomialCorrector;
import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import zaltetra.Parameters;
import zaltetra.RunningMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import util.RGB2Img;

/**
 * Worker for training image normalization
 *
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {

    /** Input image */
    private final ImagePlus img;
    /** Slice background corrector */
    private final Corrector bgCorrector;
    /** Slice color corrector */
    private final ColorCorrector colCorrector;
    /** Output */
    private List<ImagePlus> output = new ArrayList<>();
    /** Number of images */
    private final int nSlices;

    private BackgroundMethod paraboloid = new ParaboloidCorrector(Parameters.bgRadius,
                                                                 Parameters.lightBackground);

    private BackgroundMethod polynomial = new PolynomialCorrector(2, 2, 0.01);

    private BackgroundMethod svihlik = new SvihlikCorrector();

    /** Save path for normalized images */
    private String path;

    /**
     * Create new worker instance
     *
     * @param img -- image to normalize
     * @param mode -- current running mode (TRAINING/SERVER)
     */
    public ImageNormalizerWorker(ImagePlus img, RunningMode mode){
        // Rejected here because doInBackground reads the stack from img without any check.
        if(img == null)
            throw new IllegalArgumentException("parameter img equal to null");

        this.img = img;
        double radius = Parameters.bgRadius;
        if(mode.equals(RunningMode.TRAINING))
            radius /= Parameters.subsampling;
        // The background corrector is built from the Svihlik method and Parameters.extend, read
        // when the worker is constructed; the false flag is handed to Corrector as given.
        bgCorrector = new Corrector(svihlik, Parameters.extend, false);
        colCorrector = new ColorCorrector();
        // The slice count is fixed at construction, so doInBackground processes exactly the slices
        // present at that moment.
        this.nSlices = img.getNSlices();
    }

    /**
     * Set save path
     *
     * @param path
     */
    public void setSavePath(String path){
        // With a null path, the default, doInBackground skips every save.
        this.path = path;
    }

    /**
     * Save normalized image
     *
     * @param rgb -- image to save
     */
    private void saveImage(ImagePlus rgb) {
        if(path != null) {
            // The folder sits below the save path; if creating it fails, only a message is shown
            // and IJ.save is still attempted.
            Path dir = Paths.get(path, "normalized/background");

            if (!Files.exists(dir))
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>" +
                        "for intenzity-normalized images</html>");
                }
            // Example: a corrected image titled s1 is written as normalized/background/s1_I.png
            // below the save path.
            String fn = rgb.getTitle() + "_I.png";
            IJ.save(rgb, Paths.get(dir.toString(), fn).toString());
        }
        else
            throw new IllegalStateException("Save path for normalized images not defined");
    }

        /**
     * Save normalized image
     *
     * @param image -- image to save
     */
    private void saveColorNormalize(ImageStack image, String filename) {
        // Unlike saveImage, a null path here is silently ignored instead of throwing.
        if(path != null) {
            Path dir = Paths.get(path, "normalized/color");

            if (!Files.exists(dir))
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>" +
                        "for color-normalized images</html>");
                }
            // The normalized channel stack is merged back into one RGB processor before saving, so
            // the label s1 becomes normalized/color/s1_C.png.
            ImagePlus img = new ImagePlus(filename, RGB2Img.stack2color(image));
            String fn = filename  + "_C" +".png";
            IJ.save(img, Paths.get(dir.toString(), fn).toString());
        }
    }

    /**
     * Get processed images
     *
     * @return List of processed images
     */
    public List<ImagePlus> getResult(){
        return output;
    }


    @Override
    protected List<ImagePlus> doInBackground() throws Exception {
        ImageStack stack = img.getStack();
        String[] labels = stack.getSliceLabels();
        // The list stays locked for the whole loop, so another thread synchronizing on output sees
        // it only after all slices are done or the loop has been cancelled.
        synchronized (output) {
            // Labels are indexed from 0 while stack processors are indexed from 1, hence idx
            // versus idx + 1; cancellation is checked before each slice.
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
                if(Parameters.invertedFlow) {
                    ImagePlus input = new ImagePlus(labels[idx],
                        stack.getProcessor(idx + 1));

                    // Inverted flow: color normalization runs first, on the raw slice, and the
                    // cast requires RGB slices.
                    ImageStack tmp = colCorrector.normalize((ColorProcessor) stack.getProcessor(idx + 1));

                    ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
                    // Each of the first three normalized slices becomes one channel (1 red, 2
                    // green, 3 blue); its range is set to 0 to 255 and it is converted to 8 bits
                    // without scaling.
                    for (int i = 0; i < 3; i++) {
                        ImageProcessor fp = tmp.getProcessor(i + 1);
                        fp.setMinAndMax(0.0, 255.0);

                        cp.setChannel(i + 1, (ByteProcessor) fp.convertToByte(false));
                    }

                    ImagePlus colorOut = new ImagePlus(input.getTitle(), cp);

                    // Blue is dropped only after color normalization, so the background corrector
                    // sees red and green alone.
                    if (Parameters.dropBlue)
                        IsletNormalizer.removeBlue(colorOut);

                    ImagePlus out = bgCorrector.correct(colorOut);

                    output.add(out);

                    if(path != null) {
                        // Both intermediates are saved: the background-corrected output under its
                        // own title, and the color-normalized stack under the slice label.
                        saveImage(out);
                        saveColorNormalize(tmp, labels[idx]);
                    }
                }
                else {
                    // Input
                    ImagePlus input = new ImagePlus(labels[idx],
                        (ColorProcessor) stack.getProcessor(idx + 1));
                    // Standard flow: blue is dropped on the raw slice before background
                    // correction, and again on the final image, whose blue channel comes from
                    // color normalization.
                    if (Parameters.dropBlue)
                        IsletNormalizer.removeBlue(input);

                    // Background normalize
                    ImagePlus img = bgCorrector.correct(input);

                    if (path != null)
                        saveImage(img);

                    // Color normalize
                    ImageStack result = colCorrector.normalize(
                        (ColorProcessor) img.getProcessor());

                    // Same channel packing as in the inverted branch, here sized from the
                    // background-corrected image.
                    ColorProcessor cp = new ColorProcessor(img.getWidth(), img.getHeight());
                    for (int i = 0; i < 3; i++) {
                        ImageProcessor fp = result.getProcessor(i + 1);
                        fp.setMinAndMax(0.0, 255.0);

                        cp.setChannel(i + 1, (ByteProcessor) fp.convertToByte(false));
                    }

                    ImagePlus out = new ImagePlus(stack.getSliceLabel(idx + 1), cp);

                    if (Parameters.dropBlue)
                        IsletNormalizer.removeBlue(out);
                    if (path != null)
                        saveColorNormalize(result, labels[idx]);

                    output.add(out);

                    // When enabled, slice idx + 1 of the input image is overwritten with its
                    // color-normalized version so the displayed input shows the result; output
                    // keeps its own copy.
                    if (Parameters.showNormalized) {
                        ImageProcessor ip = RGB2Img.stack2color(result);
                        stack.setProcessor(ip, idx + 1);
                        this.img.setStack(stack);
                    }
                }
            }
        }
        return output;
    }

    @Override
    protected void done(){
        // get() rethrows any failure from doInBackground; a cancellation is expected and ignored,
        // and other exceptions are only printed.
        try {
            // Get processed images
            get();
        } catch (InterruptedException | ExecutionException | CancellationException ex) {
            if(! (ex instanceof CancellationException)) {
                ex.printStackTrace();
            }
        }
    }
}
