package corrector.bgcorrector;

import ij.process.FloatProcessor;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

/**
 * Estimates the background row by row. Each row is replaced by its least-squares quadratic in the
 * column index, and rows are fitted independently.
 */
public class SvihlikCorrector implements BackgroundMethod {

    public SvihlikCorrector() {
    }

    @Override
    public FloatProcessor apply(FloatProcessor ip) {

        int w = ip.getWidth();
        int h = ip.getHeight();
        // The result is a new processor; ip is left unchanged.
        FloatProcessor result = new FloatProcessor(w,h);

        for (int r = 0; r < h; r++){
            final WeightedObservedPoints obs = new WeightedObservedPoints();
            //create array of x,y values of a row
            //The curve approximation works with doubles
            for (int i = 0; i < w; i++)
                obs.add(i, ip.getf(i,r));

            //fit polynomial curve of order 2
            final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(2);
            //get method results
            final double [] coeff = fitter.fit(obs.toList());
            // The coefficients are in ascending order. Example: row values 1, 2, 5 give c = {1, 0,
            // 1}, that is, 1 + x².
            final PolynomialFunction pf = new PolynomialFunction(coeff);

            //convert back to FloatProcessor
            for (int i = 0; i < w; i++) {
                final double y = pf.value(i);
                result.setf(i, r, (float)y);
            }
        }
        return result;
    }
    
}
