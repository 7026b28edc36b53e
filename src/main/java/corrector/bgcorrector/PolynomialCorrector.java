/*
 * Fits a smooth surface to an image by projecting it onto a separable basis of Legendre
 * polynomials in x and y, then overwrites the image with that surface, clamped at zero. The first
 * call to apply builds the basis, weights and norms from the image size; later calls reuse them,
 * so they expect images of that same size. Filtering first computes one coefficient per pair of x
 * and y terms, then evaluates the sum of those terms at every pixel.
 */
package corrector.bgcorrector;

import ij.IJ;
import ij.LookUpTable;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.image.ColorModel;

public class PolynomialCorrector implements BackgroundMethod {
    
    int w;     // width of image
    int h;     // height of image
    int left;
    int top;
    
    final int nx, ny;      // degrees in two directions
    double regularizationPercentOfPeak;  
    /**
     * wx and wy are per-sample weights along each axis, and normX and normY are the weighted
     * squared norms of each 1D basis function.
     */
    double[] normX, normY, wx, wy;
    /**
     * px[i] and py[j] hold the Legendre values at column i and row j, and a[mx][my] holds the
     * fitted coefficients.
     */
    double[][] px, py, a;
    
    public PolynomialCorrector(final int nx, final int ny, final double regularizationPercentOfPeak) {
        // The stored counts are one more than the requested degrees, so they count basis terms;
        // degree 2 gives nx = 3 terms P0, P1, P2.
        this.nx = nx + 1;
        this.ny = ny + 1;
        this.regularizationPercentOfPeak = regularizationPercentOfPeak;
    }
    
    //Construction: 
    // set all things for filter
    private void setPolynoms( int width, int height )
    {
        // Set the required dimension
        w = width;
        h = height;
        
        // Check input
        if ( nx<=0 || nx>w-1 || ny<=0 || ny>h-1 ) { IJ.error( "Inappropriate degree input."); return; }

        // If the degree check above fails, nothing is allocated and a stays null, so apply returns
        // its input unchanged.
        left = 0; 
        top  = 0;

        // Allocate polynomials
        px = new double[w][];
        wx = new double[w];
        // Columns are mapped linearly onto [-1, 1], the range of the Legendre polynomials; for w =
        // 5, hx = 0.5 and tx runs -1, -0.5, 0, 0.5, 1.
        double hx = 2.0; 
        if(w>1)
            {hx = 2.0/(double)(w-1);}


        // update weight
        for (int i=0; i<w; i++)
        {
            double tx = -1.0+(double)i*hx;
            px[i] = legendre(tx,nx); 
            wx[i] = 1;
        }
        // Check that the filter width is big enough ...
        if(w >= 9) 
        // ... then apply symetry and proportional weights
        { 
            // For nine or more samples only the first and last four weights change, set
            // symmetrically, and all inner samples keep weight 1.
            wx[0] = 0.3541666666666667; wx[1] = 1.2291666666666667; wx[2] = 0.8958333333333334; wx[3] = 1.0208333333333333;
            wx[w-1] = 0.3541666666666667; wx[w-2] = 1.2291666666666667; wx[w-3] = 0.8958333333333334; wx[w-4] = 1.0208333333333333; 
        } 
        else // If the filter is small then we guess by ourselves ...
        {
            // Widths 3 to 8 get a full symmetric weight table instead; widths 1 and 2 keep every
            // weight at 1.
            if( w == 8 ) { wx[0] = 0.30422453703703706; wx[1] = 1.4490162037037038; wx[2] = 0.5359375; wx[3] = 1.2108217592592592; wx[4] = 1.2108217592592592; wx[5] = 0.5359375; wx[6] = 1.4490162037037038; wx[7] = 0.30422453703703706; } 
            else if( w == 7 ) { wx[0] = 0.29285714285714287; wx[1] = 1.542857142857143; wx[2] = 0.19285714285714287; wx[3] = 1.9428571428571428; wx[4] = 0.19285714285714287; wx[5] = 1.542857142857143; wx[6] = 0.29285714285714287; } 
            else if( w == 6 ) { wx[0] = 0.3298611111111111; wx[1] = 1.3020833333333333; wx[2] = 0.8680555555555556; wx[3] = 0.8680555555555556; wx[4] = 1.3020833333333333; wx[5] = 0.3298611111111111; }
            else if( w == 5 ) { wx[0] = 0.3111111111111111; wx[1] = 4.977777777777778; wx[2] = 1.8666666666666667; wx[3] = 4.977777777777778; wx[4] = 0.3111111111111111; }
            else if( w == 4 ) { wx[0] = 0.3750000000000000; wx[1] = 1.1250000000000000; wx[2] = 1.1250000000000000; wx[3] = 0.3750000000000000 ; }
            else if( w == 3 ) { wx[0] = 0.3333333333333333; wx[1] = 1.3333333333333333; wx[2] = 0.3333333333333333; }
        }

        // Rows are handled the same way as columns, with their own step, basis values and weights.
        py = new double[h][];
        wy = new double[h];
        double hy = 2.0;
        if(h>1)
            {hy = 2.0/(double)(h-1);}
        for( int j=0; j<h; j++ ) 
        {
            double ty = -1.0+(double)j*hy;
            py[j] = legendre(ty,ny); 
            wy[j] = 1;
        }

        // Check that the filter height is big enough ...
        if( h >= 9 )
        {
            wy[0] = 0.3541666666666667; wy[1] = 1.2291666666666667; wy[2] = 0.8958333333333334; wy[3] = 1.0208333333333333;
            wy[h-1] = 0.3541666666666667; wy[h-2] = 1.2291666666666667; wy[h-3] = 0.8958333333333334; wy[h-4] = 1.0208333333333333;
        }
        else // If the filter is small then we guess by ourselves ...
        {
            if( h == 8 ) { wy[0] = 0.30422453703703706; wy[1] = 1.4490162037037038; wy[2] = 0.5359375; wy[3] = 1.2108217592592592; wy[4] = 1.2108217592592592; wy[5] = 0.5359375; wy[6] = 1.4490162037037038; wy[7] = 0.30422453703703706; }
            else if( h == 7 ) { wy[0] = 0.29285714285714287; wy[1] = 1.542857142857143; wy[2] = 0.19285714285714287; wy[3] = 1.9428571428571428; wy[4] = 0.19285714285714287; wy[5] = 1.542857142857143; wy[6] = 0.29285714285714287; }
            else if( h == 6 ) { wy[0] = 0.3298611111111111; wy[1] = 1.3020833333333333; wy[2] = 0.8680555555555556; wy[3] = 0.8680555555555556; wy[4] = 1.3020833333333333; wy[5] = 0.3298611111111111; }
            else if( h == 5 ) { wy[0] = 0.3111111111111111; wy[1] = 4.977777777777778; wy[2] = 1.8666666666666667; wy[3] = 4.977777777777778; wy[4] = 0.3111111111111111; }
            else if( h == 4 ) { wy[0] = 0.3750000000000000; wy[1] = 1.1250000000000000; wy[2] = 1.1250000000000000; wy[3] = 0.3750000000000000 ; }
            else if( h == 3 ) { wy[0] = 0.3333333333333333; wy[1] = 1.3333333333333333; wy[2] = 0.3333333333333333; }
        }
        a = new double[nx][ny];
        normX = new double [nx];
        normY = new double [ny];
        //compute the norm of each 1D basis function
        for(int mx=0; mx<nx; mx++)
        {
            double sum = 0.0;
            // Each norm is the weighted sum of the squared basis values over all samples, and it
            // later divides the matching coefficient.
            for( int i=0; i<w; i++ ) sum += wx[i]*px[i][mx]*px[i][mx];
            normX[mx] = sum;
        }

        for(int my=0; my<ny; my++)
        {
            double sum = 0.0;
            for( int j=0; j<h; j++ ) sum += wy[j]*py[j][my]*py[j][my];
            normY[my] = sum;
        }
    }

    //Generate legendre polynoms 
    private double[] legendre(double x, int n) {
        // Uses the three-term recurrence (l+1)P(l+1) = (2l+1)xP(l) - lP(l-1); for x = 0.5 and n =
        // 3 it gives 1, 0.5 and (1.5*0.5 - 1)/2 = -0.125.
        double[] p = new double[n];
        p[0] = 1;
        if (n > 1) {
            p[1] = x;
            for (int l = 1; l<n-1; l++)
                p[l+1] = ((2*l + 1)*x*p[l] - l*p[l-1])/(l+1);
        }
        return p;
    }
    
    //Filtering procedure     
    public void filter(ImageProcessor ip)
    {
        // work on a float copy of the image
        ImageProcessor ipFloat = ip.convertToFloat();
        float[] data = (float[])ipFloat.getPixels();
        //find peak; nothing to fit if the image has no positive values
        float average = 0.0f;
        // w and h come from setPolynoms, so the data array is read as rows of that width.
        float peak = data[ 0 ]; 
        for( int j=0; j<h; j++ ) 
        {
            for( int i=0; i<w; i++ ) 
            {
                average += data[i+w*j];
                if( data[i+w*j] > peak ) peak = data[i+w*j];
            }
        }        
        if( peak <= 0.0f ) return;
        // Compute the coefficients
        for ( int my = 0; my < ny; my++ ) 
        { 
            // Progress is reported once per y term, since each pass over my covers all x terms and
            // the whole image.
            IJ.showProgress((float)my/(float)ny);
            for ( int mx = 0; mx < nx; mx++ ) 
            {
                double sum = 0.0;
                // Double summation over the image
                for ( int j = 0; j<h; j++ )
                    for ( int i = 0; i<w; i++ ) 
                        sum += wx[i]*wy[j]*px[i][mx]*py[j][my]*data[i+w*j];

                // Each coefficient is the weighted inner product of the image with the product
                // basis px times py, divided by that product's weighted squared norm.
                a[mx][my] = sum / ( normX[mx]*normY[my] );  
            }
        }
        // Compute the filtered image 
        for ( int j = 0; j<h; j++ )
        {
            // Each pixel is the sum of every coefficient times its basis values at that column and
            // row; negative sums are clamped to 0 before storing.
            for ( int i = 0; i<w; i++ ) 
            {           
                // Double summation over the parameters
                double sum = 0.0;
                for ( int my = 0; my < ny; my++ ) 
                {
                    for ( int mx = 0; mx < nx; mx++ ) 
                    {     
                        sum += a[mx][my]*px[i][mx]*py[j][my];
                    } 
                }
                // Output the result
                if(sum < 0.0) sum = 0.0;
                data[ i+j*w ] = (float)sum;
            }
        }
        // put the image back to original image
        for ( int j = 0; j<h; j++ )
            for ( int i = 0; i<w; i++ ) 
                ip.putPixelValue( i, j, data[i+w*j] );
    }

    /**
     * Colour images are split into three byte planes, each filtered as a grayscale image and
     * written back as RGB triples; any other processor is filtered once in place.
     */
    private void polynomialCorrector( ImageProcessor ip )
    {
        if ( ip instanceof ColorProcessor )
        {
            ColorModel cm = LookUpTable.createGrayscaleColorModel(false);
            byte[][] RGB = new byte[3][w*h];
            ((ColorProcessor)ip).getRGB(RGB[0], RGB[1], RGB[2]);
            int[][] iArray = new int[w*h][3];
            // Filtering of 3 different images that are gray
            for (int c=0; c<3; c++ )
            {
                // The grayscale colour model makes each plane a plain 8-bit image, so filter
                // writes values back through putPixelValue on a byte processor.
                ByteProcessor bp = new ByteProcessor( w, h, RGB[c], cm );
                filter( bp );
                byte[] pixels = (byte[])bp.getPixels();
                for (int ind = 0; ind< w*h; ind++) iArray[ind][c] = pixels[ind];
            }
            // put the image back to original image
            for ( int j = 0; j<h; j++ )
                for ( int i = 0; i<w; i++ ) 
                    ip.putPixel( i, j, iArray[i+w*j]);

        }
        else // if it gray process it just once
        {
            filter( ip );
        }
    }
    
    @Override
    public FloatProcessor apply(FloatProcessor ip) {
        
        //set up the polynomial basis on first use
        if ((wx == null) || (wy == null))
            setPolynoms(ip.getWidth(), ip.getHeight());
        if (a == null) // inappropriate degree: the image stays as it is
            return ip;
        
        // The fitted surface replaces the pixels of ip itself, which is then returned.
        polynomialCorrector(ip);
        
        return ip;
    }
    
}
