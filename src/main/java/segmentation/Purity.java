package segmentation;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;

/**
 * Purity of an islet preparation: k-means clustering of the pixels' colours
 * into background, exocrine tissue and islets. The background is the
 * brightest cluster; of the two others, the islets are the redder and more
 * saturated one (dithizone stains islets red).
 */
public class Purity {
    /**
     * Assignment values of the three clusters; getClusters and the pixel counts below compare
     * against ISL and EXO.
     */
    private static final int BG = 0, EXO = 127, ISL = 255;
    private static final int MAX_SAMPLES = 5000;
    private static final int SEEDS = 5;

    private final String title;
    private final int width;
    private final int height;
    private final ByteProcessor assignments;
    private long nIslet;
    private long nExo;

    /**
     * @param normalized RGB image, or stack of the three channels (values in 0..255)
     * @throws Exception when the clustering fails
     */
    public Purity(ImagePlus normalized) throws Exception {
        title = normalized.getTitle();
        width = normalized.getWidth();
        height = normalized.getHeight();
        ImageProcessor[] rgb = WekaHandler.channels(normalized);

        ArrayList<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("R"));
        attributes.add(new Attribute("G"));
        attributes.add(new Attribute("B"));
        int n = width * height;
        // Every step-th pixel is sampled, about MAX_SAMPLES in all: 200x150 = 30000 pixels gives
        // step 6 and 5000 samples; images under 5000 pixels use every pixel.
        int step = Math.max(1, n / MAX_SAMPLES);
        Instances sample = new Instances("pixels", attributes, n / step + 1);
        for (int i = 0; i < n; i += step)
            sample.add(pixel(rgb, i));

        SimpleKMeans kmeans = null;
        // k-means++ seeding: the many background pixels must not take two of the three seeds;
        // of a few seeds, the clustering with the lowest squared error, not a poor local optimum
        for (int seed = 0; seed < SEEDS; seed++) {
            SimpleKMeans candidate = new SimpleKMeans();
            candidate.setSeed(seed);
            candidate.setNumClusters(3);
            candidate.setInitializationMethod(new SelectedTag(SimpleKMeans.KMEANS_PLUS_PLUS, SimpleKMeans.TAGS_SELECTION));
            candidate.buildClusterer(sample);
            // On equal squared error the earlier seed is kept, so the result does not depend on
            // the loop running further.
            if (kmeans == null || candidate.getSquaredError() < kmeans.getSquaredError())
                kmeans = candidate;
        }

        // Cluster indices are mapped to BG, EXO and ISL once, from the centroids of the chosen
        // clustering.
        int[] label = labelClusters(kmeans.getClusterCentroids());
        assignments = new ByteProcessor(width, height);
        // All pixels are assigned, not just the sample; nIslet and nExo are counted here and never
        // reset.
        for (int i = 0; i < n; i++) {
            Instance instance = pixel(rgb, i);
            // The instance gets the attribute header the clusterer was built on.
            instance.setDataset(sample);
            int value = label[kmeans.clusterInstance(instance)];
            assignments.set(i, value);
            if (value == ISL)
                nIslet++;
            else if (value == EXO)
                nExo++;
        }
    }

    private static Instance pixel(ImageProcessor[] rgb, int i) {
        return new DenseInstance(1.0, new double[] {rgb[0].getf(i), rgb[1].getf(i), rgb[2].getf(i)});
    }

    /** @return the assignment value (BG, EXO, ISL) of each cluster */
    private static int[] labelClusters(Instances centroids) {
        int k = centroids.numInstances();
        int[] label = new int[k];
        // Background is the cluster with the largest R+G+B; on a tie the lower index wins.
        int bg = 0;
        for (int c = 1; c < k; c++)
            if (brightness(centroids.instance(c)) > brightness(centroids.instance(bg)))
                bg = c;
        // The reddest of the other clusters is the islet one; with three clusters the remaining
        // one is exocrine.
        int islet = -1;
        for (int c = 0; c < k; c++)
            if (c != bg && (islet < 0 || redness(centroids.instance(c)) > redness(centroids.instance(islet))))
                islet = c;
        for (int c = 0; c < k; c++)
            label[c] = c == bg ? BG : c == islet ? ISL : EXO;
        return label;
    }

    private static double brightness(Instance c) {
        return c.value(0) + c.value(1) + c.value(2);
    }

    /** Saturation times red chromaticity of a cluster centre */
    private static double redness(Instance c) {
        double[] hsb = RGBtoHSB.convert(c.value(0), c.value(1), c.value(2));
        // Red share of the centre times its saturation: a centre (200, 100, 100) has red share
        // 0.5. The 1e-9 floor avoids dividing by zero for a black centre.
        return hsb[1] * c.value(0) / Math.max(brightness(c), 1e-9);
    }

    /** @return 8-bit image of each pixel's cluster: 0 background, 127 exocrine, 255 islet */
    public ImagePlus getAssignments() {
        return new ImagePlus(title, assignments);
    }

    /** @return binary islet mask: 255 islet, 0 elsewhere */
    public ImagePlus getClusters() {
        ByteProcessor mask = new ByteProcessor(width, height);
        // Only islet pixels are kept; exocrine and background both become 0.
        for (int i = 0; i < width * height; i++)
            mask.set(i, assignments.get(i) == ISL ? 255 : 0);
        return new ImagePlus(title, mask);
    }

    /** @return islet pixels / (islet + exocrine pixels) */
    public double getPurity() {
        // Background is left out: 300 islet and 700 exocrine pixels give 0.3. An image without
        // islet or exocrine pixels gives 0 rather than NaN.
        return nIslet + nExo > 0 ? (double) nIslet / (nIslet + nExo) : 0;
    }
}
