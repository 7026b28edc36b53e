/*
 * Builds a Swing dialog in which the user picks a running mode (training, validation, analysis or
 * purity), input, ground-truth and output folders, a classifier path, pixel size, islet size
 * threshold and an operator name, and then starts the processor for that mode. The mode
 * radio-button listeners write the shared `mode` field, reload parameters for that mode's
 * directory, swap the card of output panes and rebind the input pane's key. The start button
 * routes through actionPerformed to startComputation, which dispatches on `mode`. Training goes
 * through confirmClassifier, then Processor.getGTandImg, then a confirmation dialog whose button
 * launches the training worker. Most state is shared through static Parameters fields and paths
 * stored under Key values.
 */
package gui;

import gui.components.PathSelectionPane;
import gui.components.RadioButtons;
import gui.components.Spinner;
import gui.components.SpinnerPane;
import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import inputprocessor.AVProcessor;
import inputprocessor.Processor;
import inputprocessor.PurityProcessor;

import zaltetra.Configuration;
import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.StrDefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import util.ClassifierChkOverwrite;
import util.ParamReader;

public class GUIWindow extends JDialog implements ActionListener {

    /**
     * Shown by confirmClassifier when training images and GT files share one directory and no GT
     * pattern is set to tell them apart.
     */
    private static String SAME_DIR_ERROR = "<html>Images and GT files reside in the same dir.<br>" + "Specify the GT selection pattern</html>";
    /**
     * Labels for the four mode radio buttons.
     */
    private static String TRAINING = "Training";
    private static String ANALYSIS = "Analysis";
    private static String EVALUATION = "Validation";
    private static String PURITY = "Purity";
    private static final long serialVersionUID = 1L;
    private Parameters params;
    private Configuration config;
    private Processor processor;
    private RadioButtons startinfo;
    /**
     * Read by startComputation and by the training confirmation listener. It starts at ANALYSIS to
     * match btnAnalysis being selected initially; the constructor clicks another mode button when
     * it is given a different mode.
     */
    private RunningMode mode = RunningMode.ANALYSIS;// current running mode (varies with the buttons)
    /**
     * Disabled by startComputation when a run begins and re-enabled on each abort path in this
     * class; it is also handed to the processors.
     */
    private StartButton startBtn = new StartButton("Analyze");
    private JButton infoBtn = new JButton("About");
    private JRadioButton btnTraining = new JRadioButton(TRAINING);
    private JRadioButton btnAnalysis = new JRadioButton(ANALYSIS, true);
    private JRadioButton btnValidation = new JRadioButton(EVALUATION);
    private JRadioButton btnPurity = new JRadioButton(PURITY);
    /**
     * Output and label panes. labelDirSel and validationLabelDirSel stay null when
     * Parameters.useSingleDir is set, so the mode listeners null-check them.
     */
    private PathSelectionPane fileDirSel;
    private PathSelectionPane labelDirSel;
    private PathSelectionPane resultDirSel;
    private PathSelectionPane validationLabelDirSel;
    private PathSelectionPane resultDir_V;
    private PathSelectionPane resultPurity;
    /**
     * Holds the pixel size and islet size spinners; assigned in getParamPane and made visible only
     * by the analysis listener.
     */
    private JPanel spinners;

    /**
     * Brings the current ImageJ image window to the front. If there is no current image, it brings
     * forward the window titled with the training data's old title; with neither, nothing happens.
     */
    private void windowToFront(Parameters p) {
        String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
        ImagePlus cur = WindowManager.getCurrentImage();
        if (cur != null) {
            WindowManager.toFront((Frame) WindowManager.getWindow(cur.getTitle()));
        } else if (!oldTitle.isEmpty()) {
            WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
        }
    }

    /**
     * Opens a non-modal confirmation dialog, so startComputation returns before the user answers.
     * Training starts only when "use data" is clicked; cancelling re-enables the start button and
     * cancels the processor that startComputation created.
     */
    private void startTraining(IsletPlus img) {
        // CONFIRM SELECTION
        final JDialog dialog = new JDialog((Frame) null, "Confirm data", false);
        Container cp = dialog.getContentPane();
        cp.setLayout(new BorderLayout());
        JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
        cp.add(l, BorderLayout.NORTH);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        JButton useData = new JButton(StrDefs.USE_DATA);
        useData.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                // The dialog is non-modal, so the user may switch modes while it is open; in that
                // case confirming just closes the dialog without training.
                if (mode == RunningMode.TRAINING) {
                    Processor.TrainingWorker trainingWorker = processor.new TrainingWorker(startBtn, img);
                    trainingWorker.execute();
                }
            }
        });
        p.add(useData);
        JButton no = new JButton(StrDefs.CANCEL_SEL);

        no.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startBtn.enable(RunningMode.TRAINING);
                processor.cancel();
                dialog.dispose();
            }
        });
        p.add(no);
        cp.add(p, BorderLayout.SOUTH);
        dialog.pack();

        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * Asks once before overwriting an existing classifier, then rejects a training setup whose GT
     * files cannot be told apart from the images. Callers rely on Parameters.classifierConfirmed,
     * which ends up false whenever the result is false.
     */
    private boolean confirmClassifier() {
        boolean result = true;
        // next check if classifier exists
        boolean exist = Files.exists(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)), LinkOption.NOFOLLOW_LINKS);
        // The existence check does not follow symlinks. Once confirmed, the flag stays true, so
        // later runs skip the question and go to the else branch. A missing file also counts as
        // confirmed because nothing would be overwritten.
        if (exist && !Parameters.classifierConfirmed) {
            Parameters.classifierConfirmed = ClassifierChkOverwrite.checkFile(new File(Parameters.getPath(Key.CLASSIFIER_NAME)));
        } else { // either a new classifier file has been
            // selected or the user has
            // confirmed
            // overwriting the classifier
            Parameters.classifierConfirmed = true;
        }
        // For example, with useSingleDir startComputation copies IN_TRAINING into GT_DIR, so the
        // paths are equal and the GT pattern must be non-empty; otherwise the run is refused and
        // the start button is re-enabled.
        if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) && Parameters.getPattern(Key.GT_DIR).equals("")) {
            IJ.error("Error", SAME_DIR_ERROR);
            Parameters.classifierConfirmed = false;
            result = false;
            startBtn.enable(RunningMode.TRAINING);
        }
        return result;
    }

    /**
     * Closes every ImageJ window, turns the start button into its stop state, then runs the work
     * for the current mode; each abort path re-enables the button.
     */
    private void startComputation() {
        WindowManager.closeAllWindows();
        startBtn.disable(mode);// switch from start to stop
        switch (mode) {
            case ANALYSIS:
                new AVProcessor(mode, this.config, this.startBtn).run();
                break;
            case TRAINING:
                // This copy makes the two paths equal, which makes confirmClassifier demand a GT
                // pattern.
                if (Parameters.useSingleDir) {// in single dir the same directory will be used for GT images and images
                    // for training
                    Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
                }
                this.confirmClassifier();
                // This reads the flag rather than the return value; both carry the same outcome,
                // since a failed check sets the flag false.
                if (!Parameters.classifierConfirmed) { // probably user clicked "NO" in the dialog above -> abort
                    startBtn.enable(mode);
                    break;
                }
                windowToFront(params);
                this.processor = new Processor(mode);
                IsletPlus img;
                // A read failure raises IllegalStateException; it is handled like a null image by
                // re-enabling the start button and stopping.
                try {
                    img = this.processor.getGTandImg();
                } catch (IllegalStateException e) { // the images could not be read; the reader has said why
                    img = null;
                }
                if (img != null) {
                    this.startTraining(img);
                } else {
                    startBtn.enable(mode);
                    return;
                }
                break;
            case VALIDATION:
                if (Parameters.useSingleDir) {// in single dir the same directory will be used for GT images and images
                    // for validation
                    Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_EVAL));
                }
                // Copied on every run, so validation reads whatever folder the output pane holds
                // at start time, not the value set in the constructor.
                Parameters.setPath(Key.VALIDATION_DIR, Parameters.getPath(Key.OUTPUT_DIR)); // the output pane sets OUTPUT_DIR
                new AVProcessor(mode, this.config, this.startBtn).run();
                break;
            case PURITY:
                new PurityProcessor(this.config, this.startBtn).run();
                break;
            default:
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the start button registers this object as its listener; the mode and About buttons
        // use their own anonymous listeners.
        if (e.getSource() == this.startBtn) {
            this.startComputation();
        }
    }

    /**
     * Points the pane at CLASSIFIER_NAME when that file exists, otherwise at OLD_CLASSIFIER_NAME.
     * If neither exists, it reports an error and leaves the pane unchanged.
     */
    private void testExistClassifier(PathSelectionPane pane) {
        File newClasf = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
        File oldClasf = new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
        if (!newClasf.exists() && !oldClasf.exists()) {
            IJ.error("You have to select an existing classifier!");
        } else {
            pane.setPath(newClasf.exists() ? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME);
        }
    }

    /**
     * Builds the spinner row and the operator field. The spinners field is assigned here, so this
     * must run before any mode listener toggles its visibility.
     */
    private JPanel getParamPane() {
        JPanel pane = new JPanel();
        pane.setLayout(new MigLayout("ins 0, wrap 1", "[left, grow, fill, push]"));
        spinners = new JPanel(new MigLayout("ins 0", "[center, grow][center, grow]"));

        // Pixel size starts from the configuration and ranges from 0.00 to 9.99 in steps of 0.01,
        // displayed with two decimals; the islet size threshold ranges from 0 to 1000 in steps of
        // 1.
        SpinnerPane pixSizeSpinner = new SpinnerPane("Pixel size:", this.config, new Spinner(this.config.dXpixNorm(), 0.0, 9.99, 0.01)
                .setFormat("#0.00"), Key.PIXSIZE, "µm");
        JPanel pixSizePane = pixSizeSpinner.getPane();

        JPanel thrDiamPane = new SpinnerPane("Islet size>", this.config, new Spinner(this.config.thrDiam(), 0.0, 1000.0, 1.0),
                Key.THRDIAM, "µm").getPane();
        spinners.add(pixSizePane);
        spinners.add(thrDiamPane);
        pane.add(spinners);
        JPanel opPane = new JPanel(new MigLayout("ins 0", "[][grow, fill, push]"));
        opPane.add(new JLabel("Operator"), "");

        final JTextField op = new JTextField(Parameters.operator);
        // The operator name is committed only when the field loses focus, both to
        // Parameters.operator and to persistent storage under Key.OPERATOR, not on each keystroke.
        op.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                String o = op.getText();
                Parameters.operator = o;
                Parameters.storage.putString(Key.OPERATOR, o);
            }

        });

        opPane.add(op, "growx, push");
        pane.add(opPane);
        return pane;
    }

    /**
     * Sets the format locale and look and feel, loads parameters for the starting mode, seeds the
     * GT and validation paths, builds the dialog, and finally clicks the button of the requested
     * mode.
     */
    public GUIWindow(Parameters params, Configuration c, RunningMode m) {
        this.params = params;
        this.config = c;
        // Forces English number formatting, so decimals are formatted with a dot, for example 0.25
        // rather than 0,25, whatever the system locale.
        Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);
        try {
            // Set cross-platform Java L&F (also called "Metal")
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
            // A look-and-feel failure is only printed; the dialog is still built with the current
            // look and feel.
            e1.printStackTrace();
        }

        ParamReader.readParams(m.dirIn());

        String classifier = StrDefs.CLASSIFIER_READ;

        // Defaults: GT files live with the training images, and validation results go to the
        // output folder under the pattern "val".
        Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));

        Parameters.setPath(Key.VALIDATION_DIR, Parameters.getPath(Key.OUTPUT_DIR));
        Parameters.setPattern(Key.VALIDATION_DIR, "val");

        // The components are placed in this separately created dialog, not in the GUIWindow
        // instance, which serves as the start button listener and state holder.
        JDialog pane = new JDialog();
        pane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
        pane.setTitle(StrDefs.PANE_TITLE);

        // modeGroup makes the four buttons mutually exclusive; modeSel is the component that
        // displays them.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(this.btnTraining);
        modeGroup.add(this.btnValidation);
        modeGroup.add(this.btnAnalysis);
        modeGroup.add(this.btnPurity);
        RadioButtons modeSel = new RadioButtons();
        modeSel.add(this.btnTraining);
        modeSel.add(this.btnValidation);
        modeSel.add(this.btnAnalysis);
        modeSel.add(this.btnPurity);

        pane.add(modeSel);

        // Picks the input path key for the starting mode. Purity shares IN_ANALYSIS with analysis,
        // and any other mode throws.
        Key key = null;

        boolean fileSel = false;
        switch (m) {
            case ANALYSIS:
                key = Key.IN_ANALYSIS;
                break;
            case TRAINING:
                key = Key.IN_TRAINING;
                break;
            case VALIDATION:
                key = Key.IN_EVAL;
                break;
            case PURITY:
                key = Key.IN_ANALYSIS;
                break;
            default:
                throw new IllegalStateException("defaultMode not defined");
        }

        // With a single directory, the input pane gets an extra GT pattern field, because GT files
        // are picked from the image folder by pattern.
        if (Parameters.useSingleDir) {
            this.fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel, "GT pattern");
        } else {
            this.fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel);
        }
        pane.add(this.fileDirSel);
        pane.add(this.getParamPane());

        // Starts with the read title; the training listener switches it to the write title.
        PathSelectionPane classifierSel = new PathSelectionPane(params, classifier, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP,
                true);
        pane.add(classifierSel);

        // Output for Analysis
        this.resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_A, Key.OUTPUT_DIR, "", StrDefs.OUTPUT_PATH_TIP,
                false);
        // The three output panes all edit Key.OUTPUT_DIR and sit on different cards; the training
        // card has no output pane.
        this.resultDir_V = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_V, Key.OUTPUT_DIR, "", StrDefs.OUTPUT_PATH_TIP, false);
        this.resultPurity = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER_P, Key.OUTPUT_DIR, "", StrDefs.OUTPUT_PATH_TIP, false);
        CardLayout cards = new CardLayout();
        // Each card is registered under its RunningMode's toString, so cards.show(panels,
        // mode.toString()) selects the card for the current mode.
        JPanel panels = new JPanel(cards);

        JPanel analysisCard = new JPanel();
        analysisCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
        JPanel trainingCard = new JPanel();
        trainingCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
        JPanel validationCard = new JPanel();
        validationCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
        JPanel purityCard = new JPanel();
        purityCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        if (!Parameters.useSingleDir) {// if we have a combined directory for
            // training, gt will be selected in the images dir
            this.labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
            // Both label panes edit Key.GT_DIR, one on the training card and one on the validation
            // card.
            this.validationLabelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
            trainingCard.add(this.labelDirSel);
            validationCard.add(this.validationLabelDirSel);
        } else {
            // validationLabelDirSel keeps its null default here as well.
            this.labelDirSel = null;
        }
        JLabel text = new JLabel(StrDefs.HELP_CONTOURS);
        text.setLayout(new MigLayout("ins 0", ""));

        analysisCard.add(this.resultDirSel);
        analysisCard.add(text);

        validationCard.add(this.resultDir_V);
        purityCard.add(this.resultPurity);
        // one card per running mode
        panels.add(analysisCard, RunningMode.ANALYSIS.toString());
        panels.add(trainingCard, RunningMode.TRAINING.toString());
        panels.add(validationCard, RunningMode.VALIDATION.toString());
        panels.add(purityCard, RunningMode.PURITY.toString());

        pane.add(panels);

        this.startBtn.setBackground(Color.GREEN);

        // A second RadioButtons panel lays out the start and About buttons.
        this.startinfo = new RadioButtons();
        this.startBtn.addActionListener(this);
        this.startinfo.vSetup(this.startBtn, this.infoBtn);
        pane.add(this.startinfo);

        pane.pack();
        // Shows the card for ANALYSIS, the initial value of mode; the doClick calls below switch
        // it for other starting modes.
        cards.show(panels, this.mode.toString());
        pane.setVisible(true);

        // Analysis mode: no resizing and no overwrite check. The spinners are shown, and the
        // classifier pane is set to read and pointed at an existing file.
        this.btnAnalysis.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mode = RunningMode.ANALYSIS;
                Parameters.doResize = false;
                ParamReader.readParams(mode.dirIn());
                spinners.setVisible(true);
                Parameters.classifierOwriteCheck = false;
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
                classifierSel.setVisible(true);
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                testExistClassifier(classifierSel);
                fileDirSel.setKey(Key.IN_ANALYSIS);
                cards.show(panels, mode.toString());
                startBtn.setText(mode.startStr());
            }
        });
        // Purity mode uses the same input key as analysis but hides both the spinners and the
        // classifier pane.
        this.btnPurity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mode = RunningMode.PURITY;
                Parameters.doResize = false;
                ParamReader.readParams(mode.dirIn());
                spinners.setVisible(false);
                Parameters.classifierOwriteCheck = false;
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
                classifierSel.setVisible(false);
                fileDirSel.setKey(Key.IN_ANALYSIS);
                cards.show(panels, mode.toString());
                startBtn.setText(mode.startStr());
            }
        });
        // Training mode: resizing is on unless the islets sampler is used, and classifier
        // overwriting must be confirmed. The label pane, if present, gets its GT pattern.
        this.btnTraining.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mode = RunningMode.TRAINING;
                ParamReader.readParams(mode.dirIn());
                spinners.setVisible(false);
                Parameters.classifierOwriteCheck = true;// when training,
                // overwriting the
                // classifier must be
                // confirmed
                Parameters.doResize = !Parameters.isletsSampler;
                fileDirSel.setKey(Key.IN_TRAINING);
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
                if (labelDirSel != null) {
                    labelDirSel.setGTPattern(Key.GT_DIR);
                }
                classifierSel.setVisible(true);
                classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
                cards.show(panels, mode.toString());
                startBtn.setText(mode.startStr());
            }
        });
        this.btnValidation.addActionListener(new ActionListener() {
            // Validation
            @Override
            public void actionPerformed(ActionEvent e) {

                mode = RunningMode.VALIDATION;
                // Validation mode: no resizing and no overwrite check. It reads an existing
                // classifier and takes the evaluation input key.
                Parameters.doResize = false;
                ParamReader.readParams(mode.dirIn());
                // preparation for validation:
                spinners.setVisible(false);
                Parameters.classifierOwriteCheck = false;
                classifierSel.setVisible(true);
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
                testExistClassifier(classifierSel);
                fileDirSel.setKey(Key.IN_EVAL);

                if (validationLabelDirSel != null) {
                    validationLabelDirSel.setGTPattern(Key.GT_DIR);
                }

                cards.show(panels, mode.toString());
                startBtn.setText(mode.startStr());
            }
        });
        this.infoBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the About text in an ImageJ message box.
                IJ.showMessage("About", StrDefs.ABOUT);
            }
        });
        // the dialog starts in the mode it was given, as if its button had been clicked
        if (m == RunningMode.TRAINING) this.btnTraining.doClick();
        else if (m == RunningMode.VALIDATION) this.btnValidation.doClick();
        else if (m == RunningMode.PURITY) this.btnPurity.doClick();
    }

}
