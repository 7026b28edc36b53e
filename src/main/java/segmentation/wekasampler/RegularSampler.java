package segmentation.wekasampler;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import zaltetra.GT;

import segmentation.RGBtoHSB;

/**
 * Extraction of representative HSB samples from an image and its ground truth
 * by considering all pixels, no matter its class. Actually, RGB samples are
 * each converted to its HSB correspondence.
 */
public class RegularSampler extends Sampler{



    /**
     * Creates a new RegularSampler
     */
    public RegularSampler(int size, int nSlices){
        super(size, nSlices);
    }

    /**
     * Only ISL, BG and EXO are counted. Any other GT constant falls through without counting.
     */
    private void incCounters(int x){
        GT sw = GT.map.inverseBidiMap().get(x);
        switch(sw){
            case ISL: nIsl++;
                break;
            case BG: nBg++;
                break;
            case EXO: nExo++;
                break;
            default:
                break;
        }
    }

    /**
     * Sample instances from an RGB image and its truth.
     * Samples are not returned, but added to the Instances storage structure.
     * @param cp    The RGB image to be sampled
     * @param gtp   pixel truth
     */
    @Override
    public void sample(ColorProcessor cp, ImageProcessor gtp) {
        // Every pixel is sampled by its row-major index, so gtp must have the same pixel count as
        // cp.
        int size = cp.getWidth() * cp.getHeight();
        resetCounters();
        ByteProcessor r = cp.getChannel(1, null);
        ByteProcessor g = cp.getChannel(2, null);
        ByteProcessor b = cp.getChannel(3, null);
        for(int i=0; i<size; i++){
            double[] hsb = RGBtoHSB.convert(r.get(i), g.get(i), b.get(i));
            // Without truth the class slot is left missing and the counters stay at zero.
            if(gtp != null){
                int x = gtp.get(i);
                incCounters(x);
                // Add sample
                set.add(HSBInstance.getInstance(hsb, gtp.get(i)));
            }else
                set.add(HSBInstance.getInstance(hsb));
        }
        totBg += nBg;
        totExo += nExo;
        totIsl += nIsl;
    }

    /**
     * Sample instances from an RGB image and its truth.
     * Samples are not returned, but added to the Instances storage structure.
     * @param imgStack    The RGB image to be sampled
     * @param gtp   pixel truth
     */
    @Override
    public void sample(ImageStack imgStack, ImageProcessor gtp) {
        int size = imgStack.getWidth() * imgStack.getHeight();
        float[] r, g, b;
        // Obtain an array with the raw values of each channel
        if(imgStack.getProcessor(1) instanceof FloatProcessor){
            r = (float[])imgStack.getProcessor(1).getPixels();
            g = (float[])imgStack.getProcessor(2).getPixels();
            b = (float[])imgStack.getProcessor(3).getPixels();
        }else{  // Single RGB color processor
            ColorProcessor cp = (ColorProcessor)(imgStack.getProcessor(1));
            r = (float[])cp.getChannel(1, null).convertToFloatProcessor().getPixels();
            g = (float[])cp.getChannel(2, null).convertToFloatProcessor().getPixels();
            b = (float[])cp.getChannel(3, null).convertToFloatProcessor().getPixels();
        }
        for(int i=0; i<size; i++){
            double[] hsb = RGBtoHSB.convert(r[i], g[i], b[i]);
            if(gtp != null){
                int x = gtp.get(i);
                incCounters(x);
                // Add sample
                set.add(HSBInstance.getInstance(hsb, gtp.get(i)));
            }else
                set.add(HSBInstance.getInstance(hsb));
        }
        // Totals grow by this image's counts after the loop.
        totBg += nBg;
        totExo += nExo;
        totIsl += nIsl;
    }
}
