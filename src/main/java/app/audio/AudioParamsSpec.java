/*
 * The band contract: five values with getters and setters, copy() to get a separate object to
 * edit, and Parcelable so that implementations can travel in Bundles and Intents.
 */
package app.audio;

import android.os.Parcelable;

/**
 * One EQ band or curve point as the channels, the equalizer and the screens hand it around: a
 * frequency in Hz, a gain in dB, a quality, the channel it belongs to and its band number.
 */
public interface AudioParamsSpec extends Parcelable {

    int getFrequency();

    void setFrequency(int frequency);

    double getGain();

    void setGain(double gain);

    double getQuality();

    void setQuality(double quality);

    int getChannel();

    void setChannel(int channel);

    int getNumber();

    void setNumber(int number);

    AudioParamsSpec copy();
}
