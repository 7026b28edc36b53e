package zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Prefs;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ZalteTraTest {

    private static void collect(Container c, List<AbstractButton> buttons) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton)
                buttons.add((AbstractButton) child);
            if (child instanceof Container)
                collect((Container) child, buttons);
        }
    }

    @Test
    public void pluginOpensTheDialogAndWritesTheConfiguration() throws Exception {
        Prefs.blackBackground = true;
        Path conf = Paths.get(IJ.getDirectory("imagej"), "ZalteTra.conf");
        Files.createDirectories(conf.getParent());
        Files.deleteIfExists(conf);

        SwingUtilities.invokeAndWait(() -> IJ.runPlugIn("zaltetra.ZalteTra", ""));

        JDialog dialog = null;
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isVisible() && StrDefs.PANE_TITLE.equals(((JDialog) w).getTitle()))
                dialog = (JDialog) w;
        assertTrue("ZalteTra dialog is shown", dialog != null);
        List<AbstractButton> buttons = new ArrayList<>();
        collect(dialog.getContentPane(), buttons);
        List<String> modes = new ArrayList<>();
        for (AbstractButton b : buttons)
            if (b instanceof JRadioButton)
                modes.add(b.getText());
        assertEquals(List.of("Training", "Validation", "Analysis", "Purity"), modes);
        assertTrue(buttons.stream().anyMatch(b -> "Analyze".equals(b.getText())));

        String text = new String(Files.readAllBytes(conf));
        assertTrue(text, text.contains("gc.pottsWeight = 30"));
        assertTrue(text, text.contains("param.histogramNBins = 15"));
        dialog.dispose();
    }
}
