package gui.components;

import ij.IJ;

import zaltetra.RunningMode;

import javax.swing.JButton;

/**
 *
 * Implementation of the <code>JButton</code> class to describe the main
 * 'Start' button
 *
 */
@SuppressWarnings("serial")
public class StartButton extends JButton {
    public StartButton(String text) {
        super(text);
    }

    /**
     * Enables the button with appropriate text
     *
     */
    public void enable(RunningMode mode) {
        setEnabled(true);
        setText(mode.startStr());
    }

    /**
     * Re-enables the button with the start text before the completion message is shown.
     */
    public void finished(RunningMode mode) {
        enable(mode);
        IJ.showMessage(mode.finishedStr());
    }

    /**
     * Prepares the button once a job has been launched
     */
    public void disable(RunningMode mode) {
        // The run text is set first, and the button stays disabled until enable or finished is
        // called.
        setText(mode.runStr());
        setEnabled(false);
    }


}
