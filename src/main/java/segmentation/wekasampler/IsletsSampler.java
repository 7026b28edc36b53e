package segmentation.wekasampler;

import ij.ImageStack;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import zaltetra.GT;

import java.util.stream.IntStream;

import segmentation.RGBtoHSB;

import weka.core.Instance;

/**
 * Extraction of representative RGB samples from truth images
 * based on a sampling scheme whereas pixels on a regular grid are
 * considered in the background, and the pixels in Islets and
 * Exocrine scraps are sampled with a finer step. RGB samples are
 * converted to HSB.
 */
public class IsletsSampler extends Sampler{
    /**
     * The number of grow passes is nDilations*fgInc. For example, fgInc 4 gives 20 passes.
     */
    final int nDilations = 5;
    final int b2fRatio = 5; // Background to foreground ratio
    /**
     * fgInc is the step of the fine grid used for foreground and the ring around it. bgInc is the
     * step of the coarse background grid. Both must be positive, or the grid loops never advance.
     */
    final int fgInc;
    final int bgInc;
    // Image processors used by getHSBinstance
    ImageProcessor r;
    ImageProcessor g;
    ImageProcessor b;
    ImageProcessor gt;



    /**
     * Creates a new IsletsSampler.
     */
    public IsletsSampler(int size, int nSlices, int fgInc, int bgInc){
        super(size, nSlices);
        this.fgInc = fgInc;
        this.bgInc = bgInc;
    }

    /**
     * Writes 255 wherever the truth maps to ISL or EXO and leaves every other pixel as it was. On
     * a new ByteProcessor that is 0. The linear index i walks the pixels row by row.
     */
    private void setFgMap(ImageProcessor map, ImageProcessor gtp){
        int w = gtp.getWidth();
        int h = gtp.getHeight();
        int size = w * h;

        IntStream.range(0, size)
                .filter(i -> {
                    GT sw = GT.map.inverseBidiMap().get(gtp.get(i));
                    if(sw == GT.ISL || sw == GT.EXO)
                        return true;
                    return false;
                })
                .forEach(i -> map.set(i, 255));
    }

    /**
     * i is x and j is y. It relies on the r, g, b and gt fields that sample(ImageStack) assigns
     * first.
     */
    private Instance getHSBinstance(int i, int j){
        double[] hsb = RGBtoHSB.convert(r.getf(i, j), g.getf(i, j), b.getf(i, j));
        return HSBInstance.getInstance(hsb, gt.get(i, j));
    }

    /**
     * Sample instances from an RGB image and its truth.
     * Samples are not returned, but added to the Instances storage structure.
     * @param stack    The image slice stack
     * @param gt    pixel truth
     */
    @Override
    public void sample(ImageStack stack, ImageProcessor gt) {
        int w = stack.getWidth();
        int h = stack.getHeight();
        int size = w*h;
        // Background samples
        // Create foreground map where background samples can be selected
        ImageProcessor fgMap = new ByteProcessor(w, h);
        // The partial counters cover this image only. They are added to the totals at the end.
        resetCounters();
        this.r = stack.getProcessor(1);
        this.g = stack.getProcessor(2);
        this.b = stack.getProcessor(3);
        this.gt = gt;
        // Extract ISL and EXO samples according to fgInc
        setFgMap(fgMap, gt);
        for(int i=0; i<w; i+=fgInc)
            for(int j=0; j<h; j+=fgInc){
                if(gt != null){
                    int x = gt.get(i, j);
                    GT sw = GT.map.inverseBidiMap().get(x);
                    // The first switch counts and the second adds an instance, so nIsl plus nExo
                    // equals the foreground instances added from the grid.
                    switch(sw){
                        case ISL: nIsl++;
                            break;
                        case EXO: nExo++;
                            break;
                        default:
                            break;
                    }
                    switch(sw){
                        case ISL:
                        case EXO: {
                            set.add(getHSBinstance(i, j));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        // Keeps the pure foreground mask, which the XOR and ADD steps below both need.
        ImageProcessor fgBackup = fgMap.duplicate();
        // Set the background region in the fgMap
        for(int i = 0; i < nDilations*fgInc; i++)
            fgMap.erode();
        // Take the foreground pixels out of the grown region, so that the fgMap
        // only contains the background region around them
        fgMap.copyBits(fgBackup, 0, 0, Blitter.XOR);
        // Background sampling next to the foreground, on the fine grid
        for(int i=0; i<w; i+=fgInc)
            for(int j=0; j<h; j+=fgInc){
                // After XOR this is nonzero only in the grown ring, not in the foreground itself.
                // Ring pixels are counted as background.
                if(fgMap.get(i, j) > 0){
                    nBg++;
                    set.add(getHSBinstance(i, j));
                }
            }
        // Add only the background region
        fgMap.copyBits(fgBackup, 0, 0, Blitter.ADD);
        int bgRem = size - nBg - nIsl - nExo;
        // Calculate offset so that the background sample is as wide
        //  as possible and uniformly distributed along the image FOV
        int xOffset = (int)Math.floor((w-(w/bgInc)*bgInc)/2);
        int yOffset = (int)Math.floor((h-(h/bgInc)*bgInc)/2);
        // Background sampling
        for(int i=xOffset; i<w; i+=bgInc)
            for(int j=yOffset; j<h; j+=bgInc){
                // After ADD the map is nonzero on the foreground and the ring. The coarse grid
                // therefore takes only pixels that neither earlier pass could have sampled.
                if(fgMap.get(i, j) == 0){
                    nBg++;
                    set.add(getHSBinstance(i, j));
                }
            }
        // Update total counters
        totIsl += nIsl;
        totBg += nBg;
        totExo += nExo;
    }

    /**
     * Sample instances from an RGB image and its truth.
     * Samples are not returned, but added to the Instances storage structure.
     * @param cp    The RGB image to be sampled
     * @param gt    pixel truth
     */
    @Override
    public void sample(ColorProcessor cp, ImageProcessor gt) {
        int w = cp.getWidth();
        int h = cp.getHeight();
        int size = w*h;
        // Background samples
        // Create foreground map where background samples can be selected
        ImageProcessor fgMap = new ByteProcessor(w, h);
        this.resetCounters();
        // These are local channels of 0 to 255 values, not the fields used by getHSBinstance. The
        // stack overload reads floats through getf instead.
        ImageProcessor r = cp.getChannel(1, null);
        ImageProcessor g = cp.getChannel(2, null);
        ImageProcessor b = cp.getChannel(3, null);
        // Extract ISL and EXO samples according to fgInc
        this.setFgMap(fgMap, gt);
        for(int i=0; i<w; i+=fgInc)
            for(int j=0; j<h; j+=fgInc){
                if(gt != null){
                    int x = gt.get(i, j);
                    GT sw = GT.map.inverseBidiMap().get(x);
                    switch(sw){
                        case ISL: nIsl++;
                            break;
                        case EXO: nExo++;
                            break;
                        default:
                            break;
                    }
                    switch(sw){
                        case ISL:
                        case EXO: {
                            double[] hsb = RGBtoHSB.convert(r.get(i, j), g.get(i, j), b.get(i, j));
                            set.add(HSBInstance.getInstance(hsb, gt.get(i, j)));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        ImageProcessor fgBackup = fgMap.duplicate();
        // Set the background region in the fgMap
        for(int i = 0; i < nDilations*fgInc; i++)
            fgMap.erode(); // ImageJ's erode grows the 255 region
        // Take the foreground pixels out of the grown region, so that the fgMap
        // only contains the background region around them
        fgMap.copyBits(fgBackup, 0, 0, Blitter.XOR);
        // Background sampling next to the foreground, on the fine grid
        for(int i=0; i<w; i+=fgInc)
            for(int j=0; j<h; j+=fgInc){
                if(fgMap.get(i, j) > 0){
                    nBg++;
                    double[] hsb = RGBtoHSB.convert(r.get(i, j), g.get(i, j), b.get(i, j));
                    // The class label is the truth value at the pixel, which is not forced to
                    // background.
                    set.add(HSBInstance.getInstance(hsb, gt.get(i, j)));
                }
            }
        // Add only the background region
        fgMap.copyBits(fgBackup, 0, 0, Blitter.ADD);
        int bgRem = size - nBg - nIsl - nExo;
        // Calculate offset so that the background sample is as wide
        //  as possible and uniformly distributed along the image FOV
        int xOffset = (int)Math.floor((w-(w/bgInc)*bgInc)/2);
        int yOffset = (int)Math.floor((h-(h/bgInc)*bgInc)/2);
        // Background sampling
        for(int i=xOffset; i<w; i+=bgInc)
            for(int j=yOffset; j<h; j+=bgInc){
                if(fgMap.get(i, j) == 0){
                    nBg++;
                    double[] hsb = RGBtoHSB.convert(r.get(i, j), g.get(i, j), b.get(i, j));
                    set.add(HSBInstance.getInstance(hsb, gt.get(i, j)));
                }
            }
        // Update total counters
        totIsl += nIsl;
        totBg += nBg;
        totExo += nExo;
    }
}
