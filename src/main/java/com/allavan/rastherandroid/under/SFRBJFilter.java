package com.allavan.rastherandroid.under;

/**
 * Biquad filter from Robert Bristow-Johnson's audio EQ cookbook. Each filter() call is one
 * Direct Form I step, so the filter keeps its state between calls.
 */
public class SFRBJFilter {

    public enum FilterType {
        LOWPASS,
        // Band-pass with a constant 0 dB peak gain: the centre frequency passes unchanged.
        BANDPASS_PEAK
    }

    private int sampleRate;
    private double b0a0, b1a0, b2a0, a1a0, a2a0;
    private double in1, in2, ou1, ou2;

    public SFRBJFilter(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * frequency is the cut-off or centre in Hz. dbGain only counts for peaking and shelving
     * filters, so these two types ignore it. The state is kept, not cleared.
     */
    public void calc_filter_coeffs(FilterType type, double frequency, double q, double dbGain) {
        double omega = 2 * Math.PI * frequency / sampleRate;
        double cs = Math.cos(omega);
        double alpha = Math.sin(omega) / (2 * q);
        double a0 = 1 + alpha;

        if (type == FilterType.LOWPASS) {
            b0a0 = (1 - cs) / 2 / a0;
            b1a0 = (1 - cs) / a0;
            b2a0 = b0a0;
        } else {
            b0a0 = alpha / a0;
            b1a0 = 0;
            b2a0 = -alpha / a0;
        }
        a1a0 = -2 * cs / a0;
        a2a0 = (1 - alpha) / a0;
    }

    public double filter(double in0) {
        double yn = b0a0 * in0 + b1a0 * in1 + b2a0 * in2 - a1a0 * ou1 - a2a0 * ou2;
        in2 = in1;
        in1 = in0;
        ou2 = ou1;
        ou1 = yn;
        return yn;
    }
}
