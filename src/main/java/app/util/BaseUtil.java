package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.AudioParamsSpec;

public final class BaseUtil {

    /**
     * Ascending band frequencies in Hz. Every entry is also a key that
     * HearingProfile.getAudiogramGains produces, so using this array as its filter yields exactly
     * one gain per band.
     */
    public final static int[] bandFrequencies = new int[]{
            64,
            250,
            1000,
            4000,
            12000,
    };

    /**
     * Rounds the given value to the specified number of decimals.
     * @param value The value to be rounded
     * @param decimals The wished number of decimals after the point
     * @return The rounded value
     */
    public final static double round(double value, int decimals) {
        // Rounds half away from zero on the decimal text of the value, so round(2.345, 2) gives
        // 2.35 even though the binary double lies slightly below 2.345. NaN and infinities come
        // back as 0.
        return toBigDecimal(value, decimals).doubleValue();
    }

    public final static int roundToInt(double value) {
        // roundToInt(2.5) is 3 and roundToInt(-2.5) is -3. Results outside the int range wrap,
        // because BigDecimal.intValue keeps only the low 32 bits.
        return toBigDecimal(value, 0).intValue();
    }

    public final static int twice(int x) {
        // Overflows silently: twice(Integer.MAX_VALUE) is -2.
        return (x * 2);
    }

    /**
     * Opens an {@link AssetFileDescriptor} that never throws an exception
     * if anything is wrong with the file (not nullified, not empty).
     *
     * @param context A {@link Context}
     * @param filePath The relative path of the asset file
     * @return A safe {@link AssetFileDescriptor} or <code>null</code>
     *         in case something goes wrong.
     */
    public static final AssetFileDescriptor openAssetFd(
            Context context,
            String filePath) {

        // A null context or an empty path returns null without touching the asset manager.
        if (context == null) return null;
        if (TextUtils.isEmpty(filePath)) return null;

        AssetFileDescriptor afd = null;
        try {
            // openFd throws for assets stored compressed in the package. afd then stays null, so
            // null is returned.
            afd = context.getAssets().openFd(filePath);
            FileDescriptor fd = afd.getFileDescriptor();
            if (fd == null) { closeQuietly(afd); return null; }
            if (!fd.valid()) { closeQuietly(afd); return null; }
            // getLength is -1 when the length is unknown, so this check also rejects that case.
            if (afd.getLength() < 1L) { closeQuietly(afd); return null; } // Not empty

        } catch (IOException e) {
            e.printStackTrace();
        }

        return afd;
    }

    public final static AudioRecord createAudioRecord(
            int audioSource,
            int sampleRate,
            int channelConfig,
            int audioFormat) {
        // An unsupported parameter combination makes getMinBufferSize return a negative error
        // code, which the AudioRecord constructor rejects with IllegalArgumentException.
        int minBufSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat);

        return new AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                audioFormat,
                minBufSize);
    }

    public final static AudioTrack createAudioTrack(
            int sampleRate,
            int channelConfig,
            int audioFormat) {
        // Both branches build a streaming track sized to the platform minimum buffer. From API 21
        // media/music attributes and a newly generated session are used. Older releases use the
        // STREAM_MUSIC constructor with the same format and buffer.
        int minBufSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setChannelMask(channelConfig)
                    .setSampleRate(sampleRate)
                    .build();

            return new AudioTrack(
                    attr,
                    format,
                    minBufSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            // AudioTrack.MODE_STREAM: Defines whether the audio buffer will
            // contain the entire audio content for playback (MODE_STATIC) or
            // the audio content is streamed through the buffer
            return new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    minBufSize,
                    AudioTrack.MODE_STREAM);
        }
    }

    /**
     * Copies the given {@link Bundle} and deep-copies the parcelable nodes
     * that belong to the given code.
     *
     * @param code The code that selects the nodes to copy, i.e. -31
     * @param bundle The {@link Bundle} to be copied
     * @return A deep-copied {@link Bundle}
     */
    public static final Bundle deepCopyBundle(int code, Bundle bundle) {
        // The Bundle copy constructor copies only the top-level mapping, so nested lists, arrays
        // and parcelables stay shared with the source. Each code below replaces its own keys with
        // fresh copies. Any other code returns only that shallow copy.
        if (null == bundle) return null;

        Bundle dst = new Bundle(bundle);
        if (-31 == code) {
            ArrayList<Bundle> data = bundle.getParcelableArrayList("mode");
            if (null == data) return dst;

            final int n = data.size();
            // Null entries are dropped, so the copied list can be shorter than the source.
            ArrayList<Bundle> tmp = new ArrayList<Bundle>();
            for (int i = 0; i < n; i++) {
                Bundle bnd = data.get(i);
                if (null != bnd) {
                    tmp.add(new Bundle(bnd));
                }
            }
            dst.putParcelableArrayList("mode", tmp);

        } else if (-28 == code) {
            String[] keys = new String[] {
                    "lowCutOnLevel", "lowCutOffLevel"
            };

            final int n = keys.length;
            for (int i = 0; i < n; i++) {
                String key = keys[i];
                // A key that is absent or holds no int array keeps the shallow copy.
                int[] data = bundle.getIntArray(key);
                if (null != data) {
                    // The data in a bundle will be cloned not nullified
                    dst.putIntArray(key, Arrays.copyOf(data, data.length));
                }
            }

        } else if (-1 == code) {
            ArrayList<AudioParamsSpec> data = bundle.getParcelableArrayList("data");
            if (null == data) return dst;

            final int n = data.size();
            ArrayList<AudioParamsSpec> tmp = new ArrayList<AudioParamsSpec>();
            for (int i = 0; i < n; i++) {
                AudioParamsSpec s = data.get(i);
                if (null != s) {
                    tmp.add(s.copy());
                }
            }
            dst.putParcelableArrayList("data", tmp);

        } else if (-32 == code) {
            // Both channel lists get the same treatment as code -1, and null elements are dropped
            // here too.
            String[] args = new String[]{
                    "eqLeft",
                    "eqRight"};

            final int n = args.length;
            for (int i = 0; i < n; i++) {
                String arg = args[i];
                ArrayList<AudioParamsSpec> data = bundle.getParcelableArrayList(arg);
                if (null != data) {
                    final int m = data.size();
                    ArrayList<AudioParamsSpec> tmp = new ArrayList<AudioParamsSpec>();
                    for (int j = 0; j < m; j++) {
                        AudioParamsSpec s = data.get(j);
                        if (null != s) {
                            tmp.add(s.copy());
                        }
                    }
                    dst.putParcelableArrayList(arg, tmp);
                }
            }
        }

        return dst;
    }

    @SuppressWarnings("unchecked")
    public static final <T extends View> T findNestedView(
            View view,
            int... ids) {
        // Each id is looked up inside the view found for the previous one, so ids run from
        // outermost to innermost. Any level that is not found ends the search with null.
        if (null == view) return null;
        if (null == ids) return null;
        if (0 == ids.length) return null;

        for (int id: ids) {
            view = view.findViewById(id);
            if (null == view) break;
        }

        // The cast to T is unchecked. A wrong type surfaces as ClassCastException where the caller
        // assigns the result.
        return BaseUtil.firstNonNull(view, null);
    }

    /**
     * A key present with a null value also yields fallback. The cast is unchecked, so a value of
     * another type is not replaced by fallback; it fails with ClassCastException at the caller.
     */
    public static final <T> T getBundleValue(final Bundle bundle,
                                             final String key,
                                             T fallback) {
        if (TextUtils.isEmpty(key)) return fallback;
        if (null == bundle) return fallback;
        if (!bundle.containsKey(key)) return fallback;

        Object value = bundle.get(key);
        if (null == value) return fallback;

        return BaseUtil.firstNonNull(value, fallback);
    }

    /**
     * Only casts. Fallback may itself be null, so the result can be null.
     */
    @SuppressWarnings("unchecked")
    public final static <T> T firstNonNull(Object expression,
                                           T fallback /* nullable */) {
        return (null != expression)
                ? (T)expression
                : fallback;
    }

    public static final String toHex(byte data) {
        // The shift sign-extends negative bytes, but the mask keeps only the high nibble. For
        // example, (byte) 0xA5 gives "A5".
        return ""
                // 0x0F = 15
                + "0123456789ABCDEF".charAt((data >> 4) & 0x0F)
                + "0123456789ABCDEF".charAt(data & 0x0F);
    }

    /**
     * Converts an input string that represents a locale definition
     * which uses underscore(_) as separator to a definition that uses
     * hyphen(-) as separator.
     *
     * @param tag The input string to be normalized, if it's empty
     *            then the default locale is used
     * @return A normalized locale as string, i.e. pl-PL, en-US etc...
     *         for example:
     *         - input: "en_US" --> output: "en-US"
     *         - input: "en_US_sdf" --> output: "en-US-sdf"
     */
    public static String normalizeLocale(String tag) {
        if (TextUtils.isEmpty(tag)) {
            Locale locale = Locale.getDefault();
            tag = locale.getLanguage() + "-" + locale.getCountry();
        }
        // Every underscore is replaced, not just the first; all other characters are kept as
        // given.
        return tag.replace("_", "-");
    }

    /**
     * Converts an input byte buffer to a string-formatted
     * hexadecimal value representation.
     *
     * @param rawData The input byte buffer to be converted
     * @param offset The offset in bytes for the input buffer
     * @param length The length of data to be converted in bytes
     * @return The string-formatted hex data or <code>null</code>
     */
    public static String bytesToHex(byte[] rawData, int offset, int length) {

        return bytesToHexWithSeparator(rawData, offset, length, null);
    }

    public static String bytesToHexWithSeparator(byte[] rawData,
                                                 int offset,
                                                 int length,
                                                 String separator) {
        // Null data, a negative offset or length, or a range past the array end returns null. A
        // zero length returns "".
        if (null == rawData) return null;
        if (offset < 0) return null;
        if (length < 0) return null;

        final int dataLength = rawData.length;
        if ((length + offset) > dataLength) return null;

        StringBuilder stringBuilder = new StringBuilder();
        // The separator follows every byte, including the last, and trim removes it only if it is
        // whitespace: {0x0A, 0xFF} gives "0A FF" with " " but "0A:FF:" with ":".
        if (!TextUtils.isEmpty(separator)) {
            for (int i = offset; i < (length + offset); i++) {
                stringBuilder.append(BaseUtil.toHex(rawData[i]));
                stringBuilder.append(separator);
            }
        } else {
            for (int i = offset; i < (length + offset); i++) {
                stringBuilder.append(BaseUtil.toHex(rawData[i]));
            }
        }

        return stringBuilder.toString().trim();
    }

    public static final String bytesToHexSeparated(
            byte[] rawData, String separator) {
        return (null == rawData)
                ? null
                : BaseUtil.bytesToHexWithSeparator(
                        rawData, 0, rawData.length, separator);
    }

    public static final boolean isNetworkConnected(Context context) {
        // permission ACCESS_NETWORK_STATE needed

        if (null == context) return false;

        ConnectivityManager cm = (ConnectivityManager)
                context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) return false;

        NetworkInfo ni = cm.getActiveNetworkInfo();

        // A network that exists but is not yet connected also counts as false.
        return (null != ni) ? ni.isConnected() : false;
    }

    /**
     * Saves the input {@link Bitmap} to a specified output file using
     * a specified compression format. The quality of the compressed
     * bitmap is set to maximum.
     *
     * @param bitmap The {@link Bitmap} to save
     * @param format The compression format to use
     * @param file The destination file for the compressed bitmap
     *
     * @return <code>true</code> if the compression succeed otherwise
     *         <code>false</code>
     */
    public static final boolean saveBitmap(
            Bitmap bitmap,
            Bitmap.CompressFormat format,
            File file) {
        if (null == bitmap) return false;
        if (null == file) return false;

        OutputStream os = null;
        boolean result = false;
        try {
            os = new FileOutputStream(file);
            // The quality of 100 is ignored by lossless formats such as PNG.
            result = bitmap.compress(format, 100, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a successful close this repeats it, and FileOutputStream ignores the second
            // close. When an exception occurs before close, this is the only close.
            BaseUtil.closeQuietly(os);
        }

        return result;
    }

    public static final boolean abandonAudioFocus(
            AudioManager am,
            AudioManager.OnAudioFocusChangeListener listener) {
        // A null manager or listener returns false without calling the manager.
        if (null == am) return false;
        if (null == listener) return false;

        // 0: AUDIOFOCUS_REQUEST_FAILED
        // 1: AUDIOFOCUS_REQUEST_GRANTED
        int result = am.abandonAudioFocus(listener);
        boolean bResult = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);

        Log.d("BaseUtil", "abandonAudioFocus:"
                + " result=" + bResult);

        return bResult;
    }

    public static final boolean requestAudioFocus(
            AudioManager am,
            AudioManager.OnAudioFocusChangeListener listener,
            int streamType,
            int durationHint) {
        if (null == am) return false;
        if (null == listener) return false;

        int result = am.requestAudioFocus(listener, streamType, durationHint);
        // Only a granted request counts as true; every other result is false.
        boolean bResult = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);

        Log.d("BaseUtil", "requestAudioFocus:"
                + " result=" + bResult);

        return bResult;
    }

    /**
     * Closes the given {@link Closeable} without throwing.
     *
     * @param closeable The object to close, may be <code>null</code>
     * @return <code>true</code> if no exception has been thrown otherwise
     *         <code>false</code>
     */
    public static final boolean closeQuietly(Closeable closeable) {
        boolean result = false;

        // Null input also returns false, so false does not always mean close failed. Runtime
        // exceptions are caught as well.
        if (null == closeable) return false;
        try {
            closeable.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Neither stream is closed; the caller owns both. Returns true only after end of stream and a
     * flush. An IOException returns false and leaves the bytes already written in place.
     */
    public static final boolean copyStream(InputStream is, OutputStream os) {
        if (null == is) return false;
        if (null == os) return false;

        boolean result = false;

        byte[] buf = new byte[512];

        int wasRead;
        try {
            while (true) {

                wasRead = is.read(buf, 0, buf.length);

                // Nothing read: try again; negative: end of stream
                if (wasRead == 0)
                    continue;

                if (wasRead < 0)
                    break;

                os.write(buf, 0, wasRead);
            }

            os.flush();

            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static final SharedPreferences getSharedPrefs(Context context,
                                                         String name) {
        if (null == context) return null;
        if (TextUtils.isEmpty(name)) return null;

        // The same name always returns the same preferences. MODE_PRIVATE limits them to this
        // app's user ID.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static final BigDecimal toBigDecimal(double value, int scale) {
        // BigDecimal cannot hold NaN or infinities, and their text "NaN" and "Infinity" would make
        // the constructor throw, so they become 0.
        if (Double.isNaN(value)) value = 0;
        if (value == Double.NEGATIVE_INFINITY) value = 0;
        if (value == Double.POSITIVE_INFINITY) value = 0;
        // Going through the string gives the shortest decimal form of the double, so 0.1 is
        // exactly 0.1 rather than its binary expansion. Large values print as "1.0E20", which the
        // constructor also accepts.
        return new BigDecimal("" + value).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public final static JSONArray parseJsonArray(String json) {
        if (null == json) return null;

        // Whitespace-only input becomes empty and returns null. Malformed JSON also returns null.
        json = json.trim();
        if (TextUtils.isEmpty(json)) return null;

        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adding a code here does not give it a deep copy; deepCopyBundle handles only -1, -28, -31
     * and -32.
     */
    public static boolean isKnownCode(int code) {
        switch (code) {
            case -1:
            case -22:
            case -23:
            case -24:
            case -25:
            case -26:
            case -27:
            case -28:
            case -29:
            case -30:
            case -31:
            case -32:
            case -33:
            case -34:
            case -35:
            case 1:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                return true;
            default:
                return false;
        }
    }

    public final static JSONObject parseJsonObject(String json) {
        // A whitespace-only string passes this check but trims to "", which fails to parse and
        // returns null.
        if (TextUtils.isEmpty(json)) return null;

        try {
            return new JSONObject(json.trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
