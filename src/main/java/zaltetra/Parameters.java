package zaltetra;

import histogram.HistogramChart;

import ij.Prefs;

import imgreader.DataAccess;

import java.awt.Color;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The parameterisation of a ZalteTra session: a data source (path and pattern)
 * per key, and the flags and values that the processing reads.
 */
public class Parameters {

    /** Values kept across ImageJ sessions, in ImageJ's preferences. */
    public static class Storage {
        private static final String PREFIX = "zaltetra.";

        public String getString(Key key, String defaultValue) {
            return Prefs.get(PREFIX + key.name(), defaultValue);
        }

        public void putString(Key key, String value) {
            Prefs.set(PREFIX + key.name(), value);
            Prefs.savePreferences();
        }
    }

    public static final Storage storage = new Storage();

    private static final Map<Key, DataAccess> data = new EnumMap<>(Key.class);
    private static final Map<Key, Double> values = new EnumMap<>(Key.class);

    static {
        for (Key key : Key.values())
            data.put(key, new DataAccess(""));
    }

    // Flags that ZalteTra.conf and zaltetra_params.txt also set
    public static boolean prenormalized = false;
    public static boolean showNormalized = false;
    public static boolean dropBlue = true;
    public static boolean saveProbabs = false;
    public static boolean resizeBeforeNormalization = false;
    public static boolean saveNormalized = false;
    public static boolean useProbMap = true;
    public static boolean edges = true;
    public static boolean isletsSampler = true;

    // State of the running job
    public static boolean doResize = false;
    public static boolean classifierConfirmed = false;
    public static boolean classifierOwriteCheck = false;
    public static boolean useClassifier = true;
    public static boolean useGC = true;
    public static boolean useSingleDir = false;
    public static boolean test = false;

    // Image processing
    public static boolean invertedFlow = false;
    public static boolean lightBackground = true;
    public static int crop = 0;
    public static int subsampling = 1;
    public static int fgInc = 2;
    public static int bgInc = 10;
    public static int extend = 50;
    public static double bgRadius = 50;

    // Histogram layout of the Ricordi CSV and of the charts
    public static int ricordiNBins = 15;
    public static int ricordiBinWidth = 50;
    public static int ricordiOffset = 0;

    // Colours of the validation map
    public static Color tp = Color.GREEN;
    public static Color tn = Color.BLACK;
    public static Color fp = Color.RED;
    public static Color fn = Color.BLUE;

    public static String operator = storage.getString(Key.OPERATOR, "");
    public static String note = "";

    /**
     * Takes the flags and the histogram layout from the configuration file.
     *
     * @param conf the configuration (ZalteTra.conf)
     */
    public static void configure(Configuration conf) {
        prenormalized = conf.prenormalized();
        showNormalized = conf.showNormalized();
        dropBlue = conf.dropBlue();
        saveProbabs = conf.saveProbabs();
        resizeBeforeNormalization = conf.resizeBeforeNormalization();
        saveNormalized = conf.saveNormalized();
        useProbMap = conf.useProbMap();
        edges = conf.edges();
        ricordiNBins = conf.nBins();
        ricordiBinWidth = conf.binWidth();
        ricordiOffset = conf.ricordiOffset();
        GT.resetMap();
    }

    public static DataAccess getData(Key key) {
        return data.get(key);
    }

    public static String getPath(Key key) {
        return data.get(key).getPath();
    }

    public static void setPath(Key key, String path) {
        data.get(key).setPath(path);
    }

    public static String getPattern(Key key) {
        return data.get(key).getPattern();
    }

    public static void setPattern(Key key, String pattern) {
        data.get(key).setPattern(pattern);
    }

    public static void setDouble(Key key, double value) {
        values.put(key, value);
    }

    /** @return the bin labels of the islet diameter histograms */
    public static List<String> ricordiLabels() {
        return new HistogramChart.Params()
                .setNBins(ricordiNBins)
                .setBinWidth(ricordiBinWidth)
                .setOffset(ricordiOffset)
                .binLabels();
    }
}
