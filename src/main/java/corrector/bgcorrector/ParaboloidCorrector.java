/*
 * Estimates a smooth background with ImageJ's BackgroundSubtracter, using paraboloids instead of a
 * rolling ball. The radius and the light-background choice are fixed at construction, and
 * presmoothing is on unless the three-argument constructor turns it off.
 */
package corrector.bgcorrector;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

public class ParaboloidCorrector implements BackgroundMethod {
    
    private final double radius;
    private final boolean lightBackground;
    private boolean doPresmooth = true;

    public ParaboloidCorrector(double radius, boolean lightBackground) {
        this.radius = radius;
        this.lightBackground = lightBackground;
    }
    
    public ParaboloidCorrector(double radius, boolean lightBackground, boolean doPresmooth) {
        this(radius, lightBackground);
        this.doPresmooth = doPresmooth;
    }
    
    @Override
    public FloatProcessor apply(FloatProcessor ip) {
        //create instance of BackgroundSubtracter
        boolean createBackground     = true;
        boolean useParaboloid        = true;
        boolean correctCorners       = true;

        BackgroundSubtracter bgSub = new BackgroundSubtracter();
        // With createBackground set, the subtracter overwrites ip with the estimated background,
        // so the same processor is returned holding the background, not a corrected image.
        bgSub.rollingBallBackground(ip, radius,
                               createBackground, lightBackground,
                               useParaboloid, doPresmooth, correctCorners);
        
        return ip;
    }
}
