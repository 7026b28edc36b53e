package corrector.bgcorrector;

import corrector.lbr.LBRProcessor;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.plugin.filter.Binary;
import ij.process.AutoThresholder;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import util.RGB2gray;

/**
 * Flat-field correction for RGB images. It masks the background from the green channel, estimates
 * the background of each channel with the given BackgroundMethod, divides by that estimate, and
 * rescales to the background's mean level.
 */
public class Corrector {
    
    /**
     * cHist[i] counts the pixels with value <= i. It uses long so the sums over large images do
     * not overflow int.
     */
    private class CumulHistogram {
        long[] cHist;
        
        public CumulHistogram(int[] hist) {
            cHist = new long[hist.length];
            cHist[0] = hist[0];
            for (int i = 1; i < hist.length; i++)
                cHist[i] = cHist[i - 1] + hist[i];
        }
        
        /**
         * Returns the first bin whose cumulative count reaches p percent of all pixels, rounded
         * up. Example: with 200 pixels and p=3, pl=6, so the first bin holding the 6th pixel is
         * returned. An empty histogram gives 0.
         */
        public int perc(int p) {
            double pl = Math.ceil(p/100.0 * cHist[cHist.length - 1]);
            int result = 0;
            for (int i = 0; i < cHist.length; i++)
                if (cHist[i] >= pl) {
                    result = i;
                    break;
                }
            return result;
        }
    }
    
    //for each pixel in line x1..x2, perform linear interpolation; 
    //y1 and y2 are valuse at ends
    private void interp1(FloatProcessor ip, int r, int x1, float y1, int x2, float y2){
        // Writes only the pixels strictly between x1 and x2; both endpoints keep their values.
        // Example: x1=2, y1=10, x2=6, y2=30 gives dy=5, and pixels 3, 4, 5 become 15, 20, 25. If
        // x2-x1 <= 1, nothing is written.
        int count = x2-x1;
        float dy = (y2-y1)/count;
        for(int i=1; i<x2-x1; i++){
            ip.setf(x1+i, r, y1+i*dy);
        }
    }
    
    //interpolate ip inside mask
    private void interp(FloatProcessor ip, ImageProcessor mask){
        int w = mask.getWidth();
        int h = mask.getHeight();
        
        int offX = (ip.getWidth()-mask.getWidth())/2;
        int offY = (ip.getHeight()-mask.getHeight())/2;
        
        //flags: are values non-zero?
        int x1=0;
        int x2=0;
        float y1=0f;
        float y2=0;
        
        for(int r=0; r<h; r++){
            for(int i=0; i<w-1; i++){
                //if start of interpolation
                if(mask.get(i,r)==255 && mask.get(i+1,r)==0){
                    x1=i;
                    y1=ip.getf(i+offX, r+offY);
                }
                //if end of interpolation
                else if(mask.get(i,r)==0 && mask.get(i+1,r)==255){
                    x2=i+1;
                    y2=ip.getf(i+offX+1, r+offY);

                    // A y1 of 0 is read as "no left value", so the gap is filled flat at y2. A
                    // real zero at the left edge takes the same path.
                    if(y1 == 0) y1=y2;

                    interp1(ip, r+offY, x1+offX, y1, x2+offX, y2);
                    y1=0; y2=0;    
                }
                //if end of data
                else if(i+1==w-1 && mask.get(i+1,r)==0){
                    x2=w-1;
                    y2=y1;

                    interp1(ip, r+offY, x1+offX, y1, x2+offX, y2);
                    y1=0; y2=0;    
                }    
            }    
        }
          
    }
    
    private final int extend;
    private final boolean correctIntensity;
    /**
     * Percentile bounds, 0..100, that clamp the automatic threshold in getThr.
     */
    private int low = 3;
    private int high = 90;
    private boolean useLuminance = false;
    private BackgroundMethod corrector;
    private double contrastThr = 0.4;
    
    /**
     * extend is the padding in pixels added on every side before the background is estimated.
     */
    public Corrector(BackgroundMethod method, int extend, boolean correctIntensity) {
        this.corrector = method;
        this.extend = extend;
        this.correctIntensity = correctIntensity;
    }
    
    public void setThrMin(int thrMin) {
        low = thrMin;
    }
    
    public void setThrMax(int thrMax) {
        high = thrMax;
    }
    
    /**
     * The Minimum-method threshold is clamped to lie between the low and high percentiles of the
     * histogram. With the defaults, this is between the 3rd and 90th percentile bins.
     */
    private int getThr(ByteProcessor ip, int low, int high) {
        ImageStatistics stats = ip.getStatistics();
        int thr = new AutoThresholder().getThreshold(AutoThresholder.Method.Minimum, stats.histogram);
        CumulHistogram ch = new CumulHistogram(stats.histogram);
        int pl = ch.perc(low);
        int ph = ch.perc(high);
        
        if (thr < pl)
            thr = pl;
        else if (thr > ph)
            thr = ph;
        
        return thr;
    }

    //extract mask, extend with constant value f1, perform interpolation, apply bkg corrector
    //and crop image to given dimensions w-h
    private FloatProcessor corrector(FloatProcessor ip, ImageProcessor mask, int w, int h){
        //mean value of the detected background
        double f1 = getMean(ip, mask);
        //create larger FP with f1 values
        ip = extend(ip, extend, f1);
        //create duplicate for interpolation
        FloatProcessor bkg = (FloatProcessor)ip.duplicate();
        //replace the areas inside the mask by linear interpolation between
        //known values (between borders of mask and padding region)
        interp(bkg, mask); //check for luminance images!
        
        // The estimate must keep the extended size, because ip is divided by it pixel by pixel
        // starting from the origin.
        bkg = corrector.apply(bkg);
        //prevent division by zero values of the estimated background
        bkg.add(1e-8);
        //divide the original image by the estimated background
        //both images are extended to the same size
        ip.copyBits(bkg, 0, 0, Blitter.DIVIDE);

        // The padding is symmetric, so this offset equals extend. Example: width 100 with extend
        // 20 gives 140, and xOff is 20.
        int xOff = (ip.getWidth() - w)/2;
        int yOff = (ip.getHeight() - h)/2;
        ip.setRoi(xOff, yOff, w, h);
        // After the crop, background pixels hold ratios near 1. Multiplying by f1 brings them back
        // to the background's mean level.
        ip = (FloatProcessor) ip.crop().convertToFloatProcessor();
        //back multiply to original intensities
        ip.multiply(f1);
        
        return ip;
        
    }
    
    //returns corrected image (copy of input)
    public ImagePlus correct(ImagePlus img) {
        
        ColorProcessor cp;
        //channel order: Red, Green, Blue
        boolean normalize = false;
        boolean dropBlue = true;
        
        // Only ColorProcessor input is accepted; any other type fails at this cast.
        cp = (ColorProcessor) img.getProcessor();
        // select green channel as it has smallest noise
        ByteProcessor green = cp.getChannel(2, null);
        // One mask from green serves every channel, so all channels are flattened against the same
        // background region.
        final ImageProcessor mask = bkgMask(green);
        
        ImagePlus out;
        if (!useLuminance) {
            int nChannels = (dropBlue) ? 2 : 3;
            ColorProcessor cpOut = new ColorProcessor(img.getWidth(), img.getHeight());
            // getChannel/setChannel are 1-based (1 red, 2 green, 3 blue). With dropBlue set, only
            // red and green are processed into cpOut.
            for (int ch = 0; ch < nChannels; ch++) {
                // create Float image from one channel
                FloatProcessor ip = cp.getChannel(ch+1, null).convertToFloatProcessor();
                // process mask
                ip = corrector(ip, mask, img.getWidth(), img.getHeight());

                //convert Float to byte
                ip.setMinAndMax(0, 255);
                //copy corrected channel to clone image cpOut
                cpOut.setChannel(ch+1, ip.convertToByteProcessor());
            }
            out = new ImagePlus(img.getTitle(), cpOut);
            
        } else {
            //backtransform to sRGB only if processing Luminance channel
            LBRProcessor lbr = new LBRProcessor.Builder((ColorProcessor) img.getProcessor(), normalize).build();
            FloatProcessor l = lbr.getL().convertToFloatProcessor();
            
            // process mask
            l = corrector(l, mask, img.getWidth(), img.getHeight());
            
            if (normalize) {
                // renormalize to original values
                double f = ((dropBlue) ? 2 : 3) * 255.0;
                l.multiply(1/f);
            }
            lbr.setL(l);
            out = new ImagePlus(img.getTitle(), lbr.getRGB());
        }
        
        if (correctIntensity)
            adjustLevel(out);
        
        cp = (ColorProcessor) out.getProcessor();
        out.setProcessor(cp);
        
        return out;
    }
    
    /**
     * Brightens only when the grey mean is below meanThr on a 0..1 scale. Example: a mean of 0.5
     * gives scale = meanThr/0.5, about 1.53.
     */
    private void adjustLevel(ImagePlus rgb) {
        double meanThr = 0.7647058823529411;
        
        ImagePlus grey = RGB2gray.convert(rgb);
        ImageStatistics stats = grey.getStatistics();
        double meanGS = stats.mean;
        // A mean above 1 is taken as 0..255 data and brought to 0..1, so float data already in
        // 0..1 is left as is.
        if (meanGS > 1)
            meanGS /= 255d;
        if (meanGS < meanThr) {
            double scale = meanThr/meanGS;
            if(rgb.getProcessor() instanceof ColorProcessor) {
                ColorProcessor cp = (ColorProcessor) rgb.getProcessor();

                for (int i = 0; i < 3; i++) {
                    FloatProcessor ip = cp.getChannel(i+1, null).convertToFloatProcessor();
                    ip.multiply(scale);
                    // Values are capped at 255 so that the 0..255 range maps one to one onto
                    // bytes.
                    ip.max(255);       // prevent overflow
                    //convert Float to byte
                    ip.setMinAndMax(0, 255);
                    //copy corrected channel back to cp
                    cp.setChannel(i+1, ip.convertToByteProcessor());
                }
            } else {
                // This path expects a stack of three slices with values in 0..1.
                ImageStack stack = rgb.getStack();
                for (int i = 0; i < 3; i++) {
                    ImageProcessor ip = stack.getProcessor(i+1);
                    ip.multiply(scale);
                    ip.max(1);       // prevent overflow
                    ip.setMinAndMax(0, 1);
                    stack.setProcessor(ip, i+1);
                }
            }
        }
    }
    
    private boolean lowContrast(final ColorProcessor cp, final double thr) {
        ImageProcessor ip = RGB2gray.convert(cp);
        ImageStatistics stats = ip.getStatistics();
        double min = stats.min;
        double max = stats.max;
        // Michelson contrast. Example: min 50 and max 150 give 0.5. An all-zero image gives NaN,
        // which compares false, so it counts as not low contrast.
        double c = (max-min)/(max+min);
        //for testing purposes:
        IJ.log(String.format("Contrast: %f\n", c));
        
        if (c < thr)
            return true;
        else
            return false;
    }
    /**
     * Both overloads expect three entries per array, with high[i] different from low[i].
     */
    private void adjustContrast(final ColorProcessor cp, final double[] low, final double[] high) {
        for (int i = 0; i < 3; i++) {
            ByteProcessor ip = cp.getChannel(i+1, null);
            ip.subtract(low[i]);
            ip.multiply(1d/(high[i]-low[i]));
            cp.setChannel(i+1, ip);
        }
    }
    private void adjustContrast(final ImageStack stack, final double[] low, final double[] high) {
        for (int i = 0; i < 3; i++) {
            ImageProcessor ip = stack.getProcessor(i+1);
            ip.subtract(low[i]);
            ip.multiply(1d/(high[i]-low[i]));
            stack.setProcessor(ip, i+1);
        }
    }
    
    /**
     * Pads by margin on every side and fills the padding with val. Example: 100x80 with margin 20
     * gives 140x120, with the image placed at (20,20).
     */
    private FloatProcessor extend(ImageProcessor ip, final int margin, final double val) {
        
        int w = ip.getWidth() + 2*margin;
        int h = ip.getHeight() + 2*margin;
        FloatProcessor outp = new FloatProcessor(w, h);
        outp.set(val);
        
        outp.copyBits(ip.convertToFloatProcessor(), margin, margin, Blitter.COPY);
        
        return outp;
    }
    
    private ImageProcessor bkgMask(ByteProcessor ip) {
        final int w = ip.getWidth();
        final int h = ip.getHeight();
        final int size = w*h;
        ImageProcessor tmp = ip.duplicate();
        
        // Blurring first keeps single noisy pixels from breaking up the mask.
        tmp.filter(ImageProcessor.BLUR_MORE);
        int thr = getThr((ByteProcessor)tmp, low, high);
        
        ImageProcessor mask = new ByteProcessor(w, h);
        
        // Pixels at or above thr are background. Their coding follows Prefs.blackBackground
        // because Binary's erode acts on the foreground value chosen by that setting.
        if (Prefs.blackBackground) {
            mask.set(255);
            for (int i = 0; i < size; i++)
                if (tmp.get(i) < thr)
                    mask.set(i, 0);
        } else {
            mask.set(0);
            for (int i = 0; i < size; i++)
                if (tmp.get(i) < thr)
                    mask.set(i, 255);
        }
        //remove line artifacts
        Binary erode = new Binary();
        erode.setup("erode", new ImagePlus("", mask));
        // Five passes erode the background region, widening the margin that interp fills around
        // darker objects.
        erode.setNPasses(5);
        erode.run(mask);
        if (!Prefs.blackBackground) // background back to 255, as mean and interpolation take it
            mask.invert();

        //set a new ROI that cuts 1 pixel at all borders
        mask.setRoi(1, 1, w-2, h-2);
        // The one-pixel frame is forced to 255, so each fill run in a row has known background at
        // both ends for interp.
        ImageProcessor out = new ByteProcessor(w, h);
        out.set(255);
        out.copyBits(mask.crop(), 1, 1, Blitter.COPY);
        
        return out;
    }
    
    /**
     * Mean over the non-zero mask pixels, that is, the background. The mask must match ip's size.
     * The mask stays set on ip afterwards.
     */
    private double getMean(ImageProcessor ip, ImageProcessor mask) {
        ip.setMask(mask);
        ImageStatistics stats = ip.getStatistics();
        
        return stats.mean;
    }
}
