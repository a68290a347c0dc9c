package com.allavan.rastherandroid.under;

public class FFT {

    /**
     * Recursive radix-2 FFT. The length must be a power of two; the input is left unchanged.
     */
    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[] { x[0] };
        }

        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k];
        }
        Complex[] even = fft(half);
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k + 1];
        }
        Complex[] odd = fft(half);

        // Butterfly: odd[k] is turned by e^(-2*pi*i*k/n) and added to and subtracted from even[k].
        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            double angle = -2 * Math.PI * k / n;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double re = cos * odd[k].re() - sin * odd[k].im();
            double im = cos * odd[k].im() + sin * odd[k].re();
            y[k] = new Complex(even[k].re() + re, even[k].im() + im);
            y[k + n / 2] = new Complex(even[k].re() - re, even[k].im() - im);
        }
        return y;
    }
}
