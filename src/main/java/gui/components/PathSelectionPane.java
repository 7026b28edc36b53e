package gui.components;

import ij.io.OpenDialog;

import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.StrDefs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import util.ClassifierChkOverwrite;
import util.ParamReader;

/*
 * A collated unit containing a gui component for entering the path to a given directory
 * Also encapsulates a means of restricting access to a given type of images e.g. input images vs ground truth images
 * The normal use case is separate directories containing one image type each, but the patternInput may be used
 * in order to allow for the use case of a single directory containing both inputs and ground truths
 */
public class PathSelectionPane extends JPanel {
    private static final long serialVersionUID = 1L;
    private final int dirFieldWidth = 30;
    private boolean getPath = true;  // dictates whether we are looking for a file or directory when user selects through selection list
    private boolean fileSel = false;
    private Parameters params;
    private JTextField pathField;
    private JPanel pattInPanel;
    private JPanel pattExPanel;
    private String titleStr;
    private JLabel title;
    private Key key;
    private String pattern;
    private String exPatt;
    /**
     * Pattern fields are keyed by their label text, so an exPatt equal to the pattern label would
     * replace the first field in this map.
     */
    private Map<String, JTextField> patternMap = new HashMap<String, JTextField>();

    /**
     * Mouse listener invoked when modifying input directory or ground truth directory selection
     */
    public MouseInputAdapter pathListener = new MouseInputAdapter() {
        // Path panes accept files or directories, and a chosen file is reduced to its parent
        // directory.
        public void mouseClicked(MouseEvent e) {
            click(e, true);
        }
    };
    /**
     * Focus listener, used to tie the data source and the parameterization instance together when modifying input or
     * ground truth patterns
     */
    public FocusAdapter pattInListener = new FocusAdapter() {
        // Stores under whichever key the pane holds when focus is lost, so it follows later setKey
        // calls.
        public void focusLost(FocusEvent e) {
            JTextField src = (JTextField) e.getSource();
            String text = src.getText();
            Parameters.setPattern(key, text);
        }
    };
    /**
     * Focus listener, used to store the ground truth pattern when its field loses focus
     */
    public FocusAdapter pattExListener = new FocusAdapter() {
        // Always stores under GT_DIR, whatever key the pane currently shows.
        public void focusLost(FocusEvent e) {
            JTextField src = (JTextField) e.getSource();
            String text = src.getText();
            Parameters.setPattern(Key.GT_DIR, text);
        }
    };
    /**
     * Mouse listener invoked when selecting a file
     */
    public MouseInputAdapter fileListener = new MouseInputAdapter() {
        // File panes accept files only and go through the classifier overwrite check.
        public void mouseClicked(MouseEvent e) {
            click(e, false);
        }
    };

    private void setImageFileFilter(JFileChooser chooser) {
        // These filters are only offered. click selects the accept-all filter as the default.
        FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
        chooser.addChoosableFileFilter(filter);
        filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
        chooser.addChoosableFileFilter(filter);
        filter = new FileNameExtensionFilter("PNG file", "png");
        chooser.addChoosableFileFilter(filter);
    }

    public PathSelectionPane(Parameters params, String titleStr, Key key, String pathTiptext, boolean fileSel) {
        // The default pattern label is "Pattern", and no ground truth pattern field is built.
        this(params, titleStr, key, "Pattern", pathTiptext, fileSel, "");
    }

    public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext, boolean fileSel) {
        this(params, titleStr, key, pattern, pathTiptext, fileSel, "");
    }

    /**
     * Constructor for a <code>PathSelectionPane</code>
     *
     * @param params the parameterisation instance that this pane can modify
     * @param titleStr the title of the pane to view
     * @param key the identifier for the path the parameterisation object maintains
     *            and updates when interacting with the supplied JTextField
     * @param pattern the synchronised pattern matching string held in the parameterization
     *                instance, accepting user changes when the supplied JTextField is rendered inactive
     * @param exPatt label of the ground truth pattern field, empty for none
     * @param pathTiptext tooltip for selecting the path
     * @param fileSel pane is for file selection rather than a directory
     */
    public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext, boolean fileSel, String exPatt) {
        this.params = params;
        this.titleStr = titleStr;
        this.key = key;
        this.fileSel = fileSel;
        this.pattern = pattern;
        this.exPatt = exPatt;

        // flag classifier file selection
        if (titleStr == StrDefs.CLASSIFIER_WRITE || titleStr == StrDefs.CLASSIFIER_READ) {
            getPath = false;
        }
        setLayout(new MigLayout("ins 0", "[][grow, fill]"));

        // Text field where the file path may be entered
        pathField = new JTextField(dirFieldWidth);
        pathField.setToolTipText(pathTiptext);
        if (fileSel) {
            pathField.addMouseListener(fileListener);
        } else {
            pathField.addMouseListener(pathListener);
        }
        pathField.setText(params.getPath(key));

        title = new JLabel(titleStr);
        add(title, "growx, span 2, push, wrap");
        add(pathField, "span 2, growx, push, wrap");
        
        if (!fileSel) {
            // Pattern fields exist only on directory panes. A null or empty pattern label leaves
            // pattInPanel null.
            if (pattern != null && pattern.length() > 0) {
                pattInPanel = patternFieldSetup(pattern, key);
                textFocusSetup(patternMap.get(pattern), pattInListener);
            }
            // exPatt must not be null here. An empty string means no ground truth pattern field.
            if(exPatt.length() > 0) {
                    pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
                    textFocusSetup(patternMap.get(exPatt), pattExListener);
            }
        }
    }

    /**
     * Generates a pattern entry text field for modifying the desired input and ground truth
     * source file attributes
     *
     * @param pattern the desired pattern description label
     * @param key the identifier of the pattern shown in the field
     *
     * @return the pane encapsulating the entry area
     */
    private JPanel patternFieldSetup(String pattern, Key key) {
        JPanel panel = new JPanel();
        panel.setBorder(new CompoundBorder());
        panel.setLayout(new MigLayout("ins 0", "", ""));

        JLabel pattInLabel = new JLabel(pattern);
        panel.add(pattInLabel, "");
        JTextField field = new JTextField();
        patternMap.put(pattern, field);
        field.setText(params.getPattern(key));
        field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
        panel.add(field, "growx, span, push, wrap");
        // The panel is added to this pane as its own row, as well as being returned.
        add(panel, "wrap, span, push, growx");

        return panel;
    }

    public void setKey(Key key) {
        this.key = key;

        pathField.setText(params.getPath(key));
        // Needs a field keyed by pattern, which exists only on directory panes with a non-empty
        // pattern label. Otherwise the lookup returns null.
        patternMap.get(pattern).setText(Parameters.getPattern(key));

        // With separate directories the ground truth row is only shown or hidden. With a single
        // directory its text is refreshed from GT_DIR instead.
        if (!params.useSingleDir) {
            if (pattExPanel != null) {
                // The ground truth pattern is hidden for training input
                boolean visibility = (key != Key.IN_TRAINING);
                pattExPanel.setVisible(visibility);
            }
        } else if (exPatt.length() > 0) {
            patternMap.get(exPatt).setText(Parameters.getPattern(Key.GT_DIR));
        }

    }

    public void setTitle(String titleStr) {
        title.setText(titleStr);
        this.titleStr = titleStr;
    }

    public void setPath(Key key) {
        pathField.setText(Parameters.getPath(key));
    }

    public void setGTPattern(Key key) {
        // Shows the GT_DIR pattern in the main pattern field. It has the same precondition as
        // setKey.
        patternMap.get(pattern).setText(params.getPattern(Key.GT_DIR));
    }

    private void click(MouseEvent e, boolean getPath) {
        boolean cancelled = false;
        
        try {
            // Sets the look and feel for the whole application before the chooser is built. A
            // failure is printed and the current look is kept.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch(ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
            e1.printStackTrace();
        }

        JFileChooser chooser = new JFileChooser();

        File pfile = new File(pathField.getText());
        // A missing path or a plain file opens the chooser in the parent directory. A path with no
        // parent gives null, which JFileChooser treats as its default directory.
        if (pfile.exists() && pfile.isDirectory())
            chooser.setCurrentDirectory(pfile);
        else
            chooser.setCurrentDirectory(pfile.getParentFile());
        chooser.setDialogTitle(titleStr);
        setImageFileFilter(chooser);

        // Use the 'All files' filter by default
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.setFileFilter(chooser.getAcceptAllFileFilter());

        if (getPath)
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        else
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        JTextField src = (JTextField) e.getSource();
        String path = "";
        File file;
        // The dialog reopens until a path is obtained or Cancel is pressed. A declined overwrite,
        // or any result other than approve or cancel, shows it again.
        while (path.isEmpty() && !cancelled) {
            int chooserOutput = -1;
            // A save dialog lets a file pane name a classifier file that does not exist yet.
            if (Parameters.classifierOwriteCheck && fileSel) {
                chooserOutput = chooser.showSaveDialog(chooser);
            } else {
                chooserOutput = chooser.showOpenDialog(chooser);
            }
            if (chooserOutput == JFileChooser.APPROVE_OPTION) {
                file = chooser.getSelectedFile();
                if (getPath) {
                    // Normalise path given directory if file selected
                    if (file.isFile()) {
                        // For example, choosing /data/img1.tif stores /data.
                        path = file.getParent();
                    } else {
                        path = file.toString();
                    }
                } else {
                    // Add Classifier output checking
                    Parameters.classifierConfirmed = ClassifierChkOverwrite
                            .checkFile(file);
                    // The check result is also kept in Parameters.classifierConfirmed. A refusal
                    // leaves path empty, so the dialog reopens.
                    if (Parameters.classifierConfirmed)
                        path = file.toString();
                }
                if (!path.isEmpty()) {
                    // Read before the field is overwritten, so CLASSIFIER_NAME can record the
                    // previous name.
                    String oldPath = src.getText();
                    src.setText(path);
                    Parameters.setPath(key, path);

                    // Maintain a default directory for input image file selection
                    OpenDialog.setDefaultDirectory(path);

                    // Immediately read in eval parameters if selected
                    switch (key) {
                    case IN_EVAL:
                        // Runs only after the new path has been stored under key.
                        ParamReader.readParams(key);
                        break;
                    case CLASSIFIER_NAME:
                        // Store prior classifier name
                        Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
                        break;
                    }

                    // Keep the ground truth and validation directories in sync when a single directory is used
                    if (params.useSingleDir) {
                        // IN_TRAINING and IN_EVAL set GT_DIR and fall through to the OUTPUT_DIR
                        // break. All three then set VALIDATION_DIR below, but OUTPUT_DIR leaves
                        // GT_DIR unchanged.
                        switch (key) {
                        case IN_TRAINING:
                        case IN_EVAL:
                            Parameters.setPath(Key.GT_DIR, path);
                        case OUTPUT_DIR:
                            break;
                        // continue skips the VALIDATION_DIR update. Because path is now non-empty,
                        // the loop then ends.
                        default:
                            // other keys need no syncing
                            continue;
                        }

                        Parameters.setPath(Key.VALIDATION_DIR, path);
                    }
                }
            } else if (chooserOutput == JFileChooser.CANCEL_OPTION) {
                cancelled = true;
            }
        }
    }

    /**
     * Attaches the supplied focus listener to the supplied text field
     */
    private void textFocusSetup(JTextField obj, FocusListener listener) {
        obj.addFocusListener(listener);
    }
}
