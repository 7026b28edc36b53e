/*
 * Packs a stack into one RGB image: for float stacks each slice is copied, multiplied by 255 when
 * its maximum is below 1, and set as the matching colour channel; otherwise the first slice is
 * returned as the colour image.
 */
package util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class RGB2Img {
    public static ImageProcessor stack2color(ImageStack stack) {
	ColorProcessor cp = new ColorProcessor(stack.getWidth(),stack.getHeight());
        
        for (int i=0;i<stack.getSize();i++)   {
            if (stack.getProcessor(1) instanceof FloatProcessor) {
                FloatProcessor ip = (FloatProcessor)stack.getProcessor(i+1).duplicate();
                if (ip.getMax()<1.0) ip.multiply(255.0);
                ip.setMinAndMax(0.0,255.0);

                cp.setPixels(i, ip);
            }
            else cp=(ColorProcessor) stack.getProcessor(1);
        }
	
        return cp;
    }
}
