package inputprocessor;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import zaltetra.IsletParameters;
import zaltetra.IsletsTable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the islets of binary images, one image per update: their outlines go
 * to an overlay, positioned on the image's slice, and their measurements to an
 * islet table kept for all updates.
 */
public class RoiGetter {
    private static final int MEASUREMENTS = Measurements.AREA | Measurements.CENTROID | Measurements.PERIMETER
            | Measurements.RECT | Measurements.ELLIPSE | Measurements.SHAPE_DESCRIPTORS | Measurements.FERET;

    private final Overlay overlay;
    private final double thrDiam;
    private final double minCirc;
    private final IsletsTable table = new IsletsTable();
    /** Particles kept in the last update and their diameters */
    private final List<Roi> rois = new ArrayList<>();
    private final List<Double> diameters = new ArrayList<>();
    private int width;
    private int height;

    /**
     * @param overlay overlay that receives the islet outlines
     * @param thrDiam islets are kept when their equivalent diameter is above it
     * @param minCirc minimum circularity of the islets
     */
    public RoiGetter(Overlay overlay, double thrDiam, double minCirc) {
        this.overlay = overlay;
        this.thrDiam = thrDiam;
        this.minCirc = minCirc;
    }

    /**
     * Analyses the islet pixels of the next image: those at 255, or at 1 in a 0/1 mask.
     *
     * @param img binary image or ground-truth mask, calibrated in the unit of thrDiam
     */
    public void update(ImagePlus img) {
        table.addSlice();
        int slice = table.getNSlices();
        width = img.getWidth();
        height = img.getHeight();
        rois.clear();
        diameters.clear();

        ImageProcessor ip = img.getProcessor().duplicate();
        int islet = ip.getStatistics().max == 1 ? 1 : 255;
        ip.setThreshold(islet, islet, ImageProcessor.NO_LUT_UPDATE);
        ImagePlus tmp = new ImagePlus(img.getTitle(), ip);
        tmp.setCalibration(img.getCalibration());

        ResultsTable rt = new ResultsTable();
        ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.SHOW_OVERLAY_OUTLINES, MEASUREMENTS, rt,
                0, Double.POSITIVE_INFINITY, minCirc, 1.0);
        analyzer.setHideOutputImage(true);
        analyzer.analyze(tmp, ip);
        // the analyser adds one outline per particle, in the order of its rows
        Overlay found = tmp.getOverlay();

        for (int row = 0; row < rt.size(); row++) {
            double area = rt.getValueAsDouble(ResultsTable.AREA, row);
            double diameter = 2 * Math.sqrt(area / Math.PI);
            if (diameter <= thrDiam)
                continue;
            table.incrementCounter();
            table.addLabel(img.getTitle());
            for (int col = 0; col <= rt.getLastColumn(); col++)
                if (rt.columnExists(col))
                    table.addValue(col, rt.getValueAsDouble(col, row));
            table.addValue(ResultsTable.SLICE, slice);
            double a = rt.getValueAsDouble(ResultsTable.MAJOR, row);
            double b = rt.getValueAsDouble(ResultsTable.MINOR, row);
            double volEll = 4.0 / 3.0 * Math.PI * (a / 2) * (b / 2) * (b / 2);
            double volSph = Math.PI * Math.pow(diameter, 3) / 6.0;
            table.addValue("Diameter", diameter);
            table.addValue("Vol. Elliptical nl", volEll / 1e6);
            table.addValue("Vol. Spherical nl", volSph / 1e6);
            table.addValue("IEQEll", volEll / IsletParameters.VolumeSp150);
            table.addValue("IEQSph", volSph / IsletParameters.VolumeSp150);

            Roi roi = found.get(row);
            roi.setStrokeColor(Color.GREEN);
            roi.setPosition(slice);
            overlay.add(roi);
            rois.add(roi);
            diameters.add(diameter);
        }
    }

    /**
     * @param thrDiam minimum equivalent diameter
     * @return binary image (255 islet) of the last update's islets above thrDiam
     */
    public ImageProcessor getFilteredImage(double thrDiam) {
        ByteProcessor bp = new ByteProcessor(width, height);
        bp.setColor(255);
        for (int i = 0; i < rois.size(); i++)
            if (diameters.get(i) > thrDiam)
                bp.fill(rois.get(i));
        return bp;
    }

    public IsletsTable getIsletTable() {
        return table;
    }
}
