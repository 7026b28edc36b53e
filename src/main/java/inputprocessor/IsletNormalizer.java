/*
 * Normalizes one image synchronously with a background corrector and a color corrector, in the
 * same two orders the background worker uses, chosen by Parameters.invertedFlow. It can also write
 * intermediate PNGs under normalized/color and normalized/background below a save path. With an
 * empty save path, the default, getNormalized makes no save calls. Only 24-bit RGB input is
 * transformed. removeBlue is static so other classes can zero the blue channel of packed RGB
 * images or of channel stacks.
 */
package inputprocessor;

import corrector.bgcorrector.BackgroundMethod;
import corrector.bgcorrector.Corrector;
import corrector.colorcorrector.ColorCorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import zaltetra.Parameters;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

import util.RGB2Img;

public class IsletNormalizer {
    /** Slice color corrector */
    private ColorCorrector colCorrector;
    private Corrector bgCorrector;
    /**
     * Starts empty rather than null so the isEmpty checks work before setSavePath is called.
     */
    private String path = "";

    public IsletNormalizer(BackgroundMethod bgCorrector, ColorCorrector colCorrector){
        // Wraps the given method with Parameters.extend as read at construction; the true flag is
        // handed to Corrector as given.
        this.bgCorrector = new Corrector(bgCorrector, Parameters.extend, true);
        this.colCorrector = colCorrector;
    }

    public void setSavePath(String path){
        this.path = path;
    }

    /**
     * Merges the normalized channel stack into one RGB image and saves it; filename s1 gives
     * normalized/color/s1_C.png. Does nothing for an empty path.
     */
    private void saveColorNormalized(ImageStack image, String filename) {
        if(!path.isEmpty()) {
            Path dir = Paths.get(path, "normalized", "color");

            if (!Files.exists(dir))
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>" +
                            "for color-normalized images</html>");
                }

            String fn = new StringJoiner("_").add(filename)
                                             .add("C").toString();
            ImagePlus img = new ImagePlus(fn, RGB2Img.stack2color(image));
            IJ.save(img, Paths.get(dir.toString(),
                                   new StringJoiner(".").add(fn)
                                                        .add("png").toString()).toString());
        }
    }

    /**
     * Same naming as the stack variant, but saves an RGB processor that is already packed.
     */
    private void saveColorNormalized(ColorProcessor cp, String filename) {
        if(!path.isEmpty()) {
            Path dir = Paths.get(path, "normalized", "color");

            if (!Files.exists(dir))
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>" +
                            "for color-normalized images</html>");
                }

            String fn = new StringJoiner("_").add(filename)
                    .add("C").toString();
            ImagePlus img = new ImagePlus(fn, cp);
            IJ.save(img, Paths.get(dir.toString(),
                    new StringJoiner(".").add(fn)
                            .add("png").toString()).toString());
        }
    }

    /**
     * Save normalized image
     *
     * @param rgb -- image to save
     */
    private void saveImage(ImagePlus rgb) {
        // The image's own title serves as the file name stem.
        saveBgNormalized(rgb, rgb.getTitle());
    }

    /**
     * Save normalized image
     *
     * @param rgb -- image to save
     */
    private void saveBgNormalized(ImagePlus rgb, String filename) {
        // Unlike the color savers, an empty path throws here; getNormalized calls this only after
        // checking the path.
        if(!path.isEmpty()) {
            Path dir = Paths.get(path, "normalized", "background");

            if (!Files.exists(dir))
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>" +
                            "for intenzity-normalized images</html>");
                }
            // Example: filename s1 gives s1_I, saved as s1_I.png.
            String fn = new StringJoiner("_").add(filename)
                    .add("I").toString();
            IJ.save(rgb, Paths.get(dir.toString(),
                                   new StringJoiner(".").add(fn)
                                                        .add("png").toString()).toString());
        }
        else
            throw new IllegalStateException("Save path for normalized images not defined");
    }

    /**
     * Normalize (background) an image
     * (remove blue channel if flag set)
     *
     * @param input
     * @return color normalized image
     */
    public ImagePlus getNormalized(ImagePlus input){
        ImagePlus img;
        // Any image whose type is not 24-bit RGB falls through to the final else and is returned
        // as it is.
        if(input.getType() == ImagePlus.COLOR_RGB) {
            ColorProcessor colorIn = (ColorProcessor) input.getProcessor();
            // Inverted flow: color-normalize the raw pixels, pack three channels into bytes with a
            // fixed 0 to 255 range, optionally drop blue, then background-correct; the image
            // returned is the background-corrected one.
            if(Parameters.invertedFlow) {
                ImageStack tmp = colCorrector.normalize(colorIn);

                ColorProcessor colorOut = new ColorProcessor(input.getWidth(), input.getHeight());
                for(int i=0; i<3; i++){
                    ImageProcessor fp = tmp.getProcessor(i + 1);
                    fp.setMinAndMax(0.0, 255.0);

                    colorOut.setChannel( i + 1, (ByteProcessor)fp.convertToByte(false));
                }

                if(!path.isEmpty())
                    saveColorNormalized(colorOut, input.getTitle());
                // Blue is zeroed only after the color copy is saved, so the saved color image
                // keeps its blue channel.
                if (Parameters.dropBlue)
                    removeBlue(colorOut);
                // Normalize background
                img = bgCorrector.correct(new ImagePlus(input.getTitle(), colorOut));
                if (!path.isEmpty())
                    saveBgNormalized(img, input.getTitle());
            }
            else {
                // Standard flow: removeBlue changes the input's processor in place, so colorIn,
                // taken earlier from the same image, is color-normalized without blue.
                if (Parameters.dropBlue)
                    removeBlue(input);
                // Normalize background
                ImagePlus tmp = bgCorrector.correct(input);
                // Color normalize
                ImageStack result = colCorrector.normalize(colorIn);

                // The background-corrected tmp is only saved; the image returned is built from the
                // color-normalized stack.
                if (!path.isEmpty()) {
                    saveBgNormalized(tmp, input.getTitle());
                    saveColorNormalized(result, input.getTitle());
                }
                // This wraps the channel stack rather than a packed RGB processor, so its bit
                // depth is not 24 and removeBlue zeroes its third slice.
                img = new ImagePlus(input.getTitle(), result);
                if (Parameters.dropBlue)
                    removeBlue(img);
            }
        }
        else
            img = input;
        return img;
    }

    /**
     *  Make blue channel black
     *
     * @param rgb
     */
    public static void removeBlue(ImagePlus rgb){
        // A 24-bit image has its blue channel cleared through its processor; any other image is
        // treated as a stack whose third slice holds blue, and that slice is filled with zero.
        if(rgb.getBitDepth() == 24) {
            removeBlue((ColorProcessor) rgb.getProcessor());
            ColorProcessor cp = (ColorProcessor) rgb.getProcessor();
            ByteProcessor bluep = cp.getChannel(3, null);
            bluep.set(0.0);
            cp.setChannel(3, bluep);
        }
        else { // RGB stack
            ImageStack stack = rgb.getStack();
            ImageProcessor ip = stack.getProcessor(3);
            ip.set(0.0);
            stack.setProcessor(ip, 3);
        }
    }

    public static void removeBlue(ColorProcessor cp){

        // Channel 3 is extracted as bytes, every pixel is set to 0 and the channel is written
        // back, so cp changes in place.
        ByteProcessor bluep = cp.getChannel(3, null);
        bluep.set(0.0);
        cp.setChannel(3, bluep);
    }
}
