/*
 * Converts an ImageJ RGB image into three float planes, one brightness plane L and two
 * colour-share planes, and rebuilds RGB from them. Construction, directly or through Builder, runs
 * the forward path: channel sums make L, each colour channel divided by that sum gives its share,
 * then L is scaled down by lbrScale times the number of summed components. getRGB, getComponent
 * and getGreen undo that scaling with the same dropBlue and lbrScale fields, so these must keep
 * their construction values. setGrayEdge and setL replace planes in place.
 */
package corrector.lbr;

import corrector.colorcorrector.BlueChannel;

import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * LBR representation of an RGB image.
 */
public class LBRProcessor {
/**
 * Numbers follow ImageJ's ColorProcessor channel order (1 red, 2 green, 3 blue), as getChannel and
 * setChannel expect.
 */
private enum Channel {
    RED(1),
    GREEN(2),
    BLUE(3);

    private final int channel;

    Channel(int channel) {
        this.channel = channel;
    }

    public int toInt() {
        return channel;
    }
}

private enum RBChannel {
    RED (1),
    BLUE (3);

    private final int channel;

    RBChannel(int channel) {
        this.channel = channel;
    }

    public int toInt() {
        return channel;
    }
}
    /**
     * Slot 0 holds L and slot 2 the red share. Slot 1 holds the blue share, or the green share
     * when green stands in for blue, or zeros when blue is dropped.
     */
    private FloatProcessor[] lbr = new FloatProcessor[3];
    /**
     * The public constructors leave this at 255. Only Builder can set 1, which leaves L as the raw
     * sum divided by the component count.
     */
    private double lbrScale = 255.0;
    private boolean dropBlue = false;
    private final int width;
    private final int height;

    public static class Builder {
        private final ColorProcessor cp;
        private final double scale;
        private boolean dropBlue = false;
        private boolean inventBlue = false;

        public Builder(ColorProcessor cp, boolean normalize) {
            // A scale of 255 maps byte sums into roughly 0..1 for L, while 1 keeps L in byte
            // units.
            this.scale = normalize ? 255.0 : 1.0;
            this.cp = cp;
        }

        public Builder (ColorProcessor cp) {
            this.cp = cp;
            this.scale = 255.0;
        }

        public Builder keepBlue() {
            this.dropBlue = false;
            return this;
        }

        /**
         * Inventing blue means blue is kept, so dropBlue is cleared as well.
         */
        public Builder inventBlue() {
            this.inventBlue = true;
            this.dropBlue = false;
            return this;
        }

        public LBRProcessor build() {
            return (new LBRProcessor(cp, dropBlue, inventBlue, scale));
        }
    }

    /**
     * lbrScale is stored here because getComponent and getGreen read the field later; setLBR
     * itself gets the scale as an argument.
     */
    private LBRProcessor(ColorProcessor cp, boolean dropBlue, boolean inventBlue, double scale) {
        this.lbrScale = scale;
        this.dropBlue = dropBlue;
        this.lbr = setLBR(cp, inventBlue, dropBlue, scale);
        this.width = cp.getWidth();
        this.height = cp.getHeight();
    }

    private FloatProcessor[] setLBR(ColorProcessor ip, boolean inventBlue, boolean dropBlue, double lbrScale) {
        boolean takeGreen = false;

        // When blue is kept, BlueChannel.isMissing decides whether green replaces blue both in L
        // and in the second share plane.
        if (!dropBlue) {
            BlueChannel bluechannel = new BlueChannel(ip);
            takeGreen = bluechannel.isMissing(inventBlue);
        }

        ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
        ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
        ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);

        /**
         * L is a channel holding pixel brightness info, i.e. average of RGB
         * next are b and r channels for color info
         */
        FloatProcessor Lp = getL(ip, dropBlue, takeGreen);
        // Shares are taken against the unscaled sum, before the multiply below. For example, R=90,
        // G=60, B=30 gives L=180, a red share of 0.5 and a blue share of about 0.167. Scaling L
        // first would change both shares.
        FloatProcessor Rrp = getColorWeight(Rp, Lp);
        // With dropBlue this zero plane stays in slot 1, so getGreen sees a blue share of 0.
        FloatProcessor Brp = new FloatProcessor(ip.getWidth(), ip.getHeight());

        double nComponents = (dropBlue) ? 2.0 : 3.0;

        if (!dropBlue) {
            Brp = (takeGreen) ? getColorWeight(Gp, Lp): getColorWeight(Bp, Lp);
        }

        // In the example above, with scale 255 and three components, L becomes 180/765, about
        // 0.235.
        Lp.multiply(1.0 / (lbrScale * nComponents));

        FloatProcessor[] lbr = new FloatProcessor[3];
        lbr[0] = Lp;
        lbr[1] = Brp;
        lbr[2] = Rrp;

        return lbr;
    }

    /**
     * Runs the forward path with the default lbrScale of 255; getLBR matches setLBR but reads the
     * scale from the field.
     */
    public LBRProcessor(ColorProcessor cp, boolean dropBlue, boolean inventBlue) {
        this.lbr = getLBR(cp, inventBlue, dropBlue);
        this.dropBlue = dropBlue;
        this.width = cp.getWidth();
        this.height = cp.getHeight();
    }

    public LBRProcessor(ColorProcessor cp) {
        this(cp, false, false);
    }

    public ColorProcessor getRGB() {
        // Plane 3, the red share, feeds red and plane 2 feeds blue, even when plane 2 was built
        // from green.
        ByteProcessor Rbp = getComponent(this.lbr, 3);
        ByteProcessor Bbp = getComponent(this.lbr, 2);

        ByteProcessor Lbp = getGreen(this.lbr, Rbp, Bbp);

        // The output size comes from the L plane, so a plane passed to setL decides the result
        // size.
        ColorProcessor ip = new ColorProcessor(lbr[0].getWidth(), lbr[0].getHeight());
        ip.setChannel(1, Rbp);
        ip.setChannel(2, Lbp);
        ip.setChannel(3, Bbp);

        return ip;
    }

    private FloatProcessor[] getLBR(ColorProcessor ip, boolean inventBlue, boolean dropBlue) {
        boolean takeGreen = false;

        if (!dropBlue) {
            BlueChannel bluechannel = new BlueChannel(ip);
            takeGreen = bluechannel.isMissing(inventBlue);
        }

        ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
        ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
        ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);

        /**
         * L is a channel holding pixel brightness info, i.e. average of RGB
         * next are b and r channels for color info
         */
        FloatProcessor Lp = getL(ip, dropBlue, takeGreen);
        FloatProcessor Rrp = getColorWeight(Rp, Lp);
        FloatProcessor Brp = new FloatProcessor(ip.getWidth(), ip.getHeight());

        double nComponents = (dropBlue) ? 2.0 : 3.0;

        if (!dropBlue) {
            Brp = (takeGreen) ? getColorWeight(Gp, Lp): getColorWeight(Bp, Lp);
        }

        Lp.multiply(1.0 / (lbrScale * nComponents));

        FloatProcessor[] lbr = new FloatProcessor[3];
        lbr[0] = Lp;
        lbr[1] = Brp;
        lbr[2] = Rrp;

        return lbr;
    }

    /**
     * Divides color channel by L channel, giving the color's share of L
     */
    private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L) {
        FloatProcessor cp = ip.convertToFloatProcessor();
        // Divides pixel by pixel in place on the float copy, so the byte channel passed in is left
        // unchanged.
        cp.copyBits(L, 0, 0, Blitter.DIVIDE);
        return cp;
    }

    /**
     * Builds L channel by summing RGB channels,
     * green counted twice when it stands in for blue
     */
    private FloatProcessor getL(ColorProcessor in, boolean dropBlue, boolean takeGreen) {
        // Green is always included. Blue, a second green or nothing is added next, then red, so
        // the sum is R+G+B, R+2G or R+G.
        FloatProcessor out = in.getChannel(Channel.GREEN.toInt(), null).convertToFloatProcessor();

        if (!dropBlue) {
            if (takeGreen) {
                out.multiply(2.0);
            } else {
                FloatProcessor b = in.getChannel(Channel.BLUE.toInt(), null).convertToFloatProcessor();
                out.copyBits(b, 0, 0, Blitter.ADD);
            }
        }

        FloatProcessor r = in.getChannel(Channel.RED.toInt(), null).convertToFloatProcessor();
        out.copyBits(r, 0, 0, Blitter.ADD);

        return out;
    }

    /**
     * Restore component from L and its color weight
     */
    private ByteProcessor getComponent(FloatProcessor[] lbr, int proc) {
        FloatProcessor L = (FloatProcessor) lbr[0].duplicate();
        FloatProcessor Cr = (FloatProcessor) lbr[proc - 1].duplicate();

        double nComponents = (dropBlue) ? 2.0 : 3.0;
        /**
         * Undo the division of L by the number of components
         */
        L.multiply(nComponents);

        // Multiplying L by nComponents, then by the share, then by lbrScale reverses the forward
        // path. For the red example, 0.235×3×0.5×255 gives 90.
        FloatBlitter bl = new FloatBlitter(Cr);
        bl.copyBits(L, 0, 0, Blitter.MULTIPLY);
        Cr.multiply(lbrScale);

        /**
         * Cap at the byte range
         */
        Cr.max(255.0);

        ByteProcessor Crb = Cr.convertToByteProcessor(false);

        return Crb;
    }

    /**
     * Here in fact project over RB
     */
    private ByteProcessor getGreen(FloatProcessor[] lbr, ByteProcessor R, ByteProcessor B) {
        FloatProcessor L = (FloatProcessor) lbr[0].duplicate();
        FloatProcessor Br = (FloatProcessor) lbr[1].duplicate();
        FloatProcessor Rr = (FloatProcessor) lbr[2].duplicate();

        double nComponents = (dropBlue) ? 2.0 : 3.0;
        L.multiply(nComponents);

        /**
         * If everyting's normalized to 1, we need 1-m-n
         * for 2D projections
         */
        for (int i = 0; i < L.getPixelCount(); i++) {
            // The green share is what is left after the blue and red shares:
            // 0.706×(1−0.167−0.5)×255 gives 60. This also holds when green stood in for blue (sum
            // R+2G) or blue was dropped (blue share 0).
            L.setf(i, L.getf(i) * (1 - Br.getf(i) - Rr.getf(i)));
        }

        // Any negative remainder is raised to 0 here before the byte conversion.
        L.min(0.0);
        L.multiply(lbrScale);
        ByteProcessor Lb = L.convertToByteProcessor(false);

        return Lb;
    }

    /**
     * Sets gray as the value outside the image border
     * for the color weight channels
     */
    public void setGrayEdge(int nPixels) {
        int w = this.width;
        int h = this.height;

        /**
         * omit L channel 0
         */
        for (int i = 1; i < 3; i++) {
            // A share of 0.33 in both planes is close to an equal three-way split, which getRGB
            // turns into gray.
            FloatProcessor fp = new FloatProcessor(w, h);
            fp.set(0.33);
            ImageProcessor rc = lbr[i];

            // The inner region, inset by nPixels on each side, is copied back at the same offset.
            // This leaves a border band nPixels wide at 0.33, and 2*nPixels must stay below both
            // the width and the height.
            rc.setRoi(nPixels, nPixels, w - 2 * nPixels, h - 2 * nPixels);
            fp.copyBits(rc.crop(), nPixels, nPixels, Blitter.COPY);

            // The plane is replaced, so processors fetched earlier through getB or getR keep their
            // old contents.
            lbr[i] = fp;
        }
    }

    /**
     * Only crop is applied. It trims crop pixels from every side and leaves that ROI set on the
     * stored L plane. With crop 0, any ROI already on that plane decides the returned region.
     */
    public FloatProcessor adjustCanvasL(int extend, int crop) {
            ImageProcessor ip = lbr[0];
            if (crop > 0) {
                int w = ip.getWidth();
                int h = ip.getHeight();
                ip.setRoi(new Roi(new Rectangle(crop, crop, w - 2 * crop, h - 2 * crop)));
            }
            return (FloatProcessor) ip.crop();
    }

    public int size() {
        return (this.width * this.height);
    }

/*
 *  getters and setters
 */
    public FloatProcessor getL() {
        return lbr[0];
    }

    public FloatProcessor getB() {
        return lbr[1];
    }

    public FloatProcessor getR() {
        return lbr[2];
    }

    /**
     * i is a flat row-major pixel index, from 0 to size() − 1.
     */
    public double getL(int i) {
        return lbr[0].getf(i);
    }

    public double getRr(int i) {
        return lbr[2].getf(i);
    }

    public double getBr(int i) {
        return lbr[1].getf(i);
    }

    /**
     * There is no size check, and the new plane also sets the output size of getRGB and the input
     * of adjustCanvasL.
     */
    public void setL(FloatProcessor ip) {
        lbr[0] = ip;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
