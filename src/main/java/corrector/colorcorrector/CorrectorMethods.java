package corrector.colorcorrector;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import rgbstats.RGBPercentile;

/*
 * Methods for color correcting an image.
 * 
 * All the methods receive the original input image as a ColorProcessor
 * and the gain factors already computed for the color image.
 * The corrected image is returned as a new ImageStack.
 */
public class CorrectorMethods {
  final private int nChan = 3;

  
  /**
   * Per-pixel access to the image as three double arrays scaled to 0..1 (0: red, 1: green, 2:
   * blue), together with the gains.
   */
  private class HelperHueCorrector {
    private double yn;
    double[][] pix =  new double[3][];
    double[] g;
    
    HelperHueCorrector(double[] g, ColorProcessor cp) {
      this.g = g;
      ImageStack stack = getRGBChannels(cp);
      // Order of channels 0: Red, 1: Green, 2: Blue
      int size = cp.getWidth() * cp.getHeight();
      for (int i=0; i < 3; i++) {
	FloatProcessor fp = stack.getProcessor(i + 1).convertToFloatProcessor();
	fp.multiply(1d/255d);
	pix[i] = new double[size];
	for (int idx = 0; idx < size; idx++)
	  pix[i][idx] = fp.getf(idx);
      }
    }

    /**
     * Pixel i after the per-channel gains.
     */
    double[] getPn(int i) {
      double[] p = IntStream.range(0, 3).mapToDouble(ch -> pix[ch][i]).toArray();
      return IntStream.range(0, 3).mapToDouble(ch -> g[ch] * p[ch]).toArray();
    }

    /**
     * Ratio of the pixel's original R+G+B to its gained sum. Multiplying pn by it restores the
     * original brightness while keeping the gained hue. The value is also stored in yn.
     */
    double getYn(int i, double[] pn) {
      DoubleStream p = IntStream.range(0, 3).mapToDouble(ch -> pix[ch][i]);
      double y = p.sum();
      yn = y/DoubleStream.of(pn).sum();
      return yn;
    }
  }
  
  /**
   * Applies the gain values to all pixels in the image of the given ColorProcessor.
   * Ensures that no value exceeds the uppermost 8-bit value, 255.
   *
   * @param cp {@code ColorProcessor} containing the RGB image
   * @param g {@code double[]} with gain values for the three RGB color channels
   * @return {@code ImageStack} with the corrected RGB image
   */
  ImageStack corrClip(ColorProcessor cp, double[] g) {
    int w = cp.getWidth();
    int h = cp.getHeight();
    ImageStack stack = getRGBChannels(cp);
    // Order of channels 0: Red, 1: Green, 2: Blue
    int size = w * h;
    ImageStack out = new ImageStack(w, h);
    for (int chan = 0; chan < nChan; chan++) {
      byte[] pix = (byte[])stack.getPixels(chan+1);
      double chg = g[chan];
      double[] result = new double[size];
      result = IntStream.range(0, pix.length)
	  .mapToDouble(i -> Math.min((pix[i] & 0xff) * chg, 255d)).toArray();
      out.addSlice(new FloatProcessor(w, h, result));
    }
    return out;
  }
  
  ImageStack corrHueOnly(ColorProcessor cp, double[] g) {
    HelperHueCorrector helper = new HelperHueCorrector(g, cp);
    int h = cp.getHeight();
    int w = cp.getWidth();
    int size = w * h;
    double[][] result = new double[3][size];
    for (int i = 0; i < size; i++) {
      double[] pn = helper.getPn(i);
      double yn = helper.getYn(i,  pn);
      // min(1/e) is 1/max(pn), the largest factor that keeps every channel at or below 1.
      double pnInv = DoubleStream.of(pn).map(e -> 1/e).min().getAsDouble();
      // The smaller factor keeps the channel ratios and caps the brightest channel at 255. pn =
      // (0.5, 0.8, 0.4) with yn = 1.5 gives c = 1.25 and outputs (159.4, 255, 127.5).
      double c = Math.min(yn, pnInv);
      double[] pResult = DoubleStream.of(pn).map(e -> e * c * 255d).toArray();
      for (int ch = 0; ch < 3; ch++)
	result[ch][i] = pResult[ch];
    }
    ImageStack stack = new ImageStack(w, h);
    for (int ch = 0; ch < 3; ch++)
      stack.addSlice(new FloatProcessor(w, h, result[ch]));
    return stack;
  }

  ImageStack corrHueOnlyClip(ColorProcessor cp, double[] g) {
    HelperHueCorrector helper = new HelperHueCorrector(g, cp);
    int h = cp.getHeight();
    int w = cp.getWidth();
    int size = w * h;
    double[][] result = new double[3][size];
    for (int i = 0; i < size; i++) {
      double[] pn = helper.getPn(i);
      double c = helper.getYn(i,  pn);
      // Each channel is clipped at 255 on its own, so unlike corrHueOnly a clipped pixel can
      // change hue.
      double[] pResult = DoubleStream.of(pn).map(e -> c * e * 255d).map(e -> Math.min(e, 255)).toArray();
      for (int ch = 0; ch < 3; ch++)
	result[ch][i] = pResult[ch];
    }

    ImageStack stack = new ImageStack(w, h);
    for (int ch = 0; ch < 3; ch++)
      stack.addSlice(new FloatProcessor(w, h, result[ch]));
    return stack;
  }

  /**
   * Ignores the brightest pixels and applies the gain values to the rest of the 
   * pixels in the image of the given ColorProcessor.
   * The brightest pixels that are ignored are given by the p parameter, that provides 
   * the value of the percentile.
   * 
   * @param cp {@code ColorProcessor} containing the RGB image
   * @param g {@code double[]} with gain values for the three RGB color channels
   * @param p {@code double} with the percentile of the given RGB image that are 
   * to be ignored
   * @return {@code ImageStack} with the corrected RGB image
   */
  ImageStack corrIgnoreOutliers(ColorProcessor cp, double[] g, double p) {
    ImageStack rgb = getRGBChannels(cp);
    double[] maxrgb = RGBPercentile.getRGBpercentile(rgb, p);
    double[] gain = getRGBGain(maxrgb, g);
    return corrClip(cp, gain);
  }

  /**
   * Divides the RGB values by a factor (gain), so that the "brightest" RGB value 
   * in the image of the given ColorProcessor reaches 255 (number corresponding 
   * to the uppermost value in the 8-bit range).
   * The other pixel values are then corrected by the same factor.
   * 
   * @param cp {@code ColorProcessor} containing the RGB image
   * @param g {@code double[]} with gain values for the three RGB color channels
   * @return {@code ImageStack} with the corrected RGB image
   */
  ImageStack corrNorm(ColorProcessor cp, double[] g) {
    ImageStack stack = getRGBChannels(cp);
    // The gains come from the channel maxima, so the largest gained value reaches exactly 255 and
    // no clipping is needed.
    double[] gain = getRGBGain(stack, g);
    ImageStack result = new ImageStack(cp.getWidth(), cp.getHeight());
    for (int chan = 0; chan < nChan; chan++) {
      byte[] pix = (byte[])stack.getPixels(chan+1);
      double chg = gain[chan];
      double[] tmp = IntStream.range(0, pix.length)
	  .mapToDouble(i -> (pix[i] & 0xff) * chg).toArray();
      result.addSlice(new FloatProcessor(cp.getWidth(), cp.getHeight(), tmp));
    }
    return result;
  }

  /**
   * Adjusts the dark and bright pixels of each channel separately with a
   * piecewise linear mapping.
   * The channel value of the background pixel is mapped to the mean of the
   * background pixel's three components; values below it are scaled linearly
   * into the lower part of the range, values above it into the upper part.
   * 
   * @param cp {@code ColorProcessor} containing the RGB image
   * @param rgbpix {@code RGBpixel} containing the computed background pixel
   * @return {@code ImageStack} with the corrected RGB image
   */
  ImageStack corrPiecewise(ColorProcessor cp, RGBpixel rgbpix) {
    int w = cp.getWidth();
    int h = cp.getHeight();
    double[] px = rgbpix.getPix();
    // Target level: the mean of the background components. Each channel's background value is
    // mapped to it.
    double t = DoubleStream.of(px).sum()/3;
    ImageStack stack = getRGBChannels(cp);
    int size = w * h;
    ImageStack result = new ImageStack(w, h);
    for(int ch = 0; ch < nChan; ch++) {
      double brbgComp = px[ch];
      byte[] pix = (byte[])stack.getPixels(ch+1);
      double[] tmp = IntStream.range(0, pix.length)
	  .mapToDouble(i -> piecewiseLinTransf(brbgComp, t, (pix[i] & 0xff)/255d) * 255d)
	  .toArray();
      result.addSlice(new FloatProcessor(w, h, tmp));
    }
    return result;
  }

  /**
   * Maps 0 to 0, x0 to y0 and 1 to 1, linear in between, with x and x0 on the 0..1 scale. With x0
   * = 0.8 and y0 = 0.6, x = 0.4 gives 0.3 and x = 0.9 gives 0.8.
   */
  private double piecewiseLinTransf(double x0, double y0, double x) {
    double result;
    if (x > x0)
      result = (x - x0)/(1d - x0) * (1 - y0) + y0;
    else
      result = x/x0 * y0;
    return result;
  }
  
  /**
   * Divides g by the largest g[i] * maxrgb[i], so that channel maps its maximum to 1 and the
   * others stay at or below 1. For g = (2, 1, 1.5) and maxrgb = (0.4, 0.9, 0.5), scale is 0.9 and
   * gain is about (2.22, 1.11, 1.67).
   */
  private double[] getRGBGain(double[] maxrgb, double[] g) {
    double scale = IntStream.range(0, g.length)
							.mapToDouble(i -> g[i] * maxrgb[i]).max().getAsDouble();
    // broadcasting
    double[] gain = DoubleStream.of(g).map(e -> e/scale).toArray();
    return gain;
  }

  private double[] getRGBGain(ImageStack stack, double[] g) {
    // Options see ij.measure.Measurements from ImageJ (JavaDoc)
    int options = ij.measure.Measurements.MIN_MAX; 
    // Maxima are divided by 255 to match the 0..1 scale of the other getRGBGain input.
    double[] max = IntStream.range(0, stack.size())
	.mapToDouble(i -> ImageStatistics.getStatistics(stack.getProcessor(i+1),
	    options, null).max / 255d)
	.toArray();
    return getRGBGain(max, g);
  }

  

  private ImageStack getRGBChannels(ColorProcessor cp) {
    int nChans = 3;
    int w = cp.getWidth();
    int h = cp.getHeight();
    ImageProcessor[] rgb = new ByteProcessor[nChans];;
    byte[][] channel = new byte[nChans][w * h];
    // getRGB copies into these arrays, so the returned slices can be changed without touching cp.
    cp.getRGB(channel[0], channel[1], channel[2]);
    ImageStack stack = new ImageStack(w, h);
    for (int i = 0; i < nChans; i++) {
      stack.addSlice(new ByteProcessor(w, h, channel[i]));
    }
    return stack;
  }
}
