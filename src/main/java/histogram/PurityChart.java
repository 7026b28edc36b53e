/*
 * Shows the mean "Purity" column of a StatsTable as one bar with a standard-deviation error bar,
 * saves the chart as a "purity" image, and displays it in a Swing window. The table method fills
 * the title and data fields, then the no-argument getChart builds the chart from them. The window
 * is created on the first call, and later calls swap the panel inside it.
 */
package histogram;

import zaltetra.Key;
import zaltetra.Parameters;
import zaltetra.StatsTable;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;

import util.ImageWriter;

public class PurityChart implements ExampleChart<CategoryChart> {
    private static String PM = "\u00B1";
    private String title;
    private String xAxisTitle = "";
    private String yAxisTitle;
    private List<Double> yData;
    private List<Double> error;

    /**
     * Kept between calls so that repeated calls update one window instead of opening new ones.
     */
    private JPanel panel;
    private JFrame frame;

    public JFrame getChart(StatsTable rt, String yAxisTitle) throws IOException {
        this.yAxisTitle = yAxisTitle;
        double mean = rt.getColMean("Purity");
        double std = rt.getColStd("Purity", mean);
        yData = new ArrayList<>();
        error = new ArrayList<>();
        // Three categories with zero-height outer bars place the mean bar in the middle.
        yData.add(0.0);
        yData.add(mean);
        yData.add(0.0);
        error.add(0.0);
        error.add(std);
        error.add(0.0);
        int nImages = rt.getCounter();
        // %f prints six decimals, so mean 0.8, std 0.1 and 3 images give "Average purity:
        // Mean±Std: 0.800000±0.100000 (3 images)".
        String format = "Average purity: Mean" + PM + "Std: %f" +PM + "%f ";
        if (nImages == 1) {
            format += "(%d image)";
        } else {
            format += "(%d images)";
        }
        title = String.format(format, mean, std, nImages);
        CategoryChart chart = getChart();
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
        ImageWriter.saveChart(chart, fn, "purity");
        chart.getStyler().setYAxisTickMarkSpacingHint(100);

        // Removes the previous chart panel before the new one is added, then repaint and
        // revalidate refresh the existing frame.
        if (panel != null) frame.remove(panel);
        panel = new XChartPanel<>(chart);
        if (frame != null) {
            frame.add(panel);
            frame.repaint();
            frame.revalidate();
        } else {
            frame = setChartToFrame(panel, "Purity");
        }
        return frame;
    }

    @Override
    public CategoryChart getChart() {
        // Blank category labels hide the x tick text under the three bars.
        List<String> xData = new ArrayList<>();
        xData.add(" ");
        xData.add(" ");
        xData.add( " ");

        CategoryChart chart = new CategoryChartBuilder()
                .title(title)
                .xAxisTitle(xAxisTitle)
                .yAxisTitle(yAxisTitle)
                .build();
        chart.getStyler().setPlotContentSize(1);
        // Caps the y axis at 1.0 so the scale stays fixed between updates.
        chart.getStyler().setYAxisMax(1.0);
        chart.getStyler().setMarkerSize(5);
        chart.addSeries("diameters", xData, yData, error);
        chart.getStyler().setLegendVisible(false);
        return chart;
    }

    /**
     * DISPOSE_ON_CLOSE closes only this window, not the application.
     */
    private JFrame setChartToFrame(JPanel panel, String title) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
