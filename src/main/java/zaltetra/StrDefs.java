/*
 * Holds the texts of the ZalteTra dialog (titles, labels, tooltips, confirmations and warnings)
 * and the name prefixes of result files, all as compile-time constants. VERSION is built into
 * PANE_TITLE and ABOUT, so changing it updates both. RunningMode reads FINISHED_T as the training
 * mode's finished text.
 */
package zaltetra;

/**
 * String constants of the user interface and of the result files.
 */
public class StrDefs {
    /**
     * Because VERSION is a constant expression, PANE_TITLE and ABOUT are compile-time constants
     * too, so classes that read them have the text copied in when they are compiled.
     */
    public static final String VERSION = "1.0";
    public static final String PANE_TITLE = "ZalteTra " + VERSION;
    /**
     * Swing components render text that starts with <html> as HTML, so <br> splits this text into
     * three lines.
     */
    public static final String ABOUT = "<html>ZalteTra " + VERSION + "<br>"
            + "Measures pancreatic islets in colour micrographs:<br>"
            + "Training, Analysis, Validation and Purity.</html>";

    public static final String INPUT_FOLDER_A = "Input images folder";
    public static final String INPUT_FOLDER_TV = "Input images folder (with ground truth)";
    public static final String LABEL_FOLDER = "Ground truth folder";
    public static final String LABEL_PATH_TOOLTIP = "Click to select the folder of the ground-truth masks";
    public static final String OUTPUT_FOLDER_A = "Analysis output folder";
    public static final String OUTPUT_FOLDER_V = "Validation output folder";
    public static final String OUTPUT_FOLDER_P = "Purity output folder";
    public static final String OUTPUT_PATH_TIP = "Click to select the folder where results are written";
    public static final String CLASSIFIER_READ = "Classifier";
    public static final String CLASSIFIER_WRITE = "Classifier to write";
    public static final String CLASSIFIER_SEL_TOOLTIP = "Click to select the classifier file";
    public static final String PATTERN_TIP_TEXT = "Only file names containing this text (comma separated) are used";
    public static final String HELP_CONTOURS = "<html>Left click on the image: show/hide contours<br>"
            + "Right click: exclude/include the image in the statistics</html>";

    public static final String CONFIRM_DATA_SEL = "Use these images and ground truth for training?";
    public static final String USE_DATA = "Use data";
    public static final String CANCEL_SEL = "Cancel";
    /**
     * RunningMode.TRAINING uses this constant as its finished text, while the other modes give
     * theirs as literals.
     */
    public static final String FINISHED_T = "Training finished";

    public static final String WARNING = "Warning";
    public static final String WARN_OWRITE_CLASSIFIER = "The classifier file exists. Overwrite it?";
    public static final String WARN_FOLDER_SEL = "Select a file, not a folder";
    public static final String SEL_EXISTING = "Select an existing classifier file";
    public static final String INCORRECT_LABEL_COUNT = "The number of images and of ground-truth images differ";
    /**
     * The trailing space here and the leading space in RGB_GT_WARN2 keep a name placed between the
     * two parts apart from the surrounding words.
     */
    public static final String RGB_GT_WARN1 = "Ground truth ";
    public static final String RGB_GT_WARN2 = " is not an 8-bit image";

    public static final String ISLETS_PREFIX = "islets";
    public static final String PURITY_PREFIX = "purity";
}
