/*
 * Holds a list of ImageStacks with slice labels at a fixed width and height; getSliceLabels
 * returns the labels as a new array in list order.
 */
package corrector.lbr;

import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;

public class LBRStack {
    private List<ImageStack> lbrStack = new ArrayList<ImageStack>();
    private List<String> sliceLabels = new ArrayList<String>();
    private int width;
    private int height;

    public LBRStack(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String[] getSliceLabels() {
        return sliceLabels.toArray(new String[0]);
    }
}
