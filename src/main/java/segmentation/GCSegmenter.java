package segmentation;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayDeque;

/**
 * Two-label graph-cut segmentation of an islet probability map: the exact
 * minimum of the energy over the 4-connected pixel grid, found by the
 * Boykov-Kolmogorov max-flow algorithm on arrays indexed by pixel.
 * <p>
 * Data term: dataWeight*255*(1-p) for the label islet, dataWeight*255*p for
 * background. Between 4-neighbours of different labels: pottsWeight, plus
 * edgeWeight*(1-e) when an edge image is given, e being the larger edge
 * strength of the two pixels.
 */
public class GCSegmenter {
    private static final byte FREE = 0, SOURCE = 1, SINK = 2;
    private static final int TERMINAL = 4, ORPHAN = 5, NONE = -1;
    private static final int INFINITE_DIST = Integer.MAX_VALUE;

    private final float dataWeight;
    private final float pottsWeight;
    private final float edgeWeight;

    private int width, height;
    /** Residual capacity of the edge from pixel p in direction d (left, right, up, down) at p*4+d */
    private double[] rc;
    /** Residual terminal capacity: positive from the source (islet), negative to the sink */
    private double[] tr;
    private byte[] tree;
    /** Direction from a node to its parent, TERMINAL, ORPHAN or NONE */
    private int[] parent;
    private int[] ts;
    private int[] dist;
    private boolean[] active;
    private final ArrayDeque<Integer> activeQueue = new ArrayDeque<>();
    private final ArrayDeque<Integer> orphans = new ArrayDeque<>();
    private int time;

    public GCSegmenter(float dataWeight, float pottsWeight, float edgeWeight) {
        this.dataWeight = dataWeight;
        this.pottsWeight = pottsWeight;
        this.edgeWeight = edgeWeight;
    }

    /**
     * @param probabilities islet probability in slice 1 (float in [0,1], or 8-bit divided by 255)
     * @param edges edge strength in [0,1], or null
     * @return 8-bit image, 0 where the cut says islet and 255 elsewhere
     */
    public ImagePlus apply(ImagePlus probabilities, ImagePlus edges) {
        ImageProcessor ip = probabilities.getStack().getProcessor(1);
        ImageProcessor ep = edges != null ? edges.getProcessor() : null;
        width = ip.getWidth();
        height = ip.getHeight();
        int n = width * height;
        double scale = ip.getBitDepth() == 8 ? 255.0 : 1.0;
        rc = new double[4 * n];
        tr = new double[n];
        for (int p = 0; p < n; p++) {
            double prob = ip.getf(p) / scale;
            // cutting the source link labels p background, the sink link islet
            tr[p] = dataWeight * 255 * prob - dataWeight * 255 * (1 - prob);
            for (int d = 0; d < 4; d++) {
                int q = neighbour(p, d);
                if (q < 0)
                    continue;
                double w = pottsWeight;
                if (ep != null)
                    w += edgeWeight * (1 - Math.max(ep.getf(p), ep.getf(q)));
                rc[4 * p + d] = w;
            }
        }
        maxflow();
        ByteProcessor result = new ByteProcessor(width, height);
        for (int p = 0; p < n; p++)
            result.set(p, tree[p] == SOURCE ? 0 : 255);
        return new ImagePlus(probabilities.getTitle(), result);
    }

    private int neighbour(int p, int d) {
        int x = p % width;
        switch (d) {
        case 0: return x > 0 ? p - 1 : -1;
        case 1: return x < width - 1 ? p + 1 : -1;
        case 2: return p >= width ? p - width : -1;
        default: return p < width * (height - 1) ? p + width : -1;
        }
    }

    private void activate(int p) {
        if (!active[p]) {
            active[p] = true;
            activeQueue.addLast(p);
        }
    }

    private void maxflow() {
        int n = tr.length;
        tree = new byte[n];
        parent = new int[n];
        ts = new int[n];
        dist = new int[n];
        active = new boolean[n];
        activeQueue.clear();
        orphans.clear();
        time = 0;
        for (int p = 0; p < n; p++) {
            parent[p] = NONE;
            if (tr[p] != 0) {
                tree[p] = tr[p] > 0 ? SOURCE : SINK;
                parent[p] = TERMINAL;
                dist[p] = 1;
                activate(p);
            }
        }
        int current = -1;
        while (true) {
            int p = current;
            if (p < 0 || tree[p] == FREE) {
                p = -1;
                while (!activeQueue.isEmpty()) {
                    int q = activeQueue.pollFirst();
                    active[q] = false;
                    if (tree[q] != FREE) {
                        p = q;
                        break;
                    }
                }
                if (p < 0)
                    break;
            }
            // grow the tree of p until it meets the other tree
            int from = -1, dir = -1;
            for (int d = 0; d < 4 && from < 0; d++) {
                int q = neighbour(p, d);
                if (q < 0)
                    continue;
                boolean open = tree[p] == SOURCE ? rc[4 * p + d] > 0 : rc[4 * q + (d ^ 1)] > 0;
                if (!open)
                    continue;
                if (tree[q] == FREE) {
                    tree[q] = tree[p];
                    parent[q] = d ^ 1;
                    ts[q] = ts[p];
                    dist[q] = dist[p] + 1;
                    activate(q);
                } else if (tree[q] != tree[p]) {
                    if (tree[p] == SOURCE) {
                        from = p;
                        dir = d;
                    } else {
                        from = q;
                        dir = d ^ 1;
                    }
                } else if (ts[q] <= ts[p] && dist[q] > dist[p]) {
                    parent[q] = d ^ 1;
                    ts[q] = ts[p];
                    dist[q] = dist[p] + 1;
                }
            }
            time++;
            if (from >= 0) {
                current = p;
                augment(from, dir);
                adoptOrphans();
            } else {
                current = -1;
            }
        }
    }

    /** Pushes the bottleneck flow along the path through the edge from -> neighbour(from, dir). */
    private void augment(int from, int dir) {
        int to = neighbour(from, dir);
        double bottleneck = rc[4 * from + dir];
        int x;
        for (x = from; parent[x] != TERMINAL; x = neighbour(x, parent[x]))
            bottleneck = Math.min(bottleneck, rc[4 * neighbour(x, parent[x]) + (parent[x] ^ 1)]);
        bottleneck = Math.min(bottleneck, tr[x]);
        for (x = to; parent[x] != TERMINAL; x = neighbour(x, parent[x]))
            bottleneck = Math.min(bottleneck, rc[4 * x + parent[x]]);
        bottleneck = Math.min(bottleneck, -tr[x]);

        rc[4 * from + dir] -= bottleneck;
        rc[4 * to + (dir ^ 1)] += bottleneck;
        for (x = from; ; ) {
            int a = parent[x];
            if (a == TERMINAL) {
                tr[x] -= bottleneck;
                if (tr[x] == 0)
                    makeOrphan(x, false);
                break;
            }
            int y = neighbour(x, a);
            rc[4 * y + (a ^ 1)] -= bottleneck;
            rc[4 * x + a] += bottleneck;
            if (rc[4 * y + (a ^ 1)] == 0)
                makeOrphan(x, false);
            x = y;
        }
        for (x = to; ; ) {
            int a = parent[x];
            if (a == TERMINAL) {
                tr[x] += bottleneck;
                if (tr[x] == 0)
                    makeOrphan(x, false);
                break;
            }
            int y = neighbour(x, a);
            rc[4 * x + a] -= bottleneck;
            rc[4 * y + (a ^ 1)] += bottleneck;
            if (rc[4 * x + a] == 0)
                makeOrphan(x, false);
            x = y;
        }
    }

    private void makeOrphan(int x, boolean front) {
        parent[x] = ORPHAN;
        if (front)
            orphans.addFirst(x);
        else
            orphans.addLast(x);
    }

    /** Residual capacity of the edge that links x to its neighbour in direction d, towards the terminal of x's tree. */
    private double towardsTree(int x, int d, int q) {
        return tree[x] == SOURCE ? rc[4 * q + (d ^ 1)] : rc[4 * x + d];
    }

    private void adoptOrphans() {
        while (!orphans.isEmpty()) {
            int x = orphans.pollFirst();
            int best = NONE;
            int bestDist = INFINITE_DIST;
            for (int d = 0; d < 4; d++) {
                int q = neighbour(x, d);
                if (q < 0 || tree[q] != tree[x] || towardsTree(x, d, q) <= 0)
                    continue;
                // does q's path lead to a terminal?
                int count = 0;
                int j = q;
                while (true) {
                    if (ts[j] == time) {
                        count += dist[j];
                        break;
                    }
                    int a = parent[j];
                    count++;
                    if (a == TERMINAL) {
                        ts[j] = time;
                        dist[j] = 1;
                        break;
                    }
                    if (a == ORPHAN || a == NONE) {
                        count = INFINITE_DIST;
                        break;
                    }
                    j = neighbour(j, a);
                }
                if (count < INFINITE_DIST) {
                    if (count < bestDist) {
                        best = d;
                        bestDist = count;
                    }
                    for (j = q; ts[j] != time; j = neighbour(j, parent[j])) {
                        ts[j] = time;
                        dist[j] = count--;
                    }
                }
            }
            if (best != NONE) {
                parent[x] = best;
                ts[x] = time;
                dist[x] = bestDist + 1;
                continue;
            }
            // no parent: x becomes free, its children orphans
            for (int d = 0; d < 4; d++) {
                int q = neighbour(x, d);
                if (q < 0 || tree[q] != tree[x])
                    continue;
                if (towardsTree(x, d, q) > 0)
                    activate(q);
                if (parent[q] == (d ^ 1))
                    makeOrphan(q, true);
            }
            tree[x] = FREE;
            parent[x] = NONE;
        }
    }
}
