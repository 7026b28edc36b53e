/*
 * Turns rows of ImageJ's shared results table into islet size measures and diameter histograms.
 * paramsEval(slice) picks the rows whose SliceNo rounds to the slice and passes their Major,
 * Minor, Angle and Area values to evaluate. evaluate fills the ellipsoid and equal-area sphere
 * arrays and their sums, and appends a diameter histogram to histograms. getSumHistogram pairs the
 * i-th histogram with row i of outputRT and adds only those marked Valid.
 */
package zaltetra;

import ij.IJ;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class IsletParameters {
	
	public List<int[]> histograms = new ArrayList<>();
	private int binWidth = Parameters.ricordiBinWidth;
	private int lowLimit = 0;
	private int nBins;

	// Values
	public static final double VolumeSp150 = (4.0f / 3.0f) * Math.pow(75.0, 3.0) * Math.PI;
	double[] areaEllip;
	double[] lAvg;
	double[] volumeEllip;
	double[] volumeEllip_uL;
	double[] aScale;
	double[] bScale;
	double[] areaMikro;
	double[] eqRadius;
	double[] eqDiameter;
	double[] volumeSph;
	double[] volumeSph_uL;
	double[] ieqPerRangeEll;
	double[] ieqPerRangeSph;
	private int isletNo;
	StatsTable outputRT = new StatsTable();
	private Calibration cal;
	private double thrDiam;
	public int[] hDiam;
	public int[] hLAvg;
	double sumVolumeEll;
	double sumVolumeSph;
	double sumAreaPixel;
	double sumAreaEll;
	private double totIEQEll;
	private double totIEQSph;

	public IsletParameters(Calibration cal, double thrDiam, int nBins) {
		this.nBins = nBins;
		this.cal  = cal;
		
		// An uncalibrated image only logs a warning, and processing goes on.
		if (cal.getUnit().equals("pixel")) {
			IJ.log("Image calibration not set!");
		}
		
		this.thrDiam = thrDiam;
	}
	
	public void paramsEval(int sliceNo) {
		ResultsTable rt = ResultsTable.getResultsTable();


		int sliceIdx = rt.getColumnIndex("SliceNo");

		float[] slices = rt.getColumn(sliceIdx);
		
		// The first pass counts the matching rows so the arrays can be sized; the fill loop
		// applies the same rounded test, so row never passes len.
		int len = (int) (IntStream
			.range(0, slices.length)
			.map(i -> Math.round(slices[i]))
			.filter(x -> x == sliceNo)
			.count());

		float[] aVec = new float[len];
		float[] bVec = new float[len];
		float[] angle = new float[len];
		float[] area = new float[len];
		
		int majorIdx = rt.getColumnIndex("Major");
		int minorIdx = rt.getColumnIndex("Minor");
		int angleIdx = rt.getColumnIndex("Angle");
		int areaIdx = rt.getColumnIndex("Area");

		int row = 0;
		for (int i=0; i<slices.length; i++) {
			if (Math.round(slices[i]) == sliceNo) { 
				aVec[row] = (float) rt.getValueAsDouble(majorIdx, i);
				bVec[row] = (float) rt.getValueAsDouble(minorIdx, i);
				angle[row] = (float) rt.getValueAsDouble(angleIdx, i);
				area[row] = (float) rt.getValueAsDouble(areaIdx, i);
				row++;
			}
		}

		evaluate(aVec, bVec, angle, area);
	}
	
	public StatsTable getOutputRT() {
		return outputRT;
	}

	/**
	 * Bins the Area of every row, whatever its slice, into hDiam without adding to histograms.
	 */
	public void paramsEval() {
		ResultsTable rt = ResultsTable.getResultsTable();
		float[] area = rt.getColumn(rt.getColumnIndex("Area"));
		hDiam = getHistogram(area, thrDiam);
	}
			
	// Calcola l'istogramma con il metodo di ricordi
	public static int[] getHistogram(int lowLimit, int binWidth, int nBins,
			double[] areaMikro, double thrDiam) {
		int[] h = new int[nBins];
		
		for (int i = 0; i < areaMikro.length; i++) {
			// Diameter of the circle with the same area; only diameters strictly above thrDiam are
			// counted.
			double diam = 2 * Math.sqrt(areaMikro[i] / Math.PI);
			if (diam > thrDiam) {
				// With lowLimit 0 and binWidth 50, diameter 50 gives (50-1)/50 = 0 and 50.2 gives
				// (51-1)/50 = 1, so the bins are (0,50], (50,100] and so on; 1000 gives 19, which
				// is clamped to 14 with 15 bins.
				int idx = (((int)Math.ceil(diam) - lowLimit - 1) / binWidth);
				idx = Math.min(idx, nBins - 1); // assign all isles whose size is larger than the max edge to the largest bin
				h[idx] += 1;
			}
		}
		
		return h;
	}
	
	public int[] getHistogram(float[] area, double thrDiam) {
		return getHistogram(lowLimit, binWidth, nBins,
				Tools.toDouble(area), thrDiam);
	}
	
	public int[] getSumHistogram() {
		// Sized from Parameters.ricordiNBins, so no stored histogram may be longer than that.
		int[] hSum = new int[Parameters.ricordiNBins];
		
		for (int i = 0; i < outputRT.size(); i++) {
			// If it's one of the valid slices
			if (outputRT.getValue("Valid", i) == 1) {
				int[] h = histograms.get(i);
				for (int idx = 0; idx < h.length; idx++){
					hSum[idx] += h[idx];
				}
			}
		}
		
		return hSum;
	}

	private void evaluate(float[] aVec, float[] bVec, float[] angle, float[] area) {
		
		isletNo = area.length;
		areaEllip = new double[isletNo];
		volumeEllip = new double[isletNo];
		volumeEllip_uL = new double[isletNo];
		lAvg = new double[isletNo];
		aScale = new double[isletNo];
		bScale = new double[isletNo];
		areaMikro = new double[isletNo];
		eqRadius = new double[isletNo];
		eqDiameter = new double[isletNo];
		volumeSph = new double[isletNo];
		volumeSph_uL = new double[isletNo];

		for (int i = 0; i < area.length; i++) {
			// Ellipsoid
			double a = aVec[i];
			double b = bVec[i];
			// a and b are full axis lengths, halved to semi-axes; the volume treats the islet as
			// an ellipsoid with semi-axes a/2, b/2 and b/2, so a = b = 150 gives VolumeSp150.
			areaEllip[i] = ((a / 2) * (b / 2) * Math.PI);
			lAvg[i] = (a + b) / 2.0;
			volumeEllip[i] = (4.0f / 3.0f) * (a / 2) * (b / 2) * (b / 2)
					* Math.PI;
			// The factor 0.001^3 turns cubic micrometres into cubic millimetres, which equal
			// microlitres, when lengths are in micrometres.
			volumeEllip_uL[i] = (4.0f / 3.0f) * Math.pow(0.001, 3.0)
					* (a / 2) * (b / 2) * (b / 2) * Math.PI;
			aScale[i] = a;
			bScale[i] = b;

			// Sphere
			areaMikro[i] = area[i];
			// An area of about 17671 gives radius 75 and diameter 150.
			eqRadius[i] = Math.sqrt(areaMikro[i] / Math.PI);
			eqDiameter[i] = 2 * eqRadius[i];
			volumeSph[i] = (4.0f / 3.0f) * Math.PI * Math.pow(eqRadius[i], 3);
			volumeSph_uL[i] = (4.0f / 3.0f) * Math.PI
					* Math.pow(eqRadius[i] / 1000, 3);

		}

		sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum();
		sumVolumeSph = DoubleStream.of(volumeSph_uL).sum();
		sumAreaPixel = DoubleStream.of(areaMikro).sum();
		sumAreaEll = DoubleStream.of(areaEllip).sum();

		hDiam = getHistogram(area, thrDiam);
		histograms.add(hDiam);

		double[] ieqConvFact = { 0.0, 0.167, 0.648, 1.685, 3.5, 6.315, 10.352,
				15.833, 23.0, 32.0, 43.0, 57.0, 73.0, 92.0, 113.0 };
		// Bin i's count is scaled by factor i, so hDiam must be no longer than this 15-entry
		// table.
		DoubleStream ieqPerRange = IntStream.range(0, hDiam.length).mapToDouble(i -> hDiam[i] * ieqConvFact[i]);
		ieqPerRange.sum();
		
	}
}
