package com.allavan.rastherandroid.under;

/**
 * Immutable complex number, as FFT reads and builds it.
 */
public class Complex {

    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }
}
