/*
 * Labels three ground-truth classes and maps each, both ways, to its pixel value in a label image:
 * resetMap sets 8-bit values, and adjustMap switches to a 0/1 mask.
 */
package zaltetra;

import ij.ImagePlus;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public enum GT {
	ISL(0), BG(1), EXO(2);

	private int value;

	public static Map<GT, Color> color = new HashMap<>();
    public static BidiMap<GT, Integer> map = new DualHashBidiMap<>();
	
	GT(int val) {
		value = val;
	}
	
	public int toInt() {
		return value;
	}

    public static void resetMap() {
        map.put(GT.EXO, 127);
        map.put(GT.ISL, 255);
        map.put(GT.BG, 0);
    }

    public static void adjustMap(ImagePlus gt) {
        ImageStatistics stats = gt.getStatistics();
        // A maximum of 1 marks a binary mask, so EXO is dropped, ISL becomes 1 and BG keeps its 0.
        if (stats.max == 1) {
            map.remove(GT.EXO);
            map.put(GT.ISL, 1);
        }
    }
}
