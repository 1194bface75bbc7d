/*
 * Models a 32-point gain curve whose points sit at multiples of sampleRate / fftSize, and a
 * smaller set of bands at arbitrary frequencies read from it by linear interpolation between two
 * neighbouring points. The constructor configures the tables for 32000 Hz and an FFT size of 128;
 * calling configure again rebuilds the bin-range, interpolation and spread tables that toBands and
 * adjustBand read. adjustBand moves one band by spreading a weighted change over that band's range
 * of points, then corrects until the rounded band value hits the target. expand builds a whole
 * curve from zeros by adjusting each band in turn, and all gains stay within [-16, 15].
 */
package app.audio.equalizer.curve;

public class EqualizerCurve {

    private float sampleRate;
    private int fftSize;
    private int bandCount;
    private double[] bandFreqs;

    /**
     * For each band, the two curve indices it is interpolated between; both are equal when the
     * band frequency lands exactly on a point.
     */
    private int[][] binRanges;
    /**
     * Weights for those two points, which always sum to 1.
     */
    private double[][] interpWeights;
    /**
     * For each band, the first and last curve index (inclusive) that adjustBand changes.
     */
    private int[][] spreadRanges;
    /**
     * Per band, one weight per index of its spread range: 1 at the band's own points, falling off
     * on a log-frequency scale toward the neighbouring bands.
     */
    private double[][] spreadWeights;

    /**
     * Frequency of each curve point, i * sampleRate / fftSize.
     */
    private double[] bandCenters;

    /*
     * expand variables
     */

    private double[][] splineValues = new double[1000][4];

    /**
     * 1000 frequencies spaced logarithmically from 100 Hz to 10 kHz, filled by configure.
     */
    private double[] logBins;

    private int[] binIndex = new int[1000];

    private double[] spareC;
    private double[] spareD;
    private double[] spareE;
    private double[] spareA;
    private double[] spareB;

    private int[] lowBin;
    private int[] highBin;

    /*
     * polynomial coefficients
     */

    private double[][] polyCoeffs;
    private double[][] basisCoeffs;

    public EqualizerCurve(final double[] frequencies) {
        final double[] defaultFrequencies = {250, 500, 1000, 2000, 4000, 7750};
        this.lowBin = new int[32];
        this.highBin = new int[32];
        this.bandCenters = new double[32];
        this.spareA = new double[32];
        this.spareB = new double[32];
        this.logBins = new double[1000];
        this.spareC = new double[1000];
        // Each polyCoeffs row is a degree-5 polynomial, lowest power first, evaluated in configure
        // for one of four taps.
        polyCoeffs = new double[4][];
        basisCoeffs = new double[4][];
        for (int i = 0; i < 4; i++) {
            polyCoeffs[i] = new double[6];
            basisCoeffs[i] = new double[4];
        }
        polyCoeffs[0][0] = 0.00018714501111032593;
        polyCoeffs[0][1] = -0.0005877923123276149;
        polyCoeffs[0][2] = 0.0008503209557621309;
        polyCoeffs[0][3] = -0.0006633372385157355;
        polyCoeffs[0][4] = 0.0002655922880411215;
        polyCoeffs[0][5] = -4.258184579341078e-05;
        polyCoeffs[1][0] = -0.6978916149964113;
        polyCoeffs[1][1] = -0.002190776773843512;
        polyCoeffs[1][2] = 0.9611844616996561;
        polyCoeffs[1][3] = -0.4038786462629913;
        polyCoeffs[1][4] = 0.20394668075052652;
        polyCoeffs[1][5] = -0.2971365640267614;
        polyCoeffs[2][0] = 6.741921885233466e-06;
        polyCoeffs[2][1] = -7.280824507224282e-07;
        polyCoeffs[2][2] = -6.115181534634779e-06;
        polyCoeffs[2][3] = -3.859139006544741e-06;
        polyCoeffs[2][4] = 8.814880664825511e-06;
        polyCoeffs[2][5] = -3.1516778274258784e-06;
        polyCoeffs[3][0] = 0.00013261020599563577;
        polyCoeffs[3][1] = -0.00023672064867881365;
        polyCoeffs[3][2] = 0.00015107684823483945;
        polyCoeffs[3][3] = -3.6380976253056653e-05;
        polyCoeffs[3][4] = -3.277122084061511e-09;
        polyCoeffs[3][5] = 8.632859477524163e-07;
        basisCoeffs[0][0] = 2032.1001143111575;
        basisCoeffs[0][1] = 119.60062279464071;
        basisCoeffs[0][2] = 5.544083533764125;
        basisCoeffs[0][3] = 0.14888056163053298;
        basisCoeffs[1][0] = -0.10639189218870204;
        basisCoeffs[1][1] = -0.006203357408784974;
        basisCoeffs[1][2] = -0.0002902392513432874;
        basisCoeffs[1][3] = -7.99831002839076e-06;
        basisCoeffs[2][0] = 11157.853792369458;
        basisCoeffs[2][1] = 651.4719328344034;
        basisCoeffs[2][2] = 30.44041436010991;
        basisCoeffs[2][3] = 0.8357998358286163;
        basisCoeffs[3][0] = 1896.5676052639044;
        basisCoeffs[3][1] = 117.51380271155953;
        basisCoeffs[3][2] = 5.184531763567269;
        basisCoeffs[3][3] = 0.11915834617764241;

        // A null frequency array selects the six default bands.
        this.bandCount = frequencies == null ? defaultFrequencies.length : frequencies.length;
        this.bandFreqs = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            this.bandFreqs[i] = frequencies == null ? defaultFrequencies[i] : frequencies[i];
        }
        this.spareD = new double[bandCount];
        this.spareE = new double[bandCount];

        configure(32000.0F, 128);
    }

    public void configure(final float sampleRate, final int fftSize) {
        this.sampleRate = sampleRate;
        this.fftSize = fftSize;

        final int logBinCount = 1000;
        final double freqLowLog = Math.log(100.0);
        final double logStep = (Math.log(10000.0) - freqLowLog) / (logBinCount - 1);
        // Spacing between curve points in Hz, e.g. 44100 / 128 = 344.53.
        final double binWidth = sampleRate / fftSize;
        final double[] distances = new double[4];

        // For each log frequency, the loop finds the linear bin containing it and evaluates the
        // four polynomials at the distances to the four surrounding bins.
        for (int i = 0, bandIndex = 0; i < logBinCount; i++) {
            this.logBins[i] = Math.exp(i * logStep + freqLowLog);
            // find the linear bin that contains this log-spaced frequency
            while (this.logBins[i] < bandIndex * binWidth || this.logBins[i] >= (bandIndex + 1) * binWidth) {
                bandIndex++;
            }
            // alpha is the fractional position inside the bin; e.g. bin 3 with alpha 0.7 stores -5
            // and distance 0.3, while alpha 0.2 stores 4 and distance 0.2.
            final double alpha = (this.logBins[i] - bandIndex * binWidth) / binWidth;
            if (alpha >= 0.5) {
                distances[1] = 1.0 - alpha;
                this.binIndex[i] = -bandIndex - 2;
            } else {
                distances[1] = alpha;
                this.binIndex[i] = bandIndex + 1;
            }
            // With d as the distance to the nearer bin, the four tap distances are d+1, d, 1-d and
            // 2-d.
            distances[0] = distances[1] + 1.0;
            distances[2] = 1.0 - distances[1];
            distances[3] = 2.0 - distances[1];
            for (int j = 0; j < 4; j++) {
                double sum = 0;
                double t = 1.0;
                for (int k = 0; k < 6; k++) {
                    sum += this.polyCoeffs[j][k] * t;
                    t *= distances[j];
                }
                this.splineValues[i][j] = sum;
            }
        }

        // At 44100 Hz this gives 0, 344.53, 689.06, 1033.59 Hz and so on.
        for (int i = 0; i < 32; i++) {
            this.bandCenters[i] = i * 1.0 / fftSize * sampleRate;
        }

        // for each band: the two neighbouring bins and the linear interpolation weights between them
        this.binRanges = new int[this.bandCount][2];
        this.interpWeights = new double[this.bandCount][2];
        double endPointLeftFreq = 0;
        // Walks the points once and advances to the next band when the current band falls strictly
        // between the previous point and this one, or exactly on this one, so bands are matched in
        // ascending order. At 44100 Hz, 250 Hz lies between points 0 and 1, giving weights 0.274
        // and 0.726, and 1000 Hz between points 2 and 3, giving 0.098 and 0.902.
        for (int i = 0, bandIndex = 0; i < 32; i++) {
            if (this.bandFreqs[bandIndex] > endPointLeftFreq && this.bandFreqs[bandIndex] < this.bandCenters[i]) {
                this.binRanges[bandIndex][0] = i - 1;
                this.binRanges[bandIndex][1] = i;
                this.interpWeights[bandIndex][0] = (this.bandCenters[i] - this.bandFreqs[bandIndex])
                        / (this.bandCenters[i] - endPointLeftFreq);
                this.interpWeights[bandIndex][1] = (this.bandFreqs[bandIndex] - endPointLeftFreq)
                        / (this.bandCenters[i] - endPointLeftFreq);
                if (++bandIndex >= bandCount) {
                    break;
                }
            } else if (this.bandFreqs[bandIndex] == this.bandCenters[i]) {
                this.binRanges[bandIndex][0] = i;
                this.binRanges[bandIndex][1] = i;
                this.interpWeights[bandIndex][0] = 0.5;
                this.interpWeights[bandIndex][1] = 0.5;
                if (++bandIndex >= bandCount) {
                    break;
                }
            }
            // The next interval's left edge is this point, so a later band is matched only once
            // its frequency exceeds this point.
            endPointLeftFreq = this.bandCenters[i];
        }

        /*
         * for each band: the range of bins a change of its gain spreads over,
         * with weights interpolated on a logarithmic frequency scale
         */
        this.spreadRanges = new int[this.bandCount][2];
        this.spreadWeights = new double[this.bandCount][];
        // A band's range runs from just after the previous band's upper point to just before the
        // next band's lower point, and a point is shared only when the neighbours share it; the
        // first band starts at 0 and the last ends at 31.
        for (int i = 0; i < this.bandCount; i++) {
            if (i == 0) {
                this.spreadRanges[i][0] = 0;
            } else {
                if (this.binRanges[i - 1][1] == this.binRanges[i][0]) {
                    this.spreadRanges[i][0] = this.binRanges[i][0];
                } else {
                    this.spreadRanges[i][0] = this.binRanges[i - 1][1] + 1;
                }
            }
            if (i == this.bandCount - 1) {
                this.spreadRanges[i][1] = 31;
            } else {
                if (this.binRanges[i + 1][0] == this.binRanges[i][1]) {
                    this.spreadRanges[i][1] = this.binRanges[i][1];
                } else {
                    this.spreadRanges[i][1] = this.binRanges[i + 1][0] - 1;
                }
            }

            this.spreadWeights[i] = new double[this.spreadRanges[i][1] - this.spreadRanges[i][0] + 1];
            // Rising side: weights from the range start up to the band's lower point grow with log
            // frequency, from 0 at the previous band's upper point to 1 at this band's lower
            // point; the first band has no left neighbour and gets a flat 1.
            int bound = this.binRanges[i][0] - this.spreadRanges[i][0] + 1;
            if (i != 0) {
                double logminsrc = Math.log(this.bandCenters[this.binRanges[i - 1][1]]);
                double logminspr = Math.log(this.bandCenters[this.binRanges[i][0]]) - logminsrc;
                for (int j = 0; j < bound; j++) {
                    // A zero log span occurs when neighbouring bands share a point; it gives
                    // weight 1 instead of a division by zero.
                    this.spreadWeights[i][j] = logminspr == 0 ? 1.0 : (Math.log(this.bandCenters[this.spreadRanges[i][0] + j]) - logminsrc) / logminspr;
                }
            } else {
                for (int j = 0; j < bound; j++) {
                    this.spreadWeights[i][j] = 1.0;
                }
            }

            // For a band on a single point, the falling side starts at that point's own slot
            // rather than one past it, so the array length still matches the range.
            bound = this.binRanges[i][0] == this.binRanges[i][1] ? bound - 1 : bound;
            // Falling side: from the band's upper point to the range end, the weight falls on a
            // log scale toward 0 at the next band's lower point. With bands at 250, 1000 and 2000
            // Hz at 44100 Hz, band 1 covers points 2 to 4 and the next band starts at point 5.
            // Point 4 gets ln(4/5)/ln(3/5) ≈ 0.437, so the weights for points 2 to 4 are 1, 1 and
            // 0.437.
            int length = this.spreadRanges[i][1] - this.binRanges[i][1] + 1;
            if (i != this.bandCount - 1) {
                double logminsrc = Math.log(this.bandCenters[this.binRanges[i + 1][0]]);
                double logminspr = Math.log(this.bandCenters[this.binRanges[i][1]]) - logminsrc;
                for (int j = 0; j < length; j++) {
                    this.spreadWeights[i][bound + j] = logminspr == 0 ? 1.0 : (Math.log(this.bandCenters[this.spreadRanges[i][0] + bound + j]) - logminsrc) / logminspr;
                }
            } else {
                for (int j = 0; j < length; j++) {
                    this.spreadWeights[i][bound + j] = 1.0;
                }
            }
        }

    }

    /**
     * Starts from a flat 0 dB curve and applies each band's target in order through adjustBand, so
     * later bands are adjusted on top of earlier ones; values needs at least bandCount entries,
     * each within [-16, 15].
     */
    public double[] expand(final double[] values) {
        double[] dst = new double[32];
        for (int i = 0; i < 32; i++) {
            dst[i] = 0.0;
        }
        for (int i = 0; i < bandCount; i++) {
            dst = adjustBand(dst, i, values[i]);
        }
        return dst;
    }

    /**
     * Returns a new array and leaves values untouched; a target outside [-16, 15] throws before
     * any work is done.
     */
    public double[] adjustBand(final double[] values, final int index, final double newValue) {
        if (newValue > 15 || newValue < -16) {
            throw new IllegalArgumentException("target coarse gain is out of range");
        }

        double[] dst = new double[32];

        // band values before the change
        double[] exBandValues = toBands(values);

        // Comparison is on rounded values, so a target of 3.4 on a band now at 2.6 counts as
        // unchanged and the curve is copied as is.
        int oldBandValue = (int) Math.round(exBandValues[index]);
        int newBandValue = (int) Math.round(newValue);

        if (oldBandValue == newBandValue) {
            for (int i = 0; i < 32; i++) {
                dst[i] = values[i];
            }
            return dst;
        }

        // The first pass spreads the raw difference by the band's weights; in the example above,
        // moving band 1 from 0 to 6 adds 6, 6 and 2.62 to points 2, 3 and 4, which already reads
        // back as 6.
        double diffOld = newValue - exBandValues[index];

        for (int i = 0; i < spreadRanges[index][0]; i++) {
            dst[i] = values[i];
        }
        for (int i = spreadRanges[index][0]; i <= spreadRanges[index][1]; i++) {
            dst[i] = values[i] + spreadWeights[index][i - spreadRanges[index][0]] * diffOld;
            dst[i] = dst[i] > 15 ? 15 : dst[i] < -16 ? -16 : dst[i];
        }
        for (int i = spreadRanges[index][1] + 1; i < 32; i++) {
            dst[i] = values[i];
        }

        // correct the spread amount until the rounded band value reaches the target
        for (double bandValue = toBands(dst)[index]; (int) Math.round(bandValue) != newBandValue; bandValue = toBands(dst)[index]) {
            diffOld += (newValue - bandValue) * 1.0;
            for (int i = spreadRanges[index][0]; i <= spreadRanges[index][1]; i++) {
                dst[i] = values[i] + spreadWeights[index][i - spreadRanges[index][0]] * diffOld;
                dst[i] = dst[i] > 15 ? 15 : dst[i] < -16 ? -16 : dst[i];
            }
        }

        return dst;
    }

    /**
     * Reads each band as the weighted sum of its two curve points, giving one entry per band.
     */
    public double[] toBands(final double[] values) {
        double[] dst = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            dst[i] = values[binRanges[i][0]] * interpWeights[i][0]
                    + values[binRanges[i][1]] * interpWeights[i][1];
        }
        return dst;
    }

}
