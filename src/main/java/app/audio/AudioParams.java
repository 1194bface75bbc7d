/*
 * A mutable holder for one band's five values, with setters, a field-by-field copy and Parcelable
 * support whose write order and read order must match exactly.
 */
package app.audio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The plain AudioParamsSpec: stored in Bundles with putParcelableArrayList.
 */
public class AudioParams implements AudioParamsSpec {

    private int frequency;
    private double gain;
    private double quality;
    private int channel;
    private int number;

    /**
     * All fields start at zero, e.g. a frequency of 0 Hz and a gain of 0.0, until the setters fill
     * them.
     */
    public static AudioParams create() {
        return new AudioParams();
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public double getGain() {
        return gain;
    }

    @Override
    public void setGain(double gain) {
        this.gain = gain;
    }

    @Override
    public double getQuality() {
        return quality;
    }

    @Override
    public void setQuality(double quality) {
        this.quality = quality;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public void setChannel(int channel) {
        this.channel = channel;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Every field is a primitive, so the copy is fully independent: editing it never changes the
     * original.
     */
    @Override
    public AudioParamsSpec copy() {
        AudioParams p = new AudioParams();
        p.frequency = frequency;
        p.gain = gain;
        p.quality = quality;
        p.channel = channel;
        p.number = number;
        return p;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is int, double, double, int, int. createFromParcel reads the values back in
        // exactly this order, so a new field has to be added at the same position in both places,
        // or every later value is read wrongly.
        dest.writeInt(frequency);
        dest.writeDouble(gain);
        dest.writeDouble(quality);
        dest.writeInt(channel);
        dest.writeInt(number);
    }

    /**
     * Parcelable looks up a static field with this exact name to rebuild objects, for example from
     * a list put into a Bundle.
     */
    public static final Parcelable.Creator<AudioParams> CREATOR = new Parcelable.Creator<AudioParams>() {
        @Override
        public AudioParams createFromParcel(Parcel in) {
            AudioParams p = new AudioParams();
            p.frequency = in.readInt();
            p.gain = in.readDouble();
            p.quality = in.readDouble();
            p.channel = in.readInt();
            p.number = in.readInt();
            return p;
        }

        @Override
        public AudioParams[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the parcel code then fills.
            return new AudioParams[size];
        }
    };
}
