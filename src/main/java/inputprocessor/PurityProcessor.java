/*
 * Measures purity for every slice of an input stack in the background and shows the results. run
 * reads and shows the input, obtains the image through Processor, writes the CSV header and starts
 * PWorker. For each slice, PWorker normalizes it when needed, clusters it with Purity and saves
 * the cluster images. It then adds cluster outlines and a purity label to the shown image's
 * overlay, appends a table row saved as CSV and redraws a chart. The start button is updated when
 * the worker ends.
 */
package inputprocessor;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import gui.components.StartButton;

import histogram.PurityChart;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import imgreader.PatternList;

import zaltetra.Configuration;
import zaltetra.IsletPlus;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;
import zaltetra.StatsTable;

import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import segmentation.Purity;

import util.ImageWriter;
import util.PurityCSV;
import util.RGB2Img;

public class PurityProcessor {
    
    private class PWorker extends SwingWorker<Void,Void> {
        private int width;
        private int height;
        
        /**
         * Each call starts a new table row labelled with the image title, so rows hold one purity
         * per slice under the same label.
         */
        private void addValue(StatsTable ptable, final double purity) {
            ptable.incrementCounter();
            ptable.addLabel(img.getTitle());
            ptable.addValue("Purity", purity);
        }
        
        private Roi getLabel(double purity, double xPos, double yPos) {
            // The position is a fraction of the image size; e.g. 0.05 of a 2000-pixel width places
            // the label at x = 100.
            int x = (int)Math.round(width * xPos);
            int y = (int)Math.round(height * yPos);
            String str = String.format("Purity: %f", purity);
            
            String font = TextRoi.getFont();
            int fontSize = 36;
            int fontStyle = TextRoi.getStyle();
            // TextRoi.setFont is static, so size 36 also applies to text ROIs created later; the
            // current font name and style are kept.
            TextRoi.setFont(font, fontSize, fontStyle);
            
            TextRoi label = new TextRoi(x , y, str);
            label.setJustification(TextRoi.LEFT);            
            return label;
        }
                
        @Override
        protected Void doInBackground() throws Exception {
            // Cached for getLabel, which places labels relative to the image size.
            width = img.getWidth();
            height = img.getHeight();
           
            ImageStack stackIn = img.getStack();
            Overlay overlay = new Overlay();
            img.setOverlay(overlay);
            
            StatsTable ptable = new StatsTable();
            PurityChart chart = new PurityChart();
            RoiGetter roiGetter = new RoiGetter(overlay, thrDiam, 0);
            // Cancellation is checked only before each slice, so the slice in progress is
            // finished.
            for (int idx = 0; idx < nSlices && !isCancelled(); ++idx) {
                String sliceLabel = stackIn.getSliceLabel(idx + 1);
                IJ.showStatus("Processing " + sliceLabel);

                ImageProcessor ip = stackIn.getProcessor(idx + 1);
                ImagePlus input = new ImagePlus(sliceLabel, ip);
                
                ImagePlus normalized;
                // A new normalizer is built for every slice; prenormalized input is used as is.
                if (!Parameters.prenormalized) {
                    IsletNormalizer normalizer = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector());

                    if (Parameters.saveNormalized)
                        normalizer.setSavePath(Parameters.getPath(mode.dirIn()));                    
                    normalized = normalizer.getNormalized(input);

                    // With showNormalized, the displayed slice is replaced by an RGB version of
                    // the normalized result, converting a channel stack to a color processor when
                    // needed.
                    if (Parameters.showNormalized) {
                        ImageProcessor ipRGB = null;
                        if (!(normalized.getProcessor() instanceof ColorProcessor))
                            ipRGB = RGB2Img.stack2color(normalized.getStack());
                        else ipRGB = normalized.getProcessor();                        
                        stackIn.setProcessor(ipRGB, idx + 1);
                        input.setStack(stackIn);
                    }
                }
                else normalized = input;
                
                Purity clusterer = new Purity(normalized);
                
                // Save clustering image representation
                ClusterSaver.saveImage(clusterer.getAssignments(),
                        Parameters.getPath(mode.dirIn()), "clusters");

                ImagePlus clusters = clusterer.getClusters();

                // One RoiGetter, built with thrDiam and bound to the overlay, is updated with each
                // slice's clusters.
                roiGetter.update(clusters);
                double purity = clusterer.getPurity();

                addValue(ptable, purity);
                // The CSV is saved after every slice with the whole table rather than once at the
                // end.
                PurityCSV.saveData(normalized.getTitle(), ptable, csvFilename);
                
                ImageWriter.saveImage(clusters, Key.OUTPUT_DIR, "pur");
                Roi label = getLabel(purity, 0.05, 0.05);
                // Positioning at idx + 1 ties the label to its own slice.
                label.setPosition(idx + 1);
                overlay.add(label);

                chartFrame = chart.getChart(ptable, "Purity");
                chartFrame.setVisible(true);
                // The chart frame is added to ImageJ's window list only once; later slices only
                // refresh and show it.
                if (WindowManager.getWindow("Purity") == null)
                    WindowManager.addWindow(chartFrame);
            }
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows failures from doInBackground; success shows the finished state on the
            // button, failure re-enables it.
            try {
                get();
                startBtn.finished(mode);               
            } 
            catch (InterruptedException | ExecutionException e) {
                IJ.error(e.getCause().getMessage());
                startBtn.enable(mode);
            }
        }        
    }

    
    private final RunningMode mode = RunningMode.PURITY;

    /**
     * Threshold from the configuration, handed to the RoiGetter that builds the overlay.
     */
    private final double thrDiam;
    
    private StartButton startBtn; 
    String csvFilename;
    public IsletPlus img;
    private int nSlices;

    JFrame chartFrame;

    public PurityProcessor(Configuration conf, StartButton startBtn) {
        this.thrDiam = conf.thrDiam();
        this.startBtn = startBtn;
    }
    
    /**
     * Runs the analysis - computes the output and sets a worker to do the job
     */
    public void run() {
        Processor processor = new Processor(mode);
        
        try {
            ImageReader reader = new ImageReader(Parameters.getData(mode.dirIn()),
                    new PatternList(Key.GT_DIR, Key.OUTPUT_DIR, Key.VALIDATION_DIR),
                    Parameters.crop);
            // The image read here is shown first, so it becomes the current window that
            // Processor.getImg checks for reuse by title and slice count.
            img = (IsletPlus)reader.getImg();
            img.show();
            img = (IsletPlus)processor.getImg();
            img.addClickListener(img.mouseSwitchContours);
        }
        catch (Exception e) {
            IJ.showMessage("Exception when reading images: " + e.getMessage());
            // The button is re-enabled so the run can be started again.
            startBtn.enable(mode);
            return;
        }
        
        if (img == null) {
            startBtn.enable(mode);
            IJ.error("No images found");
            return;
        }

        nSlices = img.getNSlices();
        // The header is written before the worker starts; PWorker saves its rows under the
        // returned file name.
        csvFilename = PurityCSV.writeHeader(); 
        PWorker worker = new PWorker();
        worker.execute();
    }
}
