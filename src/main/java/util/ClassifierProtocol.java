/*
 * Writes a CSV protocol that records which ground-truth slice label belongs to each training image
 * of a classifier. writePreamble builds the file name from the classifier file name and the
 * current minute. It then appends rows for version, classifier, folder, operator, date, time and
 * an Image/GT heading. Both write overloads call it first, then add one title/label row per image,
 * pairing images with ground-truth slices by position.
 */
package util;

import ij.ImagePlus;
import ij.ImageStack;

import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.StrDefs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class ClassifierProtocol {
    private static void writeString(String label, String value, String fn) {

        List<String> values = new ArrayList<>();
        values.add(label);
        values.add(value);
        // Each two-cell row goes to ResultWriter under the classifier key and protocol file name
        // fn.
        ResultWriter.csvClassifier(values, Key.CLASSIFIER_NAME, fn);
    }
    
    private static void writeDate(Date date, String fn) {
        // Optional passes the label cell through unchanged; FmtDate renders the Date cell as
        // two-digit day and month and four-digit year.
        CellProcessor[] processor = new CellProcessor[] {
            new Optional(),
            new FmtDate("dd.MM.yyyy"),
        };
        
        List<Object> list = new ArrayList<>();
        list.add("Date:");
        list.add(date);
        ResultWriter.csvClassifierWrite(processor, list, Key.CLASSIFIER_NAME, fn);
    }
    
    private static void writeTime(Date date, String fn) {
        CellProcessor[] processor = new CellProcessor[] {
            new Optional(),
            new FmtDate("HH:mm"),
        };
        
        List<Object> list = new ArrayList<>();
        list.add("Time:");
        list.add(date);
        ResultWriter.csvClassifierWrite(processor, list, Key.CLASSIFIER_NAME, fn);
    }
    
    private static String writePreamble() {
        Path path = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME));
        String classifier = path.getFileName().toString();
        // The stamp only resolves to the minute, so two protocols for the same classifier in one
        // minute get the same name, e.g. classifier file cls.model gives
        // cls.model_protocol_yyyyMMdd_HHmm.csv.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
        // One Date instance feeds the file name and the Date and Time rows, so all three agree.
        Date date = new Date();
        String fn = classifier + "_protocol_" + dateFormat.format(date) + ".csv";
        
        writeString("ZalteTra version:", StrDefs.VERSION, fn);
        writeString("Classifier:", classifier, fn);
        writeString("Path:", path.getParent().toString(), fn);
        writeString("Operator:", Parameters.operator, fn);
        writeDate(date, fn);
        writeTime(date, fn);
        writeString("Image", "GT", fn);
        return fn;
    }

    public static void write(Key key, List<ImagePlus> img, ImagePlus gt) {
        String fn = writePreamble();
        // The loop holds the list's lock so threads synchronizing on it cannot change it
        // mid-iteration. The i-th image takes ground-truth label i, so gtLabels needs at least as
        // many entries as img.
        synchronized(img) {
            Iterator<ImagePlus> it = img.iterator();
            String[] gtLabels = gt.getStack().getSliceLabels();
            int i = 0;
            
            while (it.hasNext()) {
                ImagePlus image = it.next();
                String title = image.getTitle();
                writeString(title, gtLabels[i++], fn);
            }
        }
    }
    
    public static void write(Key key, IsletPlus img, ImagePlus gt) {
        String fn = writePreamble();
        synchronized(img) {
            String[] gtLabels = gt.getStack().getSliceLabels();
            
            ImageStack stack = img.getStack();
            for (int i=0; i < stack.size(); i++) {
                // Stack slice numbers start at 1 while the label array starts at 0, hence i+1 here
                // and i for gtLabels.
                String title = stack.getSliceLabel(i+1);
                writeString(title, gtLabels[i], fn);
            }
        }
    }
    
}
