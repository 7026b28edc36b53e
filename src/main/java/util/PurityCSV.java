/*
 * Writes one purity row per image to the purity CSV. writeHeader registers the five fixed column
 * names through ResultWriter. saveData takes the purity from the last table row and writes it with
 * date, time and version, while a row titled Total gets its title and empty cells only.
 */
package util;

import zaltetra.RunningMode;
import zaltetra.StatsTable;
import zaltetra.StrDefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class PurityCSV {

    private static String[] PURITY_HEADER = {"Image","Date","Time","ZalteTra version","Purity"};

    private static List<String> header() {
        return Arrays.stream(PURITY_HEADER).collect(Collectors.toList());
    }
    
    private static CellProcessor[] csvCellProcessors(List<String> header) {
        CellProcessor[] processor = new CellProcessor[header.size()];
        for (int i=0; i<processor.length; i++) processor[i] = new Optional();
        processor[1]= new Optional(new FmtDate("dd.MM.yyyy")); // empty in the total row
        processor[2]= new Optional(new FmtDate("HH:mm"));
        if (header.contains("Valid")) processor[3]= new FmtBool("y","n");
        
        return processor;
    }

    private static List<Object> csvData(String title, StatsTable rt, int row) {
        List<Object> list = new ArrayList<>();
        
        list.add(title);
        if (!title.equals("Total")) {
            Date date = new Date();
            list.add(date);
            list.add(date);
            
            list.add(StrDefs.VERSION);
            list.add(rt.getValue("Purity",row));
        }
        else {
            // Adds one null per remaining column (four for the five-column header), so the Total
            // row is as wide as the processor array.
            IntStream.range(1,header().size()).forEach(i -> list.add(null));
        }
        
        return list;
    }
    
    public static String writeHeader() {
        return ResultWriter.csvHeader(header(), RunningMode.PURITY,StrDefs.PURITY_PREFIX);
    }
    
    public static void saveData(String label, StatsTable rt, String fn) {
        CellProcessor[] cProc = csvCellProcessors(header());
        // Only the last table row is written; with an empty table the index would be -1.
        List<Object> data=csvData(label, rt, rt.size()-1);
        ResultWriter.csvWrite(cProc, data,RunningMode.PURITY,fn);
    }

}
