package corrector.bgcorrector;

import ij.process.FloatProcessor;

/**
 *
 * Interface for different methods correction classes
 */
public interface BackgroundMethod {
    
    /**
     * Returns the background estimate for ip; the result may be ip itself changed in place, or a
     * new processor.
     */
    public FloatProcessor apply(final FloatProcessor ip);
    
    
}
