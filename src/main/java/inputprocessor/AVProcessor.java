package inputprocessor;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import gui.components.StartButton;

import histogram.HistogramChart;
import histogram.HistogramChart.Params;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.Binary;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import imgreader.PatternList;

import zaltetra.Configuration;
import zaltetra.GT;
import zaltetra.IsletParameters;
import zaltetra.IsletPlus;
import zaltetra.IsletsTable;
import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.RunningMode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import segmentation.EdgeDetector;
import segmentation.GCSegmenter;
import segmentation.WekaHandler;

import util.ImageWriter;
import util.IsletCSV;
import util.RGB2Img;
import util.RicordiCSV;

import weka.classifiers.AbstractClassifier;

public class AVProcessor {

	/** ground truth, probability map and validation images */
	private ImagePlus gt, probabs, validation;
	public IsletPlus img;
	/** histograms */
	private ImagePlus histImgs;
	private String classifierPath;
	private final RunningMode mode;
	private final Configuration conf;
	private static String ZalteTraConf = "ZalteTra.conf";
	/** Turn off to avoid classification and process images in grayscale */
	private boolean useClassifier = Parameters.useClassifier;
	private float gcDataWeight, gcPottsWeight, gcEdgeWeight;
	/** Minimum islet diameter */
	private final double thrDiam;
	/** Normalized pixel width; used for the image calibration */
	private final double dXpixNorm;
	/** Optical magnification */
	private final double optMagnif;
	/** Number of histogram bins */
	private final int ricordiNBins;
	/** Histogram bin width */
	private final int ricordiBinWidth;
	/** Histogram offset */
	private final int ricordiOffset;
	Params hParams;
	/** Islet parameters used to compute the summary histogram */
	private IsletParameters islParams;
	/** Image calibration */
	private Calibration cal;
	/** Number of images in a stack */
	private int nSlices;
	/** Image width and height */
	private int width, height;
	/** WEKA classifier */
	private AbstractClassifier classifier;
	/** Slice labels */
	private String[] sliceLabels;
	/** the background worker */
	private AVWorker worker;
	/** Histogram */
	private int[] histTot;
	@SuppressWarnings("serial")
	private JPanel hPanel;
	@SuppressWarnings("serial")
	private JPanel statPanel;
	@SuppressWarnings("serial")
	private JFrame hFrame = null, statFrame = null;
	private StartButton startBtn;
	private String startBtnString;
	/** The table where the data of each islet are stored. */
	private IsletsTable rt;
	/** Name of the CSV file with Ricordi (histogram information) data */
	private String ricFilename;
	/** Name of the CSV file with the data of each islet */
	private String islFilename;

	/** Runs the image processing from the GUI.
	 * 
	 * @param mode Analysis or validation mode
	 * @param conf Configuration
	 * @param startBtn Handler to which AVProcessor gives information about whether the image processing has finished; the button remains disabled until getting this information */
	public AVProcessor(RunningMode mode, Configuration conf, StartButton startBtn) {
		this.mode = mode;
		this.conf = conf;
		// Outside analysis the size threshold is 0, so no islet is dropped for size. The test
		// constructor always uses the configured threshold.
		this.thrDiam = mode == RunningMode.ANALYSIS ? conf.thrDiam() : 0.0;
		this.dXpixNorm = conf.dXpixNorm();
		this.optMagnif = conf.optMagnif();
		this.ricordiNBins = conf.nBins();
		this.ricordiBinWidth = conf.binWidth();
		this.ricordiOffset = conf.ricordiOffset();
		gcDataWeight = conf.gcDataWeight();
		gcEdgeWeight = conf.gcEdgeWeight();
		gcPottsWeight = conf.gcPottsWeight();
		hParams = new Params()
				.setBinWidth(ricordiBinWidth)
				.setNBins(ricordiNBins)
				.setOffset(ricordiOffset);
		this.startBtn = startBtn;
		startBtnString = mode.startStr();
		classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
		// Pixel size is the normalized width divided by the magnification, e.g. 10 / 4 gives 2.5
		// µm per pixel.
		cal = setCalibration(dXpixNorm, optMagnif);
		islParams = new IsletParameters(cal, thrDiam, ricordiNBins);
		initRT();
	}

	/** Results table initialization */
	private void initRT() {
		ResultsTable rt = Analyzer.getResultsTable();
		if (rt == null) rt = new ResultsTable();
		rt.setDefaultHeadings();
		Analyzer.setResultsTable(rt);
		// write headers for single islet data and Ricordi histograms
		if (mode == RunningMode.ANALYSIS) {
			// Only analysis writes CSV headers; in other modes both file names stay null.
			this.ricFilename = RicordiCSV.writeHeader();
			this.islFilename = IsletCSV.writeHeader();
		}
	}


	/** Used for tests */
	private AVProcessor(RunningMode mode, Configuration conf, IsletPlus img, ImagePlus gt, String classifierPath) {
		// Dimensions are read from img right away, and run() skips image reading in test mode.
		if (img == null) throw new IllegalArgumentException("input parameter equal to null");
		this.thrDiam = conf.thrDiam();
		this.dXpixNorm = conf.dXpixNorm();
		this.optMagnif = conf.optMagnif();
		this.conf = conf;
		this.ricordiNBins = conf.nBins();
		this.ricordiBinWidth = conf.binWidth();
		this.ricordiOffset = conf.ricordiOffset();
		gcDataWeight = conf.gcDataWeight();
		gcEdgeWeight = conf.gcEdgeWeight();
		gcPottsWeight = conf.gcPottsWeight();
		hParams = new Params()
				.setBinWidth(ricordiBinWidth)
				.setNBins(ricordiNBins)
				.setOffset(ricordiOffset);
		// Purity mode and non-RGB images are always processed without the classifier.
		if (mode == RunningMode.PURITY) useClassifier = false;
		if (img.getType() != ImagePlus.COLOR_RGB) useClassifier = false;
		GT.resetMap();
		this.mode = mode;
		this.gt = gt;
		this.img = img;
		this.classifierPath = classifierPath;
		width = img.getWidth();
		height = img.getHeight();
		nSlices = img.getNSlices();
		cal = setCalibration(dXpixNorm, optMagnif);
		islParams = new IsletParameters(cal, thrDiam, Parameters.ricordiNBins);
		initRT();
	}

	public static AVProcessor testAnalysis(IsletPlus img, String classifierPath) {
		return new AVProcessor(RunningMode.ANALYSIS, new Configuration(ZalteTraConf), img, null, classifierPath);
	}

	public static AVProcessor testValidation(IsletPlus img, ImagePlus gt, String classifierPath) {
		return new AVProcessor(RunningMode.VALIDATION, new Configuration(ZalteTraConf), img, gt, classifierPath);
	}

	/** Toggles the validity of an image (slice), saves the histogram data again
	 * and updates the summary charts.
	 * 
	 * @param sliceIdx index of the toggled slice */
	public void handleImageToggle(int sliceIdx) {
		// Valid only after an analysis run has produced rt, sliceLabels and both chart frames.
		// sliceIdx indexes sliceLabels from 0.
		rt.toggleValid(sliceIdx);
		// Takes a new file name with a header, then saves the histogram data for all slices with
		// the current validity flags.
		ricFilename = RicordiCSV.writeHeader();
		RicordiCSV.saveHistogramData(conf, sliceLabels, rt, ricFilename);
		if (rt.isValidSlice(sliceIdx)) HistogramChart.setValid(sliceLabels[sliceIdx]);
		else HistogramChart.setInvalid(sliceLabels[sliceIdx]);
		// chart with normalized sums of diameters
		hFrame.remove(hPanel);
		histTot = rt.getSumHistogram();
		// This local shadows the field and holds the same values.
		Params hParams = new Params()
				.setBinWidth(ricordiBinWidth)
				.setNBins(ricordiNBins)
				.setOffset(ricordiOffset);
		HistogramChart h = new HistogramChart(hParams, nSlices, thrDiam);
		hPanel = h.getSumGraph(rt);
		hFrame.add(hPanel);
		hFrame.repaint();
		hFrame.revalidate();
		// statistics chart
		statFrame.remove(statPanel);
		statPanel = h.getMeanStdGraph(rt);
		statFrame.add(statPanel);
		statFrame.repaint();
		statFrame.revalidate();
	}

	/** Tests whether more than half of the pixels are white (255). */
	private boolean testWBackground(ImageProcessor ip) {
		int w = ip.getWidth(), h = ip.getHeight();
		byte[] pixels = (byte[]) ip.getPixels();
		// Java bytes are signed, so a stored 255 reads as -1 and is masked back to 0-255 before
		// comparing. The cast requires an 8-bit processor; any other pixel type throws
		// ClassCastException.
		int nWhite = (int) IntStream.range(0, pixels.length).map(i -> pixels[i] & 0xff).filter(e -> e == 255).count();
		// Integer division applies, so "more than half" is strict. For a 10x10 image, 50 white
		// pixels return false and 51 return true.
		if (nWhite > w * h / 2) return true;
		return false;
	}

	public void run() {
		IJ.log("gcEdgeWeight: " + gcEdgeWeight);
		IJ.log("gcDataWeight: " + gcDataWeight);
		IJ.log("gcPottsWeight: " + gcPottsWeight);
		if (!Parameters.test) {
			// read and update crop info
			PatternList patternEx = new PatternList(Key.GT_DIR, Key.OUTPUT_DIR, Key.VALIDATION_DIR);
			try {
				ImageReader reader;
				if (mode == RunningMode.VALIDATION) {
					// Ground truth is read first because its slice labels select which input
					// images are read.
					gt = new GTReader(Parameters.getData(Key.GT_DIR)).setCrop(Parameters.crop).getGT();
					GT.resetMap();
					reader = new ImageReader(Parameters.getData(mode.dirIn()), patternEx, gt.getStack().getSliceLabels(), Parameters.crop);
				} else {
					reader = new ImageReader(Parameters.getData(mode.dirIn()), patternEx, Parameters.crop);
				}
				img = (IsletPlus) reader.getImg();
				img.show();
				if (mode == RunningMode.ANALYSIS) {
					img.setAVProcessor(this);
					img.addClickListener(img.mouseSwitchContours);
				}
				sliceLabels = img.getStack().getSliceLabels();
				Parameters.useClassifier = img.getProcessor() instanceof ColorProcessor;
				useClassifier = Parameters.useClassifier; // not the value of a previous run
				// Graph cut is used for color input or when probability maps are supplied.
				Parameters.useGC = img.getProcessor() instanceof ColorProcessor || Parameters.useProbMap;
			} catch (Exception e) {
				IJ.showMessage("Exception when reading images: " + e.getMessage());
				startBtn.enable(mode); // enable starting again if the process failed here
				return;
			}
		}

		if (img == null) {
			if (startBtnString != null) startBtn.enable(mode);
			IJ.error("No images found");
			return;
		}
		width  = img.getWidth();
		height = img.getHeight();
		nSlices = img.getNSlices();

		try {
			if (img.getType() != ImagePlus.COLOR_RGB) useClassifier = false;
			if (useClassifier) {
				classifier = new ClassifierLoader().getClassifier(classifierPath);
			}
			// Only analysis and validation start the worker; other modes start no work.
			switch (mode) {
			case ANALYSIS:
			case VALIDATION:
				worker = new AVWorker();
				worker.execute();
				break;
			default:
				break;
			}
		} catch (IOException | ClassNotFoundException e2) {
			if (startBtnString != null) startBtn.enable(mode); // enable the button to start the analysis
			IJ.error("Classifier not found\nor WEKA version mismatch");
		}
	}

	/** Waits for the worker to finish and returns the validation image.
	 * 
	 * @return the validation image */
	public ImagePlus getValidationMap() {
		// done() calls get(), which blocks until doInBackground has returned.
		worker.done();
		return validation;
	}

	/** Waits for the worker to finish and returns the islet size data.
	 * 
	 * @return the islet size distribution histogram. */
	public int[] getHistogramData() {
		// Polls every 100 ms and keeps waiting after an interrupt. The result is null when no
		// islets were found.
		while (!worker.isDone()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return histTot;
	}

	/** Sets image calibration.
	 * @param pw Pixel width
	 * @param magnif Optical magnification
	 * @return Calibration */
	public Calibration setCalibration(double pw, double magnif) {
		Calibration cal = new Calibration();
		cal.setUnit("µm");
		cal.pixelWidth  = pw / magnif;
		cal.pixelHeight = pw / magnif;
		return cal;
	}

	/** Sets up a frame to display a chart
	 * 
	 * @param panel Panel containing the chart
	 * @param title chart title */
	@SuppressWarnings("serial")
	private JFrame setChartToFrame(JPanel panel, String title) {
		JFrame frame = new JFrame(title);
		// Closing a chart disposes only that frame.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	/** The background worker that processes the images. */
	private class AVWorker extends SwingWorker<Void, Void> {

		/** Fills holes in a binary image. */
		private void fillHoles(ImageProcessor ips) {
			Binary filler = new Binary();
			filler.setup("fill holes", null);
			filler.run(ips);
		}

		/** Saves the islet probability map as a TIFF image in the "probabs"
		 * subdirectory of the input directory.
		 * 
		 * @param probabs the probability map */
		private void saveProbabs(ImagePlus probabs) {
			// Only the first slice is saved, because one suffix is defined. If the directory
			// cannot be created, only a message is shown and saving is still attempted.
			ImageStack stack = probabs.getStack();
			// create directory to save probability maps if it doesn't exist
			String dir = Parameters.getPath(mode.dirIn());
			Path saveDir = Paths.get(dir, "probabs");
			if (!Files.exists(saveDir)) {
				try {
					Files.createDirectories(saveDir);
				} catch (IOException e) {
					IJ.showMessage("<html>Could not create directory<br>for intenzity-normalized images</html>");
				}
			}
			String imgName = probabs.getTitle();
			String[] suffix = new String[] {"pIsl"};
			// each image in the stack
			for (int slice = 0; slice < Math.min(probabs.getStackSize(), suffix.length); ++slice) {
				String fn = new StringJoiner("_").add(imgName).add(suffix[slice]).toString();
				ImagePlus img = new ImagePlus(fn, stack.getProcessor(slice + 1));
				// For example, title "img1" is saved as probabs/img1_pIsl.tif.
				IJ.save(img, Paths.get(saveDir.toString(), new StringJoiner(".").add(fn).add("tif").toString()).toString());
			}
		}

		@Override
		protected Void doInBackground() throws Exception {
			int idx;
			ImageStack stackSegm = new ImageStack(width, height);
			ImageStack hStack = null;
			ImagePlus segmented, input, tmp, edges = null;
			ImageProcessor ips, ip;
			int nIslets = 0;
			ImageStack stackIn = img.getStack();
			// A single overlay is attached to the displayed image and shared by all slices through
			// roiGetter.
			Overlay overlay = new Overlay();
			img.setOverlay(overlay);
			// islet selection tools
			Calibration cal = setCalibration(dXpixNorm, optMagnif);
			islParams = new IsletParameters(cal, thrDiam, Parameters.ricordiNBins);
			Binary filler = new Binary();
			filler.setup("fill holes", null);
			RoiGetter roiGetter = new RoiGetter(overlay, thrDiam, 0.0);
			// Cancellation is checked only between slices; stack indices are 1-based.
			for (idx = 0; idx < nSlices && !isCancelled(); ++idx) {
				// Reset for every slice so an edge image from the previous slice is never passed
				// to the segmenter. Without the classifier, the segmenter always gets null.
				edges = null;
				String sliceLabel = stackIn.getSliceLabel(idx + 1);
				ip = stackIn.getProcessor(idx + 1);
				input = new ImagePlus(sliceLabel, ip);
				if (useClassifier) {
					ImagePlus normalized;
					if (!Parameters.prenormalized) {
						IsletNormalizer normalizer = new IsletNormalizer(new SvihlikCorrector(), new ColorCorrector());
						if (Parameters.saveNormalized) normalizer.setSavePath(Parameters.getPath(mode.dirIn()));
						normalized = normalizer.getNormalized(input);
						if (Parameters.showNormalized) {
							ImageProcessor ipRGB = RGB2Img.stack2color(normalized.getStack());
							// The displayed slice is replaced by the merged color version of the
							// normalized image.
							stackIn.setProcessor(ipRGB, idx + 1);
							input.setStack(stackIn);
						}
					} else normalized = input;
					// compute edge image for graph cut segmentation
					if (Parameters.edges) {
						ImagePlus img;
						// The edge detector is given a color image; a channel stack is merged
						// first.
						if (normalized.getProcessor() instanceof ColorProcessor) img = normalized;
						else {
							ImageProcessor ipRGB = RGB2Img.stack2color(normalized.getStack());
							img = new ImagePlus(input.getTitle(), ipRGB);
						}
						edges = new EdgeDetector().getEdges(img, 4.0, 0.2);  
						ImageWriter.saveImage(edges, Key.OUTPUT_DIR, "edge");
					}
					// classify
					WekaHandler wekaHandler = new WekaHandler(classifier, width, height);
					probabs = wekaHandler.getProbabilities(normalized);
					// save probability maps
					if (Parameters.saveProbabs) saveProbabs(probabs);
				} else probabs = input;
				// graph cut segmentation
				if (Parameters.useGC) {
					GCSegmenter segmenter = new GCSegmenter(gcDataWeight, gcPottsWeight, gcEdgeWeight);
					tmp = segmenter.apply(probabs, edges);
				} else tmp = input.duplicate();
				// This cast requires an 8-bit result. Without graph cut, the input slice itself
				// must already be 8-bit.
				ips = (ByteProcessor) tmp.getProcessor();
				// Classifier output is always inverted. Other images are inverted only when white
				// covers most of the image, so both reach hole filling with the same polarity.
				if (useClassifier || testWBackground(ips)) ips.invert();
				fillHoles(ips);
				// resulting segmented image
				segmented = new ImagePlus(probabs.getTitle(), ips);
				segmented.setCalibration(cal);
				// update must run before the filtered image and islet table are read.
				roiGetter.update(segmented);
				// save the segmentation result
				if (Parameters.useGC) ImageWriter.saveImage(new ImagePlus(segmented.getTitle(), ips), Key.OUTPUT_DIR, "seg");
				stackSegm.addSlice(segmented.getTitle(), roiGetter.getFilteredImage(thrDiam));
				// rt holds the table returned after the latest slice, and the charts after the
				// loop use it.
				rt = roiGetter.getIsletTable();
				nIslets = rt.size();
				// save islet size histograms
				if (rt.getCounter() > 0 && mode == RunningMode.ANALYSIS) {
					try {
						HistogramChart h = new HistogramChart(hParams, nSlices, thrDiam);
						BufferedImage bImg = h.singleImageHistogram(rt);
						ImageProcessor ip1 = new ColorProcessor(bImg);
						// The stack takes its size from the first histogram image.
						if (hStack == null) hStack = new ImageStack(bImg.getWidth(), bImg.getHeight());
						hStack.addSlice(ip1);
					} catch (Exception e) {
						String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString()
							+ "_" + probabs.getTitle();
						IJ.error("Histogram " + fn + " not saved");
					}
					String label = stackIn.getSliceLabel(idx + 1);
					RicordiCSV.saveHistogramData(conf, label, rt, ricFilename);
					// save data for each islet in a table
					IsletCSV.saveIsletData(label, rt, thrDiam, dXpixNorm, islFilename);
				}
			}
			// finished; update UI 
			switch (mode) {
			case ANALYSIS:
				if (hStack != null) {
					histImgs = new ImagePlus("histograms", hStack);
					histImgs.show();
				}
				// num of islets not zero
				if (nIslets > 0) histTot = rt.getSumHistogram();
				break;
			case VALIDATION:
				// In validation the probabs field is reused for the stack of segmented slices.
				probabs = new ImagePlus(img.getTitle(), stackSegm);
				probabs.show();
				Validator validator = new Validator(
						gt, probabs, Paths.get(classifierPath).getFileName().toString(), 
						Parameters.tp, Parameters.tn, Parameters.fp, Parameters.fn);
				validation = validator.getValidationImage();
				validator.getValidationTable();
				validation.setTitle(validation.getTitle() + " validation map");
				if (!Parameters.test) validation.show();
				break;
			default:
				break;
			}
			if (mode == RunningMode.ANALYSIS) {
				if (histTot == null) IJ.error("No islets found, check threshold");
				else if (!Parameters.test) SwingUtilities.invokeAndWait(() -> { // frames on the event thread
					hPanel = new HistogramChart(hParams, nSlices, thrDiam).getSumGraph(rt);
					hFrame = setChartToFrame(hPanel, "Summary histogram");
					hFrame.setVisible(true);
					WindowManager.addWindow(hFrame);
					statPanel = new HistogramChart(hParams, nSlices, thrDiam).getMeanStdGraph(rt);
					statFrame = setChartToFrame(statPanel, "Summary statistics");
					statFrame.setVisible(true);
					WindowManager.addWindow(statFrame);
				});
			}
			// at the end, allow starting again
			if (startBtnString != null) startBtn.finished(mode);
			// from now on, clicks switch islet status (valid, invalid)
			if (mode == RunningMode.ANALYSIS) img.addClickListener(img.mouseToggleValid);
			return null;
		}

		@Override
		protected void done() {
			try {
				get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				IJ.error(e.getMessage());
				if (startBtnString != null) startBtn.enable(mode); // in case things failed somewhere, enable the button
			}
		}
	}
}
