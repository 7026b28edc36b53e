/*
 * Keeps the plugin's settings in a properties file under the ImageJ install directory and hands
 * them out as typed values. The constructor loads the file through an auto-saving builder and,
 * when the file is empty or absent, seeds it with the default constants. Each getter reads its key
 * and, when the key is missing or won't convert, returns the matching default and writes it back,
 * so the file fills in over time. The two setters write straight into the same config object. If
 * loading fails, an in-memory config is used instead, and its getters start from the defaults.
 */
package zaltetra;

import ij.IJ;

import java.io.File;
import java.nio.file.Paths;
import java.util.NoSuchElementException;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConversionException;

public class Configuration {
    
    // Default values
    private final boolean prenormalized = false;
    private final boolean showNormalized = false;
    private final boolean dropBlue = true;
    private final boolean saveProbabs = false;
    private final boolean resizeBeforeNormalization = false;
    private final boolean saveNormalized = false;
    private final boolean useProbMap  = true;
    private final boolean useEdges  = true;
    
    private final float gcDataWeight = 0.5f;
    private final float gcPottsWeight = 30;
    private final float gcEdgeWeight = 80;
    
    /**
     * Defaults for the two keys initConfig does not seed; they reach the config only through the
     * getters' fallback or the setters.
     */
    private final double thrDiam = 0;
    private final double dXpixNorm = 1;
    private final float optMagnif = 1;
    private final int ricordiNBins = 15;
    private final int ricordiBinWidth = 50;
    private final int ricordiOffset = 0;
    
    // Configuration options
    private static final String IMG_PRENORMALIZED = "image.prenormalized";
    private static final String CNF_SHOW_NORMALIZED = "config.showNormalized";
    private static final String IMG_DROPBLUE = "image.dropBlue";
    private static final String DEBUG_SAVE_PROBABS = "debug.saveProbabs";
    private static final String TRAINING_RESIZE_BEFORE_NORMALIZATION = "training.resizeBeforeNormalization";
    private static final String DEBUG_SAVE_NORMALIZED = "debug.saveNormalized";
    private static final String CNF_USE_PROBABILITY_MAP = "config.useProbabilityMap";
    private static final String CNF_USE_EDGES = "config.useEdges";
    
    private static final String GC_DATAWEIGHT = "gc.dataWeight";
    private static final String GC_POTTSWEIGHT = "gc.pottsWeight";
    private static final String GC_EDGEWEIGHT = "gc.edgeWeight";

    private static final String PARAM_OPT_MAGNIF = "param.optMagnif";
    private static final String PARAM_HISTOGRAM_NBINS = "param.histogramNBins";
    private static final String PARAM_HISTOGRAM_BINWIDTH = "param.ricordiBinWidth";
    private static final String PARAM_HISTOGRAM_OFFSET = "param.ricordiOffset"; 
    private static final String PARAM_PIXSIZE = "param.pixsize";
    private static final String PARAM_THRDIAM = "param.thrdiam";

    /**
     * Path as passed in, relative to the ImageJ directory; the resolved location is built only in
     * the constructor.
     */
    String path;
    
    /**
     * Shared by every getter and setter; both constructor branches assign it, so methods can rely
     * on it once construction ends.
     */
    PropertiesConfiguration config = null;
    
    public Configuration(String path) {
        org.apache.commons.configuration2.builder.fluent.Parameters params = new org.apache.commons.configuration2.builder.fluent.Parameters();
        
        this.path = path;
        String ijPath = IJ.getDirectory("imagej");
        // Resolves the given path against the ImageJ install directory, so a bare file name lands
        // directly in that directory.
        String confPath = Paths.get(ijPath, path).toString();
        
        // The third argument, allowFailOnInit, makes a missing file load as an empty configuration
        // instead of throwing, which lets the isEmpty check below handle a first run.
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class, null, true).configure(params.fileBased().setFile(new File(confPath)));
        // With auto-save, every setProperty is saved to the file at once, including the defaults
        // written by initConfig and by the getters.
        builder.setAutoSave(true);
        
        try
        {
            config = (PropertiesConfiguration)builder.getConfiguration();
                        
            // Seeding happens only for a wholly empty file; a file holding just some keys is kept
            // as is, and its gaps are filled by the getters on first read.
            if (config.isEmpty()) {
                initConfig(config);
            }            
        }
        catch(ConfigurationException cex)
        {
            System.out.println(cex.getMessage());
            config = new PropertiesConfiguration(); // the defaults, for this session only
        }
    }
    
    /**
     * Writes the default of every key except the threshold diameter and pixel size; with auto-save
     * on, each call here saves the file.
     */
    private void initConfig(AbstractConfiguration config) {
        // boolean parameters
        config.setProperty(IMG_PRENORMALIZED, prenormalized);
        config.setProperty(IMG_DROPBLUE, dropBlue);
        config.setProperty(CNF_SHOW_NORMALIZED, showNormalized);
        config.setProperty(CNF_USE_PROBABILITY_MAP, useProbMap);
        config.setProperty(CNF_USE_EDGES, useEdges);
        config.setProperty(DEBUG_SAVE_PROBABS, saveProbabs);
        config.setProperty(DEBUG_SAVE_NORMALIZED, saveNormalized);
        config.setProperty(TRAINING_RESIZE_BEFORE_NORMALIZATION, resizeBeforeNormalization);
        
        // GC parameters
        config.setProperty(GC_DATAWEIGHT, gcDataWeight);
        config.setProperty(GC_POTTSWEIGHT, gcPottsWeight);
        config.setProperty(GC_EDGEWEIGHT, gcEdgeWeight);
        
        // Other algo parameters
        config.setProperty(PARAM_OPT_MAGNIF, optMagnif);
        config.setProperty(PARAM_HISTOGRAM_NBINS, ricordiNBins);
        config.setProperty(PARAM_HISTOGRAM_BINWIDTH, ricordiBinWidth);
        config.setProperty(PARAM_HISTOGRAM_OFFSET, ricordiOffset);
        
    }
    
    /**
     * Catches any exception, so an unreadable value yields the default just as a missing key does;
     * writing it back means the next read finds a value and, with auto-save, the file gains the
     * key.
     */
    private boolean getBoolean(String key, boolean defaultVal) {
        try {
            return config.getBoolean(key);
        } catch (Exception e) {
            // Errore di lettura
            config.setProperty(key, defaultVal);
            return defaultVal;
        }
    }
    
    /**
     * Unlike getBoolean, only conversion failures and missing keys fall back to the default here
     * and in the double and int readers; any other exception reaches the caller.
     */
    private float getFloatParam(String key, float defaultVal) {
        try {
            return config.getFloat(key);
        } catch (ConversionException | NoSuchElementException e) {
            // Errore di lettura
            config.setProperty(key, defaultVal);
            return defaultVal;
        }
    }
    
    private double getDoubleParam(String key, double defaultVal) {
        try {
            return config.getDouble(key);
        } catch (ConversionException | NoSuchElementException e) {
            // Errore di lettura
            config.setProperty(key, defaultVal);
            return defaultVal;
        }
    }
    
    private int getIntParam(String key, int defaultVal) {
        try {
            return config.getInt(key);
        } catch (ConversionException | NoSuchElementException e) {
            // Errore di lettura
            config.setProperty(key, defaultVal);
            return defaultVal;
        }
    }
    
    public boolean prenormalized() {
        return getBoolean(IMG_PRENORMALIZED, prenormalized);
    }
    
    public boolean showNormalized() {
        return getBoolean(CNF_SHOW_NORMALIZED, showNormalized);
    }
    
    public boolean dropBlue() {
        return getBoolean(IMG_DROPBLUE, dropBlue);
    }

    public boolean saveProbabs() {
        return getBoolean(DEBUG_SAVE_PROBABS, saveProbabs);
    }
    
    public boolean resizeBeforeNormalization() {
        return getBoolean(TRAINING_RESIZE_BEFORE_NORMALIZATION, resizeBeforeNormalization);
    }
    
    public boolean saveNormalized() {
        return getBoolean(DEBUG_SAVE_NORMALIZED, saveNormalized);
    }
    
    public boolean useProbMap() {
        return getBoolean(CNF_USE_PROBABILITY_MAP, useProbMap);
    }
    
    public boolean edges() {
        return getBoolean(CNF_USE_EDGES, useEdges);
    }
    
    /**
     * The three gc weights fall back to 0.5, 30 and 80 when missing or unconvertible.
     */
    public float gcDataWeight() {
        return getFloatParam(GC_DATAWEIGHT, gcDataWeight);
    }
    
    public float gcPottsWeight() {
        return getFloatParam(GC_POTTSWEIGHT, gcPottsWeight);
    }
    
    public float gcEdgeWeight() {
        return getFloatParam(GC_EDGEWEIGHT, gcEdgeWeight);
    }
    
    public double thrDiam() {
        return getDoubleParam(PARAM_THRDIAM, thrDiam);
    }
    
    /**
     * Stores the threshold diameter under param.thrdiam; with auto-save it is persisted at once,
     * and later thrDiam() reads return it.
     */
    public void thrDiam(double value) {
        config.setProperty(PARAM_THRDIAM, value);
    }
    
    public double dXpixNorm() {
        return getDoubleParam(PARAM_PIXSIZE, dXpixNorm);
    }
    
    /**
     * Stores the pixel size under param.pixsize, which dXpixNorm() reads back.
     */
    public void dXpixNorm(double value) {
        config.setProperty(PARAM_PIXSIZE, value);
    }
    
    /**
     * Read as a float through getFloatParam and widened to double, so the value carries only float
     * precision.
     */
    public double optMagnif() {
        return getFloatParam(PARAM_OPT_MAGNIF, optMagnif);
    }
    
    /**
     * Bin count, bin width and offset fall back to 15, 50 and 0 when missing or unconvertible.
     */
    public int nBins() {
        return getIntParam(PARAM_HISTOGRAM_NBINS, ricordiNBins);
    }
    
    public int binWidth() {
        return getIntParam(PARAM_HISTOGRAM_BINWIDTH, ricordiBinWidth);
    }
        
    public int ricordiOffset() {
        return getIntParam(PARAM_HISTOGRAM_OFFSET, ricordiOffset);
    }
    
}
