/*
 * Drives the plug-in's Swing dialog: each test builds the UI on the event thread with
 * invokeAndWait, finds the dialog by its title and walks its components to gather buttons. One
 * test runs the plug-in through ImageJ and checks the mode buttons and the configuration file it
 * writes. Another checks that a training which fails to pair images leaves the Train button
 * usable. The last checks how a spinner pane parses typed text when focus is lost.
 */
package zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.GUIWindow;
import gui.components.Spinner;
import gui.components.SpinnerPane;

import ij.IJ;
import ij.Prefs;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ZalteTraTest {

    /**
     * Every Swing component is a Container, so the walk also descends into buttons and collects
     * buttons at any depth in component order.
     */
    private static void collect(Container c, List<AbstractButton> buttons) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton)
                buttons.add((AbstractButton) child);
            if (child instanceof Container)
                collect((Container) child, buttons);
        }
    }

    /**
     * Returns the last visible match from Window.getWindows, or null; dialogs disposed by earlier
     * tests are no longer visible and so are skipped.
     */
    private static JDialog shownDialog() {
        JDialog dialog = null;
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isVisible() && StrDefs.PANE_TITLE.equals(((JDialog) w).getTitle()))
                dialog = (JDialog) w;
        return dialog;
    }

    @Test
    public void pluginOpensTheDialogAndWritesTheConfiguration() throws Exception {
        Prefs.blackBackground = true;
        Path conf = Paths.get(IJ.getDirectory("imagej"), "ZalteTra.conf");
        Files.createDirectories(conf.getParent());
        // Deleting the file makes the later check read a file written during this run.
        Files.deleteIfExists(conf);

        // invokeAndWait returns only after the plug-in call has run on the event thread, so the
        // dialog can be looked up straight after.
        SwingUtilities.invokeAndWait(() -> IJ.runPlugIn("zaltetra.ZalteTra", ""));

        JDialog dialog = shownDialog();
        assertTrue("ZalteTra dialog is shown", dialog != null);
        List<AbstractButton> buttons = new ArrayList<>();
        collect(dialog.getContentPane(), buttons);
        List<String> modes = new ArrayList<>();
        for (AbstractButton b : buttons)
            if (b instanceof JRadioButton)
                modes.add(b.getText());
        // Radio buttons are collected in component order.
        assertEquals(List.of("Training", "Validation", "Analysis", "Purity"), modes);
        assertTrue(buttons.stream().anyMatch(b -> "Analyze".equals(b.getText())));

        String text = new String(Files.readAllBytes(conf));
        assertTrue(text, text.contains("gc.pottsWeight = 30"));
        assertTrue(text, text.contains("param.histogramNBins = 15"));
        dialog.dispose();
    }

    @Test
    public void dialogStartsInItsModeAndCanStartAgainAfterUnreadableImages() throws Exception {
        Configuration conf = TestImages.setUp();
        // GUIWindow is given TRAINING, and the Training radio button is expected to be selected.
        SwingUtilities.invokeAndWait(() -> new GUIWindow(new Parameters(), conf, RunningMode.TRAINING));
        JDialog dialog = shownDialog();
        List<AbstractButton> buttons = new ArrayList<>();
        collect(dialog.getContentPane(), buttons);
        assertTrue(buttons.stream().anyMatch(b -> "Training".equals(b.getText()) && b.isSelected()));
        AbstractButton train = buttons.stream().filter(b -> "Train".equals(b.getText())).findFirst().get();

        // a training whose images cannot be paired with their masks leaves the dialog ready to start again
        Path dir = Files.createTempDirectory("unpaired");
        TestImages.writeTrainingSet(dir.resolve("images"), dir.resolve("gt"));
        // b_gt.png is left without its image, so the pairing fails.
        Files.delete(dir.resolve("images").resolve("b.png")); // a mask without its image
        Parameters.setPath(Key.IN_TRAINING, dir.resolve("images").toString());
        Parameters.setPath(Key.GT_DIR, dir.resolve("gt").toString());
        Parameters.setPath(Key.CLASSIFIER_NAME, dir.resolve("islets.model").toString());
        SwingUtilities.invokeAndWait(train::doClick);
        // Read right after the click handler returns: the button must show Train again and be
        // enabled.
        assertEquals("Train", train.getText());
        assertTrue(train.isEnabled());
        dialog.dispose();
    }

    @Test
    public void spinnersTakeTheEditorsFormat() throws Exception {
        Configuration conf = TestImages.setUp();
        Spinner spinner = new Spinner(0, 0, 10000, 1);
        new SpinnerPane("Islet size>", conf, spinner, Key.THRDIAM, "µm");
        JTextField editor = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        try {
            for (String typed : new String[] {"1,500", "abc"}) // grouped as the editor shows it, then no number
                SwingUtilities.invokeAndWait(() -> {
                    editor.setText(typed);
                    // Only SpinnerPane's own listeners, whose class names start with its name as
                    // nested classes' names do, receive the event; the editor's other listeners
                    // are left out.
                    for (FocusListener l : editor.getFocusListeners())
                        if (l.getClass().getName().startsWith(SpinnerPane.class.getName()))
                            l.focusLost(new FocusEvent(editor, FocusEvent.FOCUS_LOST));
                });
            // "abc" is not a number, so the value parsed from "1,500" must remain.
            assertEquals(1500, spinner.get(), 0);
            // The pane also writes the value into the configuration.
            assertEquals(1500, conf.thrDiam(), 0);
        } finally {
            // Resets the configuration value even when an assertion fails, so later tests do not
            // see 1500.
            conf.thrDiam(0);
        }
    }
}
