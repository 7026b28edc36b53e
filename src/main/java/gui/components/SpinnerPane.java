package gui.components;

import zaltetra.Configuration;
import zaltetra.Key;
import zaltetra.Parameters;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/*
 * A Parameter Spinner Combo that couples a JLabel, a Spinner and a units label. The 'key' parameter must correspond to the
 * type of entry required, e.g. PIXSIZE denotes an entry describing the spatial resolution of the supplied input
 * images.
 * They are used to interact with configuration values that have a numeric range.
 */
public class SpinnerPane {
    private JPanel pane = new JPanel(new MigLayout("ins 0"));
    private Spinner spinner;

    /**
     * Constructor for a <code>SpinnerPane</code> object that requires parameterisation with
     * the parent configuration object, the specific key that describes the required behaviour
     * and the units description string.
     *
     * @param prompt the label text shown before the spinner
     * @param conf parent configuration instance, which may be altered directly through the
     *             SpinnerPane
     * @param spinner the spinner object which defines the modifiable range and expected modifier values
     * @param key the enum which flags the type of parameterisation to be modified via the
     *            SpinnerPane
     * @param units the expected units description label
     */
    public SpinnerPane(String prompt, final Configuration conf, Spinner spinner, final Key key, String units) {
        // The spinner's editor must be a JSpinner.NumberEditor, or the cast below throws
        // ClassCastException during construction.
        JLabel label = new JLabel(prompt);
        pane.add(label);
        // Every change is stored in Parameters under key. Only PIXSIZE and THRDIAM are also pushed
        // into the configuration.
        spinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                double val = spinner.get();
                switch (key) {
                case PIXSIZE:
                    conf.dXpixNorm(val);
                    break;
                case THRDIAM:
                    conf.thrDiam(val);
                    break;
                default:
                    break;
                }
                Parameters.setDouble(key, val);
            }
        });

        // Pass the value typed into the editor to the spinner when the editor loses focus
        JSpinner.NumberEditor numEditor = (JSpinner.NumberEditor) spinner.getEditor();
        final JTextField editor = numEditor.getTextField();
        editor.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                String str = editor.getText().trim();
                try { // in the editor's format, grouping included
                    // NumberFormat parses the leading number and ignores the rest, so "2.5 um"
                    // gives 2.5, and "1,200" gives 1200 with comma grouping. Text that does not
                    // start with a number throws ParseException.
                    double val = numEditor.getFormat().parse(str).doubleValue();
                    spinner.set(val);
                } catch (ParseException ex) {
                    // not a number: the spinner keeps its value
                }
            }
        });

        this.spinner = spinner;
        pane.add(spinner);
        pane.add(new JLabel(units), "wrap 1");
    }

    public JPanel getPane() {
        return pane;
    }

    public Spinner getSpinner() {
        return spinner;
    }

}
