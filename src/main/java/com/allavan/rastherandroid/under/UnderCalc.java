/*
 * Turns a stream of three-component accelerometer samples, one every 5 ms, into a captured
 * vibration trace and derives a damping ratio from it. getDataAcc decodes raw readings,
 * dataProcess reduces each sample to one value measured against a filtered resting level, and
 * dataStore keeps a pre-trigger buffer until that value jumps, then appends points to a
 * caller-owned XYSeries until the signal settles. The trace can then go through dataFilter,
 * dataFFT for an amplitude spectrum, and dataCalc for a damping ratio by log decrement or
 * half-power; efficiency maps that ratio to a percentage. dataConfig sets the filter coefficients
 * and buffer sizes that dataProcess and dataStore share, so it runs before samples are fed and
 * again to reset a capture.
 */
package com.allavan.rastherandroid.under;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYSeries;

public class UnderCalc {

    /**
     * 1/0.005 rounded, so 200; every filter here is built with it.
     */
    private int kSamplesPerSec;
    private SFRBJFilter zeroFilterG;
    /**
     * Filtered resting level subtracted from each new value; updated only while no capture runs.
     */
    private double zeroValueG;
    /**
     * Filtered resting acceleration per component, the reference direction for the rotational
     * method; frozen during a capture.
     */
    private double[] zeroValueAcc=new double[3];
    private List<SFRBJFilter> zeroFilterAcc = new ArrayList(3);
    /**
     * Pre-trigger buffer length in samples, also the fill count required before a capture may
     * start.
     */
    private int valuesZero;
    private double[] valuesG;
    /**
     * While idle counts buffer fill, capped at valuesZero; while recording gives each captured
     * point's X index.
     */
    private int valuesCount;
    /**
     * Consecutive quiet samples that end a capture; ten times it also caps the capture length.
     */
    private int valueTotal;
    private boolean valuesStart;
    /**
     * Samples since the value last exceeded 0.01 during a capture.
     */
    private int valueStart;
    /**
     * Priming rounds, up to 20, in which the baseline filters are fed one sample many times to
     * settle fast.
     */
    private int first;
    private final double undercarAccSampleTime=0.005;

    public UnderCalc() {
        valuesG = new double[0];
        configZero();
    }

    private void configZero(){

        kSamplesPerSec = (int) Math.round(1/(this.undercarAccSampleTime));
        zeroFilterG=new SFRBJFilter(kSamplesPerSec);
        for (int i=0; i<=2; i++){
            zeroFilterAcc.add(new SFRBJFilter(kSamplesPerSec));
        }
    }

    /**
     * Times are in seconds: timeZero 1 and timeTotal 5 give valuesZero 200 and valueTotal 1000 +
     * 200 = 1200.
     */
    public void dataConfig(double timeZero, double timeTotal ){

        for (int i=0; i<=2; i++){
            zeroFilterAcc.get(i).calc_filter_coeffs(SFRBJFilter.FilterType.LOWPASS,0.1,0.3,0.3);
            zeroValueAcc[i]=0;
        }

        zeroFilterG.calc_filter_coeffs(SFRBJFilter.FilterType.LOWPASS,0.1,0.3,0.3);
        zeroValueG=0;

        valuesZero = (int) Math.round(timeZero/this.undercarAccSampleTime);
        valueTotal = (int) Math.round(timeTotal/this.undercarAccSampleTime)+valuesZero;
        valuesCount=0;
        valuesStart=false;
        valueStart=0;
        first=0;
        valuesG = new double[valuesZero];
    }

    public double getDataAcc(ArrayList<String> data, int pos){

        // Combines the hex strings at pos+1 (high byte) and pos+2 (low byte) into 16 bits; the
        // entry at pos is not read.
        int aux = Integer.parseInt(data.get(pos+1),16)<<8|Integer.parseInt(data.get(pos+2),16);
        // Sign extension: "C0","00" gives 49152, becomes 49152 - 65536 = -16384, returned as -1.0;
        // "40","00" gives 1.0.
        if((aux & 0x8000) > 0){
            aux = 0 - (0x010000 - aux);
        }
        return aux/16384.0;
    }

    /**
     * Method 0 uses magnitude, 1 the projection onto the resting direction; returns whether a
     * capture is in progress after this sample.
     */
    public boolean dataProcess (double[] valuesAcc, int methodType, XYSeries valuesGNormal) {

        Double modG;

        switch (methodType){
            case 0: //MAB
                modG = getModCalc(valuesAcc);
                break;
            case 1: //ROT
                modG = getRotCalc(valuesAcc);
                break;
            default:
                modG=null;
        }

        //data store
        this.dataStore (modG, valuesGNormal);

        return valuesStart;

    }

    private double getRotCalc(double [] valuesAcc){

        double result=-1;

        // During the first 20 samples each filter is fed the same value 1001 more times so the
        // reference settles at once; first is advanced in dataStore, which runs after this.
        if (!valuesStart) {
            for (int i = 0; i < this.zeroValueAcc.length; i++) {
                this.zeroValueAcc[i] = this.zeroFilterAcc.get(i).filter(valuesAcc[i]);
                if (first < 20) {
                    for (int j = 0; j <= 1000 ; j++) {
                        this.zeroValueAcc[i] = this.zeroFilterAcc.get(i).filter(valuesAcc[i]);
                    }
                }
            }
        }

        double modi = Math.sqrt(Math.pow(this.zeroValueAcc[0], 2) + Math.pow(this.zeroValueAcc[1], 2) + Math.pow(this.zeroValueAcc[2], 2));

        // Adds the projection onto the unit reference to the initial -1, so reference (0,0,1) and
        // sample (0,0,1) give -1 + 1 = 0.
        for (int i=0; i<=2; i++){
            result = result + (valuesAcc[i]/modi)*this.zeroValueAcc[i];
        }

        return result;
    }

    public double getModCalc(double [] valuesAcc){
        // (0, 0.6, 0.8) gives 1 - 1 = 0 regardless of orientation.
        return Math.sqrt(Math.pow(valuesAcc[0], 2) + Math.pow(valuesAcc[1], 2) + Math.pow(valuesAcc[2], 2))-1;

    }

    private void dataStore(Double modG, XYSeries valuesGNormal) {

        if (!valuesStart){
            // The baseline tracks only while idle, so captured values are measured against the
            // pre-trigger level.
            zeroValueG = zeroFilterG.filter(modG);
            if (first < 20) {
                for (int i = 0; i <= 1000 ; i++) {
                    this.zeroValueG = this.zeroFilterG.filter(modG);
                }
                this.first++;
            }
        }

        Double valueG = modG-zeroValueG;

        if(valuesStart){
            // Any value above 0.01 restarts the quiet count, so the capture continues while the
            // signal still moves.
            if(valueG >0.01){
                valueStart=0;
            }
            // The sample that ends the capture is not added.
            if (valueStart<valueTotal && valuesCount<(valueTotal*10)) {

                // X is seconds continuing after the pre-trigger points: with valuesZero 200 the
                // first captured point sits at 1.0.
                valuesGNormal.add(valuesCount * this.undercarAccSampleTime, valueG);
                valuesCount++;
                valueStart++;
            }
            else{
                valuesStart=false;
            }
        }
        else{

            // Requires a full buffer and a value above 0.1; the triggering sample is neither
            // buffered nor plotted.
            this.valuesStart = (valueG > 0.1 && valuesCount>=valuesZero);

            if(!valuesStart){

                //Shift array left
                for (int i=1; i<valuesZero; i++){
                    valuesG[i-1]=valuesG[i];
                }

                //store last at end
                if(valuesZero>0){
                    valuesG[valuesZero-1]=valueG;
                }

                //Inc zero counter
                valuesCount++;

                // Clamp keeps valuesCount at valuesZero while idle, so captured X resumes right
                // after the buffer.
                if(valuesCount>valuesZero){valuesCount=valuesZero;}
            }
            else{

                // On trigger the series is rebuilt from the buffer, oldest point at time 0.
                valuesGNormal.clear();

                for (int i=0; i<valuesZero; i++){
                    valuesGNormal.add(i*this.undercarAccSampleTime, valuesG[i]);
                }

            }

        }

    }

    /**
     * Ratio z 0.2 gives exp(-0.641) = 0.527, so 47.3; null or NaN gives null, z of 1 gives 100 and
     * z above 1 gives NaN.
     */
    public Double efficiency(Double damping){

        return damping != null && !Double.isNaN(damping)
                ? (1-Math.exp((-Math.PI)*damping/Math.sqrt(1-(damping*damping))))*100 :
                null ;
    }

    public XYSeries dataFFT(XYSeries amp, int startMethod) {

        XYSeries fftDataTemp = new XYSeries(amp.getTitle()+"FFT");
        int start;
        // Any startMethod other than 0 to 3 starts at index 1.
        switch(startMethod){
            case 0:
                start = this.findStart0();
                break;
            case 1:
                start = this.findStart1(amp);
                break;
            case 2:
                start = this.findStart2(amp);
                break;
            case 3:
                start = this.findStart3(amp);
                break;
            default:
                start =1;
                break;
        }

        // round(40.96) = 41, used to scale the input and to turn bin index into hertz.
        int pointsPerHz = (int) Math.round(8192 * this.undercarAccSampleTime);
        int fftSize = 8192;

        double [] dados = new double[fftSize];
        double [] resp = new double [fftSize/2];

        // Reads 8192 samples from index start; past the source end, pads with one fixed sample,
        // index 8192 if the series has more than 8193 points, else its last, not zeros.
        for(int i=1; i<=fftSize; i++){
            if(i+start<amp.getItemCount()-1) {
                dados[i - 1] = (pointsPerHz * amp.getY(i + start - 1));
            } else{
                if(fftSize<amp.getItemCount()-1){
                    dados[i - 1] = (pointsPerHz * amp.getY(fftSize));
                }
                else{
                    dados[i - 1] = (pointsPerHz * amp.getY(amp.getItemCount()-1));
                }
            }
        }

        FFTPower(dados, resp);
        // Bin 0 is skipped; bin i is plotted at i/41, 820 points.
        for(int i=1; i<=pointsPerHz*20; i++){    //mostra so ate 20Hz
            fftDataTemp.add((double) i/pointsPerHz, resp[i]);
        }
        return fftDataTemp;
    }

    /**
     * Single-sided amplitude: magnitude / N * 2 over the first N/2 bins, so a sine of amplitude A
     * on a bin yields about A; lDataOut needs N/2 slots, and inputs under 6 leave it untouched.
     */
    public void FFTPower(double[] lDataIn, double[] lDataOut) {
        int lnIn = lDataIn.length;
        if (lnIn < 6) {
            return;
        } else {
            Complex[] lComplexArray = new Complex[lnIn];
            for (int i = 0; i < lnIn; i++)
                lComplexArray[i] = new Complex(lDataIn[i], 0);
            Complex[] lComplexResult = FFT.fft(lComplexArray);

            for (int i = 0; i < lnIn / 2; i++)
                lDataOut[i] = Math.sqrt(lComplexResult[i].re() * lComplexResult[i].re() + lComplexResult[i].im() * lComplexResult[i].im());

            for (int i = 0; i < lnIn / 2; i++)
                lDataOut[i] /= lnIn;

            for (int i = 0; i < lnIn / 2; i++)
                lDataOut[i] = lDataOut[i] * 2;


        }
    }

    public double dataMaxFrequency(XYSeries fftData) {
        return fftData.getX(this.posMaxFrequency(fftData));
    }
    public int posMaxFrequency(XYSeries fftData) {

        // Double.MIN_VALUE is the smallest positive double, so only positive Y counts; X must
        // exceed 1, ties keep the first, and none gives 0.
        double maxY = Double.MIN_VALUE;
        int pos = 0;

        for(int i=0; i<fftData.getItemCount(); i++){
            if(fftData.getY(i)>maxY && fftData.getX(i)>1){
                maxY=fftData.getY(i);
                pos=i;
            }

        }

        return pos;
    }

    public int findStart0(){return 1;}

    /**
     * First positive sample at or after the first sample below 0.08; 1 if none.
     */
    public int findStart1(XYSeries amp){
        for (int i=0; i<amp.getItemCount(); i++){
            if(amp.getY(i)<0.08){
                for (int j=i; j<amp.getItemCount(); j++){
                    if(amp.getY(j)>0) {
                        return j;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * First sample at or below zero after the first sample above 0.08; 1 if none.
     */
    public int findStart2(XYSeries amp){
        for (int i=0; i<amp.getItemCount(); i++){
            if(amp.getY(i)>0.08){
                for (int j=i; j<amp.getItemCount(); j++){
                    if(amp.getY(j)<=0){
                        return j;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Index of the first sample equal to the maximum; 0 if none matches.
     */
    public int findStart3(XYSeries amp){

        double valueMax = amp.getMaxY();

        for (int i=0; i<amp.getItemCount(); i++){
            if(amp.getY(i)==valueMax){
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs amp's Y values through the same filter object four times with no reset between passes;
     * X values and title are kept.
     */
    public XYSeries dataFilter(XYSeries amp, double freq, double factor, boolean bandPass ){

        SFRBJFilter filtroAcc=new SFRBJFilter(kSamplesPerSec);
        XYSeries filtAmp = new XYSeries(amp.getTitle());
        double [] ampAux=new double[amp.getItemCount()];

        if(bandPass){ filtroAcc.calc_filter_coeffs(SFRBJFilter.FilterType.BANDPASS_PEAK, freq, factor, 0.3);
        }else{filtroAcc.calc_filter_coeffs(SFRBJFilter.FilterType.LOWPASS, freq, factor, 0.3);}

        for(int i=0; i<amp.getItemCount(); i++) {
            ampAux[i] = filtroAcc.filter(amp.getY(i));
        }

        for(int j=0; j<3; j++) {
            for (int i = 0; i < amp.getItemCount(); i++) {
                ampAux[i] = filtroAcc.filter(ampAux[i]);
            }
        }

        for(int i=0; i<amp.getItemCount(); i++) {
            filtAmp.add(amp.getX(i),ampAux[i]);
        }

        return filtAmp;
    }

    public double dampingRatio(double amplitude1, double amplitude2, int nCiclos){

        double damping;
        if(!Double.isNaN(amplitude1) && !Double.isNaN(amplitude2) && nCiclos != 0){
            // 1.0 and 0.5 over one cycle give delta 0.693 and ratio 0.693 / 6.321 = 0.110; NaN
            // inputs or zero cycles give NaN.
            double delta = Math.log(amplitude1/amplitude2)/nCiclos;
            // 39.47841760435743 = (2*PI)^2
            damping = delta/Math.sqrt(39.47841760435743 + delta*delta);
        } else {
            damping = Double.NaN;
        }
        return damping;
    }

    public double dampingRatio(double w, double raizMeiaPotencia1, double raizMeiaPotencia2){

        // Peak 2 with crossings 1.8 and 2.2 gives 0.4 / 4 = 0.1.
        return !Double.isNaN(w)
                && !Double.isNaN(raizMeiaPotencia1)
                && !Double.isNaN(raizMeiaPotencia2)
                ? (raizMeiaPotencia2-raizMeiaPotencia1)/(2*w) :
                Double.NaN;
    }
    
    /**
     * Walks from pos up or down to the first sample below value and interpolates X between it and
     * its neighbour toward pos: (2.0, 1.0), (2.1, 0.5), value 0.707 give 2.0 + 0.293 * 0.2 =
     * 2.059; no crossing or any exception gives NaN.
     */
    public double findFreqAt(XYSeries dataMag, double value, int pos, boolean direction) {

        double x1, x2, y1, y2;
        double a, b;
        try {
            if(direction) {
                for (int i = pos; i < dataMag.getItemCount(); i++) {
                    if (dataMag.getY(i) < value) {
                        x1 = dataMag.getX(i - 1);
                        x2 = dataMag.getX(i);
                        y1 = dataMag.getY(i - 1);
                        y2 = dataMag.getY(i);
                        a = ((x2 - x1) / (y2 - y1));
                        b = ((y1 * a) - x1);
                        return ((value * a) - b);
                    }
                }
            }
            else {
                for (int i = pos; i >=0 ; i--) {
                    if (dataMag.getY(i) < value) {
                        x1 = dataMag.getX(i);
                        x2 = dataMag.getX(i + 1);
                        y1 = dataMag.getY(i);
                        y2 = dataMag.getY(i + 1);
                        a = ((x2 - x1) / (y2 - y1));
                        b = ((y1 * a) - x1);
                        return ((value * a) - b);
                    }
                }
            }
        }catch(Exception e){}
        return Double.NaN;
    }

    public double calcMethodHalfPower(XYSeries amp){


        // Threshold is the overall maximum over sqrt 2, centre the strongest peak above 1 on the X
        // axis.
        double amplitude = amp.getMaxY();
        double amplitudeAt =amplitude/Math.sqrt(2.0);

        double freqW = this.dataMaxFrequency(amp);
        int pos = this.posMaxFrequency(amp);
        double freqW1 = this.findFreqAt(amp, amplitudeAt, pos, false);
        double freqW2 = this.findFreqAt(amp, amplitudeAt, pos, true);
        return dampingRatio(freqW, freqW1, freqW2);
    }

    public double calcMethodLogDecrement(XYSeries amp) {

        boolean sinal;
        // Scans from the first sample within 90% of the maximum: records the first falling
        // positive sample as a peak, awaits a rising sample below -0.001, and takes the next
        // falling positive one as the second peak; 1.0 then 0.6 gives ln(1.667) / 6.304 = 0.081.
        int j = 1;
        //Ignorar primeiros 90% da amplitude maxima.
        double amplitudeMin = Double.MIN_VALUE;

        for (int i = 0; i < amp.getItemCount(); i++) {
            if(amp.getY(i) > amplitudeMin) {
                amplitudeMin = amp.getY(i);
            }
        }
        amplitudeMin = amplitudeMin*0.9;

        for(int k=1; k < amp.getItemCount(); k++) {
            // j stays 1 if nothing reaches the threshold, so j-1 is always valid.
            if(amp.getY(k) >= amplitudeMin) {
                j=k;
                break;
            }
        }

        boolean flag2 = false;
        boolean flagNeg = false;
        boolean flagFirst = false;
        boolean flagFirstNeg = false;

        // sinal true means a falling positive sample is awaited next.
        if(amp.getY(j-1) > 0) { sinal = true;}
        else {sinal = false;}

        double previousPos = Double.MIN_VALUE;
        double previousNeg = Double.MAX_VALUE;

        for (int z=j;z < amp.getItemCount();z++) {
            if ((amp.getY(z-1) > amp.getY(z))){
                if (sinal && amp.getY(z)>0.001) {
                    // Ignorar trechos com amplitudes muito baixas (<=0.001)
                    if(previousPos>0.5){//Ignorar primeiro pico se menor que 0.5
                        sinal = false;
                        // flag2 is never set, so the first qualifying second peak returns.
                        if(!flag2) {
                            return dampingRatio(previousPos, amp.getY(z), 1);
                        }
                    }
                    else{
                        if(!flagFirst) {
                            flagFirst = true;
                            previousPos = amp.getY(z);
                            sinal = false;
                        }
                    }
                }
            } else {
                if (!sinal && (amp.getY(z)<-0.001)) {
                    // Ignorar trechos com amplitudes muito baixas (<=0.001)
                    if (previousNeg < -0.025) {//Ignorar primeiro negativo se maior q -0.025

                        sinal = true;
                        if(!flagNeg){
                            flagNeg = true;
                        }
                        previousNeg = amp.getY(z);
                    }
                    else {
                        if(!flagFirstNeg){
                            flagFirstNeg = true;
                            sinal = true;
                            previousNeg = amp.getY(z);
                        }
                    }


                }
            }
        }
        return Double.NaN;
    }

    public double dataCalc(XYSeries amp, int methodCalcDamp){

        double damping=Double.NaN;
        // 0 expects a time trace, 1 a spectrum; other values give NaN.
        if(methodCalcDamp==0){

            damping = calcMethodLogDecrement(amp);

        } else if(methodCalcDamp==1){

            damping = calcMethodHalfPower(amp);

        }

        return damping;
    }
}
