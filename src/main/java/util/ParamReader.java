/*
 * Loads boolean switches into Parameters from files named zaltetra_params.txt. readParams reads
 * the file in the ImageJ folder first, then the one in the key's folder, so a local value
 * overrides a global one. Each file is a CSV whose header row names the columns Parameter and
 * Value. A known name sets its static field; an unknown one is logged and skipped.
 */
package util;

import ij.IJ;

import zaltetra.Key;
import zaltetra.Parameters;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class ParamReader {
    /**
     * Matches the two columns: the name must be non-null, and ParseBool turns words such as
     * true/false, yes/no or y/n into a Boolean. Any other value throws a Super CSV runtime
     * exception, which the IOException handler does not catch.
     */
    private static CellProcessor[] readProcessors() {
        final CellProcessor[] procs = new CellProcessor[] {
            new NotNull(),
            new ParseBool(),
        };
        
        return procs;
    }
    
    private static CellProcessor[] writeProcessors() {
        final CellProcessor[] procs = new CellProcessor[] {
            new NotNull(),
            new FmtBool("y","n"),
        };
        
        return procs;
    }
    
    private static Map<String,Object>  paramBool(String[] header, String descriptor, boolean param) {
        Map<String,Object> map = new HashMap<>();
        
        map.put(header[0], descriptor);
        map.put(header[1], param);
        
        return map;
    }
    
    private static void parseParams(Path path) {       
        // With surroundingSpacesNeedQuotes, unquoted spaces around a cell are dropped, so a row
        // like "dropBlue , y" still matches.
        try (ICsvMapReader reader = new CsvMapReader(new FileReader(path.toFile()), 
            new CsvPreference.Builder(CsvPreference.EXCEL_PREFERENCE).
            surroundingSpacesNeedQuotes(true)
            .build())) {
            // The header's column names become the map keys, so the file must spell them exactly
            // Parameter and Value.
            String[] header = reader.getHeader(true);
            final CellProcessor[] proc = readProcessors();
            
            Map<String, Object> paramMap;

            // read returns null at end of file, which ends the loop.
            while ((paramMap = reader.read(header,proc)) != null ) {
                // Names are case-sensitive and compared as written; e.g. the file names
                // useProbMaps and useEdges set the fields useProbMap and edges.
                if (paramMap.get("Parameter").equals("prenormalized"))
                    Parameters.prenormalized = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("showNormalized"))
                    Parameters.showNormalized = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("dropBlue"))
                    Parameters.dropBlue = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("saveProbabs"))
                    Parameters.saveProbabs = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("resizeBeforeNormalization"))
                    Parameters.resizeBeforeNormalization = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("saveNormalized"))
                    Parameters.saveNormalized = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("useProbMaps"))
                    Parameters.useProbMap = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("useEdges"))
                    Parameters.edges = (Boolean) paramMap.get("Value");
                else
                if (paramMap.get("Parameter").equals("isletSampler")) {
                    // isletSampler true turns off both resizing and resize-before-normalization,
                    // and false turns both on. This branch overwrites resizeBeforeNormalization,
                    // so whichever of the two rows comes later in the file decides it.
                    Parameters.isletsSampler = (Boolean) paramMap.get("Value");
                    Parameters.doResize = !Parameters.isletsSampler;
                    Parameters.resizeBeforeNormalization = !Parameters.isletsSampler;
                }
                else
                    IJ.log("Parameter "+paramMap.get("Parameter")+" not recognized");
            }

        } catch (IOException ex) {
            IJ.error("Error reading Fiji.app/zaltetra_params.txt");
        }
    }
    
    public static void readParams(Key key) {
        String ijPath = IJ.getDirectory("imagej");
        Path global = Paths.get(ijPath, "zaltetra_params.txt");
        // Either file may be absent; a missing file is skipped without any message.
        if (Files.exists(global, LinkOption.NOFOLLOW_LINKS)) parseParams(global);
		
        Path local = Paths.get(Parameters.getPath(key), "zaltetra_params.txt");
		if (Files.exists(local, LinkOption.NOFOLLOW_LINKS)) parseParams(local); 
    }
}
