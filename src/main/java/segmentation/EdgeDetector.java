package segmentation;

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import util.RGB2gray;

/**
 * Edge strength of an image, for the edge term of the graph cut.
 */
public class EdgeDetector {

    /**
     * @param img RGB image or stack of the three channels
     * @param sigma sigma of the Gaussian blur before the gradient
     * @param thr relative edge strengths under it are set to 0
     * @return the gradient magnitude of the blurred grey image, scaled to [0,1]
     */
    public ImagePlus getEdges(ImagePlus img, double sigma, double thr) {
        ImageProcessor grey = RGB2gray.convert(img).getProcessor();
        new GaussianBlur().blurGaussian(grey, sigma, sigma, 0.002);
        int w = grey.getWidth();
        int h = grey.getHeight();
        FloatProcessor edges = new FloatProcessor(w, h);
        double max = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double gx = grey.getf(Math.min(x + 1, w - 1), y) - grey.getf(Math.max(x - 1, 0), y);
                double gy = grey.getf(x, Math.min(y + 1, h - 1)) - grey.getf(x, Math.max(y - 1, 0));
                double g = Math.sqrt(gx * gx + gy * gy);
                edges.setf(x, y, (float) g);
                max = Math.max(max, g);
            }
        for (int i = 0; i < w * h; i++) {
            double e = max > 0 ? edges.getf(i) / max : 0;
            edges.setf(i, e < thr ? 0f : (float) e);
        }
        return new ImagePlus(img.getTitle(), edges);
    }
}
