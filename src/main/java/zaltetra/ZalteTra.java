package zaltetra;

import gui.GUIWindow;

import ij.plugin.PlugIn;

/**
 * The ImageJ command "ZalteTra": opens the dialog from which all modes start.
 */
public class ZalteTra implements PlugIn {

    @Override
    public void run(String arg) {
        // commons-configuration loads its classes through the context class loader,
        // which must see the plug-in's jars
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        Parameters params = new Parameters();
        Configuration conf = new Configuration("ZalteTra.conf");
        Parameters.configure(conf);
        new GUIWindow(params, conf, RunningMode.ANALYSIS);
    }
}
