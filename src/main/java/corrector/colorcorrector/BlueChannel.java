package corrector.colorcorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import rgbstats.Percentile;

/**
 * Holds the blue channel of the ColorProcessor as its own processor, taken once at construction.
 * Width and height are kept for building a replacement channel.
 */
public class BlueChannel {
  
  private ImageProcessor ip;
  private final int w;
  private final int h;
  double minVal = 0.2;
  double p = 0.1;
  
  public BlueChannel(ColorProcessor cp) {
    ip = cp.getChannel(3, null);
    w = cp.getWidth();
    h = cp.getHeight();
  }
  
  public BlueChannel(ColorProcessor cp, double minVal, double p) {
    this(cp);
    this.minVal = minVal;
    this.p = p;
  }
  
  /**
   * Checks whether blue channel is missing
   * @return {@code True} if the blue channel is below a predefined threshold, {@code false} otherwise
   */
  public boolean isMissing() {
    Percentile pctile = new Percentile();
    // With the default p = 0.1 this is the 0.9 percentile of blue. The channel counts as missing
    // when even that value is below minVal, so minVal must be on the scale this percentile
    // returns.
    double maxB = pctile.getNormalizedPercentile(1-p, ip);
    if ( maxB < minVal) {
      return true;
    }
    return false;
  }
  
  /**
   * Checks whether blue channel is missing
   * @param inventBlue Flag set from graphical user interface to invent blue channel
   * @return Returns true if blue channel is missing <b>and</b> the settings flag
   * {@code inventBlue} is active.
   */
  public boolean isMissing(boolean inventBlue) {
    // When the flag is off, no percentile is computed.
    if (inventBlue) {
      return this.isMissing();
    } else {
      return false;
    }
  }
  
  public ImageProcessor getBlueProcessor() {
    return ip;
  }
  
  /**
   * Fills the missing blue channel with green color values of {@code img}.
   * @param img image whose blue channel is checked
   * @return a copy of {@code img} with invented blue values, or {@code img} itself
   */
  @Deprecated ImagePlus invent(ImagePlus img) {
    // When blue is present, the same instance is returned, so callers must not assume they own a
    // copy.
    ImagePlus result = img;
    if (this.isMissing() ) {
      IJ.log("Inventing blue channel values");
      result = img.duplicate();
      ColorProcessor cp = (ColorProcessor)result.getProcessor();
      byte[] G = cp.getChannel(2);
      // Sized from the constructor's image, so img must have the same width and height. Blue then
      // takes the green values.
      cp.setChannel(3, new ByteProcessor(w, h, G));
    }
    return result; 
  }

}
