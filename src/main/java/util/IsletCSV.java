/*
 * Writes per-islet measurements to the analysis CSV. writeHeader hands the fixed column names to
 * ResultWriter and returns its result, which callers pass back in as the file name. saveIsletData
 * writes one row per table row whose label matches and whose diameter exceeds the threshold. Each
 * row is stamped with date, time, version, pixel size and threshold, and all rows share one set of
 * cell processors built to match the header.
 */
package util;

import zaltetra.IsletsTable;
import zaltetra.RunningMode;
import zaltetra.StrDefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.FmtNumber;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class IsletCSV {
    private static char mikro = 0x00b5;
    private static String[] ISLET_HEADER = {"Image","Date","Time","ZalteTra version",
            "Pixel size [" + mikro+ "m]","Diameter >" + mikro+"m", 
            "Islet index", "Islet size ["+mikro+"m]",
            "Area [" + mikro + "m]", "Semi-major [" + mikro + "m]", "Semi-minor [" + mikro + "m]",
            "Volume (Prolate) nl", "Volume (Sphere) nl", "Volume (Prolate) [IE]", "Volume (Sphere) [IE]"};
    
    /**
     * Builds one processor per header column, so data rows must have exactly ISLET_HEADER.length
     * cells. Each column defaults to Optional, which lets null and plain values through; only the
     * date, time and threshold columns get formatting.
     */
    private static CellProcessor[] csvCellProcessors() {
        int cpl = ISLET_HEADER.length;
        CellProcessor[] processor = new CellProcessor[ISLET_HEADER.length];
        
        for (int i=0; i<processor.length; i++) 
            processor[i] = new Optional();
        
        processor[0] = new Optional();
        processor[1] = new FmtDate("dd.MM.yyyy");
        processor[2] = new FmtDate("HH:mm");
        processor[3] = new Optional();
        // Column 5 is the diameter threshold; the pattern "0." prints a whole number followed by
        // the separator, e.g. 50.0 becomes "50.".
        processor[5] = new FmtNumber("0.");
        
        return processor;
    }
    
    /**
     * Cells follow ISLET_HEADER order. One Date fills both Date and Time, the index is row+1 so it
     * counts from 1, and the major and minor axes are halved to give semi-axes.
     */
    private static List<Object> csvData(String label, IsletsTable rt, int row, double thrDiam, double dXpixNorm) {
        List<Object> list = new ArrayList<>();
        Date date = new Date();
        
        list.add(label);
        list.add(date);
        list.add(date);
        list.add(StrDefs.VERSION);
        list.add(dXpixNorm);
        list.add(thrDiam);
        list.add((row+1));
        list.add(rt.getValue("Diameter",row));        
        list.add(rt.getValueAsDouble(IsletsTable.AREA,row));
        list.add(rt.getValueAsDouble(IsletsTable.MAJOR,row)/2.0);
        list.add(rt.getValueAsDouble(IsletsTable.MINOR,row)/2.0);
        list.add(rt.getValue("Vol. Elliptical nl", row));
        list.add(rt.getValue("Vol. Spherical nl", row));
        list.add(rt.getValue("IEQEll",row));
        list.add(rt.getValue("IEQSph",row));
        
        return list;
    }

    public static void saveIsletData(String label, IsletsTable rt, double thrDiam, double dXpixNorm, String filename) {
        final CellProcessor[] cProc = csvCellProcessors();

        // forEachOrdered keeps table order. The index written is the row's position in the whole
        // table, so rows of other labels or below the threshold leave gaps in it.
        IntStream.range(0,rt.size()).filter(r -> rt.getDiameter(r)>thrDiam && label.equals(rt.getLabel(r))).forEachOrdered(row -> {
            List<Object> data=csvData(label, rt, row, thrDiam, dXpixNorm);
            ResultWriter.csvWrite(cProc, data,RunningMode.ANALYSIS,filename);
        });
    }

    public static String writeHeader() {
        return ResultWriter.csvHeader(Arrays.asList(ISLET_HEADER),RunningMode.ANALYSIS,StrDefs.ISLETS_PREFIX);
    }
}
