package corrector.colorcorrector;

import java.util.Arrays;

/**
 * Helper class that computes the RGB channel mean values of an image.
 * {@code add(int pix)} adds the RGB color values of one pixel.
 * {@code getMean()} calculates the mean of the accumulated RGB values.
 * Usage: 
 * RGBmean rmean = new RGBmean();
 * rmean.add(rgbpixel);
 * ......
 * rmean.add(rgbpixel);
 * rgbmean = rmean.getMean(); 
 *
 */
@Deprecated
class RGBmean {
  double[] sum = new double[3];
  int n;
  
  void add(int p) {
    // Values are added on the 0..255 scale of the packed channels, so the means use that scale
    // too.
    double[] pp = new RGBpixel(p).getPix();
    for (int i = 0; i < pp.length; i++) {
      sum[i] += pp[i];
    }
    n++;
  }
  
  double[] getMean() {
    double[] r;
    if (n > 0) {
      r = Arrays.stream(sum).map(e -> e/n).toArray();
      
    } else {
      // Fails here rather than dividing by zero when nothing was added.
      throw new IllegalStateException("Mean computation: no elements accumulated");
    }
    return r;
  }
}
