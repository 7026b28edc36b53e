/*
 * Saves ImageJ images and XChart category charts into folders taken from Parameters. Images are
 * written through FileSaver, as PNG by default or as TIFF, and are named after the image title
 * plus an optional underscore suffix. Charts are rendered to a bitmap and written as PNG into the
 * output folder.
 */
package util;

import ij.ImagePlus;
import ij.io.FileSaver;

import zaltetra.Key;
import zaltetra.Parameters;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;

public class ImageWriter {
    /**
     * toString yields the lower-case extension that goes into file names.
     */
    public enum ImgType {
        PNG("png"), TIF("tif");

        private final String type;

        private ImgType(String s) {
            type = s;
        }

        @Override
        public String toString() {
            return this.type;
        }        
    }  
    
    public static void saveImage(ImagePlus image, Key key, String suffix) {
        saveImage(image, key, suffix, ImgType.PNG);
    }
    
    public static void saveImage(ImagePlus image, Key key, String suffix, ImgType type) {
        String dir = Parameters.getPath(key);
        
        FileSaver saver = new FileSaver(image);
        String fn=image.getTitle();
        // A blank suffix (null, empty or only whitespace) keeps the plain title; e.g. title
        // islet1, suffix mask and type PNG give islet1_mask.png in the key's folder.
        if (StringUtils.isNotBlank(suffix)) {
            fn = new StringJoiner("_").add(image.getTitle()).add(suffix).toString();
        }
        Path filedir = Paths.get(dir, new StringJoiner(".").add(fn).add(type.toString()).toString());
        if (type == ImgType.PNG) 
            saver.saveAsPng(filedir.toString());
        else 
            saver.saveAsTiff(filedir.toString());        
    }
    
    public static void saveChart(CategoryChart chart, String filename, String suffix) throws IOException {
        BufferedImage image = BitmapEncoder.getBufferedImage(chart);
        String fn = FilenameUtils.removeExtension(filename);
        if (suffix!=null && !suffix.isEmpty()) fn = filename+"_" + suffix;
        else fn = filename;
        String path = Paths.get(Parameters.getPath(Key.OUTPUT_DIR), fn+".png").toString();
        // ImageIO.write returns false when no PNG writer accepts the image, and that is raised as
        // an IOException.
        if (!ImageIO.write(image, "png", new File(path) )) throw new IOException("Chart not saved");  
        
        String excl = fn+"_excl.png";
        Files.deleteIfExists(Paths.get(excl));
    }
    
}
