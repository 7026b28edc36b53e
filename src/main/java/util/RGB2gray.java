/*
 * Converts a colour image to a 32-bit grey image as a weighted sum of red, green and blue. A
 * 32-bit ImagePlus is read as a stack whose first three slices are the channels. Any other bit
 * depth is cast to a ColorProcessor and split into its channels, and the result keeps the input's
 * title.
 */
package util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class RGB2gray {
    public static ImagePlus convert(ImagePlus rgb) {
	ImageProcessor gp =new FloatProcessor(rgb.getWidth(),rgb.getHeight());
        ImageProcessor ip[] = new  ImageProcessor[3];
        
        if (rgb.getBitDepth()==32) gp = convert(rgb.getStack());
        else gp = convert((ColorProcessor)rgb.getProcessor());

	return new ImagePlus(rgb.getTitle(),gp);
    }
    
    public static ImageProcessor convert(ColorProcessor cp) {
	ImageProcessor greyp =new FloatProcessor(cp.getWidth(),cp.getHeight());
        ImageProcessor ip[] = new  ImageProcessor[3];
        
        for (int i=0; i<3; i++) ip[i]=cp.getChannel(i+1, null);

        for (int i=0;i<greyp.getPixelCount();i++) {
            // Example: red 200, green 100, blue 50 gives 59.78 + 58.7 + 5.7 = 124.18.
            double pix=0.2989*ip[0].getf(i)+0.587*ip[1].getf(i)+0.114*ip[2].getf(i);
            greyp.setf(i, (float) pix);
        }
	
	return greyp;
    }
    
    public static ImageProcessor convert(ImageStack stack) {
	ImageProcessor greyp =new FloatProcessor(stack.getWidth(),stack.getHeight());
        ImageProcessor ip[] = new  ImageProcessor[3];
        
        for (int i=0; i<3; i++) ip[i]=stack.getProcessor(i+1);

        for (int i=0;i<greyp.getPixelCount();i++) {
            // Same weights as for a ColorProcessor, but the values come straight from the float
            // slices, so the result keeps their range, e.g. 0 to 1 instead of 0 to 255.
            double pix=0.2989*ip[0].getf(i)+0.587*ip[1].getf(i)+0.114*ip[2].getf(i);
            greyp.setf(i, (float) pix);
        }
	
	return greyp;
    }
        
}
