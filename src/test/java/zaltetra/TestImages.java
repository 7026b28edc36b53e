package zaltetra;

import gui.components.StartButton;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import inputprocessor.Processor;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

/**
 * Draws micrographs and ground-truth masks for the tests: a light background,
 * yellowish exocrine tissue and red islets, with a little noise.
 */
public class TestImages {
    public static final Color BACKGROUND = new Color(235, 228, 215);
    public static final Color EXOCRINE = new Color(205, 175, 120);
    public static final Color ISLET = new Color(175, 45, 40);

    /** Islets as {x, y, radius} and exocrine blocks as {x, y, w, h} */
    public static ImagePlus[] draw(String name, int w, int h, int[][] islets, int[][] exocrine, long seed) {
        ColorProcessor cp = new ColorProcessor(w, h);
        ByteProcessor gt = new ByteProcessor(w, h);
        cp.setColor(BACKGROUND);
        cp.fill();
        for (int[] e : exocrine) {
            cp.setColor(EXOCRINE);
            cp.setRoi(e[0], e[1], e[2], e[3]);
            cp.fill();
            // In the mask, exocrine is 127, islets 255 and background 0. Islets are drawn last, so
            // they win where they overlap exocrine.
            gt.setValue(127);
            gt.setRoi(e[0], e[1], e[2], e[3]);
            gt.fill();
        }
        for (int[] i : islets) {
            cp.setColor(ISLET);
            cp.fillOval(i[0] - i[2], i[1] - i[2], 2 * i[2], 2 * i[2]);
            gt.setValue(255);
            gt.fillOval(i[0] - i[2], i[1] - i[2], 2 * i[2], 2 * i[2]);
        }
        // This clears the rectangle left by the last fill so the returned images carry none.
        cp.resetRoi();
        gt.resetRoi();
        // A fixed seed makes every run draw identical pixels.
        Random random = new Random(seed);
        int[] rgb = new int[3];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                cp.getPixel(x, y, rgb);
                for (int c = 0; c < 3; c++)
                    rgb[c] = Math.max(0, Math.min(255, rgb[c] + random.nextInt(11) - 5));
                cp.putPixel(x, y, rgb);
            }
        return new ImagePlus[] {new ImagePlus(name, cp), new ImagePlus(name + "_gt", gt)};
    }

    public static void save(ImagePlus[] imageAndGt, Path imgDir, Path gtDir) throws Exception {
        Files.createDirectories(imgDir);
        Files.createDirectories(gtDir);
        // Images and masks go to separate folders. A mask's name is its image's name plus "_gt".
        IJ.save(imageAndGt[0], imgDir.resolve(imageAndGt[0].getTitle() + ".png").toString());
        IJ.save(imageAndGt[1], gtDir.resolve(imageAndGt[1].getTitle() + ".png").toString());
    }

    /** Two images with three islets each and their masks */
    public static void writeTrainingSet(Path imgDir, Path gtDir) throws Exception {
        // Islets are {x, y, radius} and exocrine blocks are {x, y, w, h}, all inside 160 x 120.
        save(draw("a", 160, 120, new int[][] {{40, 40, 12}, {110, 80, 9}, {120, 30, 6}},
                new int[][] {{10, 80, 50, 30}, {70, 10, 30, 20}}, 1), imgDir, gtDir);
        save(draw("b", 160, 120, new int[][] {{50, 80, 10}, {120, 40, 14}, {90, 95, 7}},
                new int[][] {{5, 5, 40, 30}, {100, 70, 50, 20}}, 2), imgDir, gtDir);
    }

    /** Sets ImageJ and the parameters up as the plug-in does, with ImageJ's folder as ZalteTra.conf's place. */
    public static Configuration setUp() throws Exception {
        Prefs.blackBackground = true;
        Parameters.test = false;
        // The configuration file goes in this folder, so the folder must exist first.
        Files.createDirectories(Path.of(IJ.getDirectory("imagej")));
        Configuration conf = new Configuration("ZalteTra.conf");
        Parameters.configure(conf);
        return conf;
    }

    /** Trains a classifier as the Training job does, through Processor and its TrainingWorker. */
    public static void train(Path imgDir, Path gtDir, Path model) throws Exception {
        WindowManager.closeAllWindows(); // as GUIWindow does before starting
        Parameters.setPath(Key.IN_TRAINING, imgDir.toString());
        Parameters.setPath(Key.GT_DIR, gtDir.toString());
        Parameters.setPath(Key.CLASSIFIER_NAME, model.toString());
        Processor processor = new Processor(RunningMode.TRAINING);
        IsletPlus img = processor.getGTandImg();
        Processor.TrainingWorker worker = processor.new TrainingWorker(new StartButton("Train"), img);
        // get waits for the worker to finish, so the model is in place when train returns. Any
        // failure surfaces here.
        worker.execute();
        worker.get();
    }
}
