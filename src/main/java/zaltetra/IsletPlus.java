/*
 * Extends an ImagePlus with one valid flag per slice and two mouse handlers for its canvas. With
 * the hand or rectangle tool active, a left click shows or hides the overlay. A right click flips
 * the current slice's flag, recolors that slice's overlay ROIs and reports the slice to the
 * AVProcessor. setStack resets the flags to one true per slice, and addClickListener attaches a
 * handler at most once.
 */
package zaltetra;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.measure.ResultsTable;

import inputprocessor.AVProcessor;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsletPlus extends ImagePlus {

    private List<Boolean> valid = new ArrayList<Boolean>();
    private List<int[]> hist;
    private ResultsTable isletParamsRT;
    private List<Integer> sliceRoiMap;
    private AVProcessor proc;
    
    public IsletPlus() {                
    }

    public IsletPlus(ImagePlus img) {
        super(img.getTitle(), img.getStack());        
    }

    public IsletPlus(String name, ImageStack stack) {
        super(name, stack);
    }
    
    public void setAVProcessor(AVProcessor proc) {
        this.proc = proc;
    }
    
    public MouseAdapter mouseSwitchContours = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if ((Toolbar.getToolId() == Toolbar.HAND ||
            Toolbar.getToolId() == Toolbar.RECTANGLE) && e.getButton() == 1) {
                setHideOverlay(!getHideOverlay());
            }
        }
    };
    
            
    public MouseAdapter mouseToggleValid = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Button 3 is the right button; addClickListener disables the canvas popup menu so
            // that this click reaches the handler.
            if ((Toolbar.getToolId() == Toolbar.HAND ||
            Toolbar.getToolId() == Toolbar.RECTANGLE) && e.getButton() == 3) {
                int slice = getCurrentSlice() - 1; //slices are indexed from 1 in ImageJ
                setHideOverlay(false);
                // valid needs an entry for this slice, from setStack or setValid(List), or get
                // throws.
                boolean sliceValid = !getValid(slice);							
                setValid(slice, sliceValid);
                for (Roi roi : getOverlay().toArray()) {
                    // ROI positions are 1-based; ROIs with position 0, shown on all slices, are
                    // not recolored.
                    if (roi.getPosition() == slice + 1) {
                        roi.setStrokeColor(sliceValid ? Color.GREEN : Color.BLACK);
                    }
                }
                updateAndDraw();
                // Needs setAVProcessor to have been called first.
                proc.handleImageToggle(slice);
            } 
        }
    };


    public boolean getValid(int i) {
        return valid.get(i);
    }
    
    public void setValid(int i, boolean value) {
        valid.set(i, value);
    }

    public void setValid(List<Boolean> valid) {
        this.valid = valid;
    }
    
    public void setStack(String name, ImageStack stack) {
        super.setStack(name, stack);
        this.valid = new ArrayList<Boolean>();
        for(int i=0; i<stack.getSize(); i++) {
            valid.add(true);
        }
    }
    
    public void addClickListener(MouseAdapter mouseAdapter) {
        ImageCanvas canvas = getCanvas();
        if (canvas != null) {
            canvas.disablePopupMenu(true);

            MouseListener[] listeners = canvas.getMouseListeners();

            // contains relies on equals, which for these adapters is identity, so passing the same
            // field twice adds it only once.
            if (!Arrays.asList(listeners).contains(mouseAdapter)) {
                canvas.addMouseListener(mouseAdapter);
            }			
        }		
    }    

}
