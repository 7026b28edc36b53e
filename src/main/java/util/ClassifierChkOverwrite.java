/*
 * Decides whether a chosen classifier file may be used. With the overwrite check on, an existing
 * file needs a yes in a confirmation dialog, a folder is refused with a warning, and a missing
 * path is accepted. With the check off, any existing path is accepted and a missing one raises an
 * error.
 */
package util;

import ij.IJ;

import zaltetra.Parameters;
import zaltetra.StrDefs;

import java.io.File;

import javax.swing.JOptionPane;

public class ClassifierChkOverwrite {
    private static boolean fileSelectCheck(File file) {
        boolean acceptFile=false;
        if (file.exists()) {
            if (file.isFile()) {
                int dialogButton = JOptionPane.YES_NO_OPTION;
                int dialogResult = JOptionPane.showConfirmDialog (null, StrDefs.WARN_OWRITE_CLASSIFIER,
                        StrDefs.WARNING, dialogButton);
                if(dialogResult == JOptionPane.YES_OPTION)  acceptFile = true;
                else acceptFile = false;
            }
            else if (file.isDirectory()) {
                // acceptFile stays false here, so picking a folder returns false.
                JOptionPane.showMessageDialog(null, StrDefs.WARN_FOLDER_SEL, StrDefs.WARNING, JOptionPane.WARNING_MESSAGE);
            }
        }
        else acceptFile = true;

        return acceptFile;
    }
    
    public static boolean checkFile (File file) {
        boolean accept=false;
        
        if (Parameters.classifierOwriteCheck) accept = fileSelectCheck(file);
        else {
            if (!file.exists()) IJ.error(StrDefs.SEL_EXISTING);
            else accept=true;
        }
        
        return accept;
    }
}
