package corrector.lbr;

import ij.ImagePlus;
import ij.process.ColorProcessor;

/**
 * Titled LBR image, backed either by a single LBR processor or by an LBR stack.
 */
public class LBRPlus {
    private String title;
    private final LBRProcessor ip;
    private final LBRStack stack;

    public LBRPlus(String title, LBRProcessor ip) {
        this.title = title;
        this.ip = ip;
        this.stack = null;
    }

    public LBRPlus(ImagePlus img, boolean dropBlue, boolean inventBlue) {
        this.title = img.getTitle();
        // img must hold a ColorProcessor; any other processor type makes this cast throw
        // ClassCastException.
        this.ip = new LBRProcessor((ColorProcessor) img.getProcessor(), dropBlue, inventBlue);
        this.stack = null;
    }

    /**
     * Exactly one of ip and stack is set by each constructor; the other stays null.
     */
    public LBRPlus(String title, LBRStack stack) {
        this.title = title;
        this.stack = stack;
        this.ip = null;
    }
}
