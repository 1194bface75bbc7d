/*
 * Holds one second-order filter section as plain data: three feedforward and three feedback
 * coefficients, a gain and an order, all written by FilterDesigner. Indexes outside 0 to 2 throw
 * ArrayIndexOutOfBoundsException.
 */
package app.equalizer.raw;

final class BiquadSection {
    double[] feedforward = new double[3];
    double[] feedback = new double[3];
    /**
     * Highest coefficient index that FilterDesigner.scaleSection rounds; 0 leaves every
     * coefficient as it is.
     */
    int order = 0;
    double gain = 0.0;

    public BiquadSection() {
        feedforward[0] = 0.0;
        feedforward[1] = 0.0;
        feedforward[2] = 0.0;
        feedback[0] = 0.0;
        feedback[1] = 0.0;
        feedback[1] = 0.0;
    }

    public double getGain() {
        return gain;
    }

    public double getFeedback(int idx) {
        return feedback[idx];
    }

    public void setGain(double value) {
        gain = value;
    }

    public void setFeedback(int idx, double value) {
        feedback[idx] = value;
    }

    public double getFeedforward(int idx) {
        return feedforward[idx];
    }

    public void setFeedforward(int idx, double value) {
        feedforward[idx] = value;
    }

    public void setOrder(int value) {
        order = value;
    }
}
