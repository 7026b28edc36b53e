package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Numeric spinner over a range of doubles.
 */
@SuppressWarnings("serial")
public class Spinner extends JSpinner {

    public Spinner(double value, double min, double max, double step) {
        super(new SpinnerNumberModel(value, min, max, step));
    }

    /**
     * Sets the decimal format of the editor.
     *
     * @param format a java.text.DecimalFormat pattern
     * @return this spinner
     */
    public Spinner setFormat(String format) {
        setEditor(new JSpinner.NumberEditor(this, format));
        return this;
    }

    public double get() {
        return ((Number) getValue()).doubleValue();
    }

    public void set(double value) {
        setValue(value);
    }
}
