package corrector.colorcorrector;

/**
 * 
 * Helper class holding the values of the three color channels (red, green, blue)
 * of an RGB pixel in the {@code double} array {@code p}:
 * R --> p[0], G --> p[1] and B --> p[2].
 *
 */

class RGBpixel {
  private double[] p = new double[3];
  
  private RGBpixel() {
    
  }
  
  /**
   * Creates a pixel from the given red, green and blue values.
   * 
   * @param r red value
   * @param g green value
   * @param b blue value
   */
  RGBpixel(double r, double g, double b) {
    p = new double[3];
    p[0] = r;
    p[1] = g;
    p[2] = b;
  }
  
  private void setRGB(double r, double g, double b) {
    p[0] = r;
    p[1] = g;
    p[2] = b;
  }
  
  /**
   * l is the channel sum, and b and r are fractions of it. Green takes the remainder, so r + g + b
   * = l. l = 1, b = 0.2, r = 0.3 gives (0.3, 0.5, 0.2). Note the argument order l, b, r.
   */
  public static RGBpixel lbr2rgb(double l, double b, double r) {
    RGBpixel rgb = new RGBpixel();
    double r_ = r * l;
    double b_ = b * l;
    double g_ = l - b_ - r_;
    rgb.setRGB(r_, g_, b_);
    return rgb;    
  }

  /**
   * Creates a pixel from a packed RGB value. The lowest byte holds the B channel,
   * the second byte the G channel and the third byte the R channel.
   * 
   * @param pix {@code int} with the bit-shifted RGB values of the pixel
   */
  RGBpixel(int pix) {
    p = new double[3]; 
    // The top byte is masked out. 0x80FF4010 gives r = 255, g = 64, b = 16.
    double r = (double)((pix & 0xff0000) >> 16);
    double g = (double)((pix & 0x00ff00) >> 8);
    double b = (double)(pix & 0xff);
    p[0] = r;
    p[1] = g;
    p[2] = b;
  }

  /**
   * Getter method for the red channel. 
   * @return {@code double} value of the red channel
   */
  double getR(){
    return p[0];
  }
 
  /**
   * Getter method for the green channel. 
   * @return {@code double} value of the green channel
   */
  double getG() {
    return p[1];
  }
  
  /**
   * Getter method for the blue channel. 
   * @return {@code double} value of the blue channel
   */
  double getB() {
    return p[2];
  }
  
  /**
   * Getter method for the values {@code p} of the three color channels (red, green, blue) of a RGB pixel. 
   * @return Returns the {@code double[] p} of the three color channels (red, green, blue) of a RGB pixel.
   */
  double[] getPix() {
    // Returns the internal array, so changes by the caller alter this pixel.
    return p;
  }
}
