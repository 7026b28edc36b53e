/*
 * Builds a titled status panel whose second row holds a "Files" label and two initially empty
 * labels for a file number and a file name. The panel is laid out in three columns, and setTitle
 * can later replace the heading text.
 */
package gui.components;

import zaltetra.Key;
import zaltetra.Parameters;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/*
 * Object responsible for viewing file progress
 */
public class AnalysisStatusPane extends JPanel {
    private static final long serialVersionUID = 1L;
    private final int dirFieldWidth = 30;
    private Parameters params;
    private String titleStr;
    private JLabel title;
    private JLabel fileNo;
    private JLabel fileName;
    private Map<JTextField, Key> pathMap = new HashMap<JTextField, Key>();

    public AnalysisStatusPane(Parameters params, String titleStr) {
        title = new JLabel(titleStr);
        this.params = params;
        this.titleStr = titleStr;
        // Of the three columns, only the third grows and fills, so the file name label takes any
        // spare width.
        setLayout(new MigLayout("", "[][][grow, fill]"));
        // The title spans all three columns and wraps, which starts the file row on a new line.
        add(title, "growx, span 3, push, wrap");
        JLabel files = new JLabel("Files");
        add(files);
        fileNo = new JLabel();
        add(fileNo);
        fileName = new JLabel();
        add(fileName, "growx, push, wrap");
    }

    /**
     * Only the label text changes here, and the titleStr field keeps the constructor's value.
     */
    public void setTitle(String titleStr) {
        title.setText(titleStr);
    }
}
