package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A row of the dialog: the mode buttons, or the start and about buttons.
 */
@SuppressWarnings("serial")
public class RadioButtons extends JPanel {

    public RadioButtons() {
        setLayout(new MigLayout("ins 0", "[grow, fill]"));
    }

    /**
     * Lays out the start button beside the about button.
     *
     * @param start the start button
     * @param about the about button
     */
    public void vSetup(JButton start, JButton about) {
        add(start, "growx, push");
        add(about);
    }
}
