/*
 * Tests Utils' conversions between number arrays and pipe-separated strings, its
 * thousands-separated formatting and its debug output, then checks Complex.FFT and Complex.iFFT on
 * an 8-point signal whose spectrum is known.
 */
package obvalin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.Test;

public class UtilsTest {

    @Test
    void conversionsBetweenArraysAndStrings() {
        assertEquals("1|2", Utils.arrayLongToString(new long[]{1, 2}));
        assertEquals("", Utils.arrayLongToString(new long[0]));
        // Parsing accepts a trailing separator, even though arrayLongToString writes none while
        // arrayIntegerToString writes one.
        assertArrayEquals(new long[]{1, 2}, Utils.stringToArrayLong("1|2|"));
        // An empty string throws rather than giving an empty array.
        assertThrows(NumberFormatException.class, () -> Utils.stringToArrayLong(""));
        assertEquals("1|-2|", Utils.arrayIntegerToString(new int[]{1, -2}));
        assertArrayEquals(new int[]{1, -2}, Utils.stringToArrayInteger("1|-2|"));
        assertEquals("1.234.567", Utils.decimalFormat(1234567L));
        assertEquals("123", Utils.decimalFormat(123));
    }

    @Test
    void debugLeavesOutPositions() throws Exception {
        PipedInputStream pipe=new PipedInputStream();
        Utils.setDebugPipe(new PipedOutputStream(pipe));
        Utils.debug("LATITUDE=48.1");
        Utils.debug("ready");
        Utils.setDebugPipe(null);
        // Only "ready" is expected, so the message carrying a LATITUDE value must be dropped.
        assertEquals("ready\n", new String(pipe.readNBytes(pipe.available())));
    }

    @Test
    void fourierTransformOfAKnownSignal() {
        int n=8;
        Complex[] x=new Complex[n];
        for (int i=0;i<n;i++) x[i]=new Complex(Math.cos(2*Math.PI*i/n)+1, 0);
        Complex[] f=Complex.FFT(x);
        for (int k=0;k<n;k++) {
            // cos+1 puts n at bin 0 and splits the cosine's n/2 between bins 1 and n-1; every
            // other bin is 0.
            assertEquals(k==0 ? n : k==1 || k==n-1 ? n/2 : 0, Math.hypot(f[k].real, f[k].imag), 1e-9, "bin "+k);
        }
        Complex[] y=Complex.iFFT(f);
        for (int i=0;i<n;i++) {
            // iFFT does not divide by n, so the round trip returns n times the input.
            assertEquals(n*(Math.cos(2*Math.PI*i/n)+1), y[i].real, 1e-9);
            assertEquals(0, y[i].imag, 1e-9);
            // FFT must leave its input array unchanged.
            assertEquals(Math.cos(2*Math.PI*i/n)+1, x[i].real, 0);
        }
        // A sine's spectrum is imaginary: -n/2 i at bin 1.
        for (int i=0;i<n;i++) x[i]=new Complex(Math.sin(2*Math.PI*i/n), 0);
        assertEquals(-n/2, Complex.FFT(x)[1].imag, 1e-9);
    }
}
