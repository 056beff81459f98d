package obvalin;

/**
 * A complex number, and the discrete Fourier transforms that Server.Audio.processAudio runs on
 * arrays of them. The array length must be a power of two.
 */
public class Complex {
    public double real;
    public double imag;

    public Complex(double real, double imag) {
        this.real=real;
        this.imag=imag;
    }

    /**
     * Forward transform into a new array; x is left as it was.
     */
    public static Complex[] FFT(Complex[] x) {
        return transform(x, -1);
    }

    /**
     * Inverse transform into a new array, without the 1/n factor: the caller divides by n.
     */
    public static Complex[] iFFT(Complex[] x) {
        return transform(x, 1);
    }

    /**
     * Radix-2 decimation in time; sign is the sign of the exponent of the twiddle factors.
     */
    private static Complex[] transform(Complex[] x, int sign) {
        int n=x.length;
        if (n==1) {
            return new Complex[]{new Complex(x[0].real, x[0].imag)};
        }
        Complex[] even=new Complex[n/2], odd=new Complex[n/2];
        for (int i=0;i<n/2;i++) {
            even[i]=x[2*i];
            odd[i]=x[2*i+1];
        }
        Complex[] e=transform(even, sign), o=transform(odd, sign), r=new Complex[n];
        for (int k=0;k<n/2;k++) {
            double a=sign*2*Math.PI*k/n, c=Math.cos(a), s=Math.sin(a);
            double tr=c*o[k].real-s*o[k].imag;
            double ti=c*o[k].imag+s*o[k].real;
            r[k]=new Complex(e[k].real+tr, e[k].imag+ti);
            r[k+n/2]=new Complex(e[k].real-tr, e[k].imag-ti);
        }
        return r;
    }
}
