package inputprocessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import weka.classifiers.AbstractClassifier;

/**
 * Reads a classifier saved by the training (serialized, gzipped when the file name ends with .gz).
 */
public class ClassifierLoader {

    public AbstractClassifier getClassifier(String path) throws IOException, ClassNotFoundException {
        // The stream is picked by file name alone, so a gzipped model must end in .gz and a plain
        // one must not, or deserialization fails with an IOException.
        try (InputStream file = new FileInputStream(path);
             ObjectInputStream ois = new ObjectInputStream(path.endsWith(".gz") ? new GZIPInputStream(file) : file)) {
            // Any other serialized object than an AbstractClassifier ends in a ClassCastException
            // here.
            return (AbstractClassifier) ois.readObject();
        }
    }
}
