/*
 * Estimates the background color of an RGB image from its brightest pixels and corrects the image
 * with it. normalize can first copy green into a missing blue channel, which changes the caller's
 * processor in place. getRGBpix then builds an LBRProcessor and picks a background pixel with the
 * chosen BGPixMethod. Gains are the reciprocals of that pixel's components, and the chosen
 * CorrectionMethod turns the image and gains into a three-slice ImageStack.
 */
package corrector.colorcorrector;

import corrector.lbr.LBRProcessor;

import ij.ImageStack;
import ij.process.ColorProcessor;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class ColorCorrector {
  private double minVal = 0.2d;
  /**
   * Fraction of pixels, ranked by L, treated as brightest; 0.1 keeps those at or above the 90th
   * percentile.
   */
  private double topvals = 0.1d;
  /**
   * Bins per axis of the two-dimensional chromaticity histogram in hist2max.
   */
  private int nBins = 100;
  private BGPixMethod bgMethod = BGPixMethod.MAX;
  private CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
  private boolean inventBlue = true;
  
  public static enum BGPixMethod {
    MAX,
    MEAN,
    MEAN_RGB
  }
  
  public static enum CorrectionMethod {
    NORM,
    IGNORE_OUTLIERS,
    HUE_ONLY,
    HUE_ONLY_CLIP,
    CLIP,
    PIECEWISE,
  }
  
  public ColorCorrector() {}
  
  public ColorCorrector(double topvals, int nBins, 
      BGPixMethod method, CorrectionMethod correction, boolean inventBlue) {
    this.topvals = topvals;
    this.nBins = nBins;
    this.bgMethod = method;
    this.correction = correction;
    this.inventBlue = inventBlue;
  }
  
  private RGBpixel getRGBpix(ColorProcessor cp) {
    RGBpixel brgb = null;
    LBRProcessor lbr = new LBRProcessor.Builder(cp).build();
    switch (bgMethod) {
      case MAX:
        brgb = lbrMax(lbr);
        break;
      case MEAN:
        brgb = lbrMean(lbr);
        break;
      case MEAN_RGB:
        double thold = getThold(lbr, topvals);
        double[] res = getMeanRGB(cp, lbr, thold);
        brgb = new RGBpixel(res[0], res[1], res[2]);
        break;
      default:
        throw new IllegalArgumentException("Invalid method value");
    }
    return brgb;
  }
  
  private double[] getMeanRGB(ColorProcessor cp, LBRProcessor lbrp, double thold) {
    double[] rgbMean = new double[3];
    // l == float[]
    float[] l = (float[]) lbrp.getL().getPixels();
    int[] idx = IntStream.range(0, l.length).filter(i -> l[i] >= thold).toArray();
    for (int ch = 0; ch < 3; ch++) {
      byte[] pixs = cp.getChannel(ch + 1);
      // getAsDouble throws NoSuchElementException if no pixel reached thold.
      double avg = IntStream.of(idx).map(i -> (int)pixs[i] & 0xff).average().getAsDouble();
      rgbMean[ch] = avg / 255d; // Receives values in [0..1]
    }
    return rgbMean;
  }
  
  private double getThold(LBRProcessor lbrp, double topvals) {
    float[] lPixels = (float[])lbrp.getL().getPixels();
    double[] lvec = IntStream.range(0, lPixels.length)
        .mapToDouble(i -> (double)lPixels[i])
        .sorted()
        .toArray();
    // Percentile.evaluate expects a percentile in (0, 100], so the fraction is scaled; topvals =
    // 0.1 gives 90.
    return new Percentile().evaluate(lvec, (1d - topvals) * 100d);
  }
  
  private int[] getBrightest(LBRProcessor lbrp, double topvals) {
    int size = lbrp.getWidth() * lbrp.getHeight();
    double thold = getThold(lbrp, topvals);
    // The test is >=, so ties at the threshold can select more than the topvals fraction.
    int[] idx = IntStream.range(0, size).filter(i -> lbrp.getL(i) >= thold).toArray();
    return idx;
  }
  
  private double[] hist2max(LBRProcessor lbrp, int[] idx, int nBins) {
    int[] h = new int[nBins * nBins]; //histogram counts
    float nbf = nBins -1;
    IntStream.of(idx).forEach(i -> {
      // Bins are floor(x * nBins) capped at nBins - 1. With nBins = 100, x = 0.456 lands in bin
      // 45, and x = 1.0 gives 101 - 1 = 100, capped to the last bin, 99.
      int iu = (int)Math.min(Math.floor(lbrp.getBr(i) * nBins) + 1, nBins) - 1;
      int iv = (int)Math.min(Math.floor(lbrp.getRr(i) * nBins) + 1, nBins) - 1;
      h[iu * nBins + iv] += 1;
    });
    // Strict < keeps the earlier index on ties, so the lowest-numbered fullest bin wins.
    int iMax = IntStream.range(0, h.length).reduce((i,j) -> (h[i] < h[j])?j:i).getAsInt();
    // Returns bin centers. For example, iMax = 4545 with nBins = 100 gives u = v = (45 + 0.5) /
    // 100 = 0.455.
    double u =(iMax/nBins + 0.5d)/(nBins);
    double v =(iMax % nBins + 0.5d)/(nBins);
    return new double[] {u, v};
  }
    
  private RGBpixel lbrMax(LBRProcessor lbrp) {
    float[] pixels = (float[]) lbrp.getL().getPixels();
    int[] idx = getBrightest(lbrp, this.topvals);

    double bgbr[] = hist2max(lbrp, idx, nBins);
    // With l = 1 the result has r = v, b = u and g = 1 - u - v, so the components sum to 1.
    return RGBpixel.lbr2rgb(1.0d, bgbr[0], bgbr[1]);
  }
  
  private double[] getMean(LBRProcessor lbrp, int[] idx) {
    // b == float[]
    float[] b = (float[])lbrp.getB().getPixels();
    // r == float[]
    float[] r = (float[])lbrp.getR().getPixels();
    // With no selected pixels, both means fall back to 0.
    double meanB = IntStream.of(idx).mapToDouble(e -> b[e]).average().orElse(0d);
    double meanR = IntStream.of(idx).mapToDouble(e -> r[e]).average().orElse(0d);
    return new double[] {meanB, meanR};
  }
    
  /**
   * @param lbrp {@code LBRProcessor} of the input RGB image; the mean color values
   * are taken from its brightest pixels
   * @return the background pixel built from the mean chromaticities
   */
  private RGBpixel lbrMean(LBRProcessor lbrp) {
    float[] pixels = (float[]) lbrp.getL().getPixels();
    int[] idx = getBrightest(lbrp, this.topvals);
    double meanBR[] = getMean(lbrp, idx);
    return RGBpixel.lbr2rgb(1.0d, meanBR[0], meanBR[1]);
  }
  
  private void fixBlue(ColorProcessor cp) {
    BlueChannel blue = new BlueChannel(cp);
    if (blue.isMissing()) {
      // Writes green into blue in place, so later steps see the caller's processor already
      // changed.
      cp.setChannel(3, cp.getChannel(2, null));
    }
  }
  
  /**
   * @param cp {@code ColorProcessor} to be corrected
   * @return The color corrected image as an ImageStack object.
   * @throws IllegalStateException if no known correction method is set.
   */
  public ImageStack normalize(ColorProcessor cp) throws IllegalStateException {
    
    if (this.inventBlue)
      fixBlue(cp);

    RGBpixel rgbpix = getRGBpix(cp);
    // Gains are reciprocals, e.g. a background of (0.4, 0.35, 0.25) gives (2.5, 2.857, 4). A zero
    // component yields Infinity.
    double[] g = DoubleStream.of(rgbpix.getPix()).map(e -> 1d/e).toArray();

    ImageStack result;

    switch(correction) {
      case NORM:
	result = new CorrectorMethods().corrNorm(cp, g);
	break;
      case IGNORE_OUTLIERS:
	// Passes 1/100 as the percentile parameter p of the pixels to ignore.
	result = new CorrectorMethods().corrIgnoreOutliers(cp, g, 1d/100d);
	break;
      case HUE_ONLY:
	result = new CorrectorMethods().corrHueOnly(cp, g);
	break;
      case HUE_ONLY_CLIP:
	result = new CorrectorMethods().corrHueOnlyClip(cp, g);
	break;
      case CLIP:
	result = new CorrectorMethods().corrClip(cp, g);
	break;
      case PIECEWISE:
	// This method maps each channel from the background pixel itself, so the gains g are unused
	// here.
	result = new CorrectorMethods().corrPiecewise(cp, rgbpix);
        break;
      default:
        throw new IllegalStateException("No corrector method selected");
    }
    return result;
  }
}
