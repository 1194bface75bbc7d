/*
 * Each read returns a generated 1 kHz tone at the phone.room.db level, never real sound. A phone's
 * AudioRecord returns what its microphone picks up.
 */
package phone;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * STAND-IN for the phone's microphone (not part of the app; Robolectric's recorder gives silence):
 * the room's sound level in dB on the app's meter scale (full scale 100) comes from the setting
 * -Dphone.room.db (35, a quiet room, when unset) and is read again at every read, which fills the
 * buffer with a 1 kHz tone of that mean level, taking as long as the samples last at 44.1 kHz.
 */
public final class RoomSound implements ShadowAudioRecord.AudioRecordSource {
    public static final String LEVEL_SETTING = "phone.room.db";
    private static final int RATE = 44100;
    private long sample;

    /** Makes every recorder the app opens hear the room. */
    public static void install() {
        ShadowAudioRecord.setSource(new RoomSound());
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        double db = Double.parseDouble(System.getProperty(LEVEL_SETTING, "35"));
        // A sine of peak p has a mean magnitude of 2p/pi; the meter reads 0.32767 * 10^(db/20) as db.
        double peak = Math.min(32767, Math.PI / 2 * 0.32767 * Math.pow(10, db / 20));
        for (int i = 0; i < size; i++, sample++) {
            data[offset + i] = (short) Math.round(peak * Math.sin(2 * Math.PI * 1000 * sample / RATE));
        }
        if (blocking) {
            try {
                Thread.sleep(size * 1000L / RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }
}
