/*
 * Plays test tones on a stereo 16-bit 44100 Hz AudioTrack from a worker thread, driven by integer
 * commands sent to encode. Callers write tone settings into the shared trackArgs under lock
 * (commands 101, 206, 208). Each pass of playLoop copies them into its own snapshot, rebuilds the
 * sample buffer only when frequency or count changes or a redo is forced, and writes the buffer in
 * 128-short chunks. Command 201 raises skipRequested to cut a write short, 204 and 205 park and
 * unpark the loop, and 202 and 203 stop and restart the thread. Progress goes out through dispatch
 * with codes 301 to 311, and recycle stops and joins the thread before releasing the track,
 * generator and silence player.
 */
package app.audio.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;

import app.audio.AudioFocusController;
import app.hearing.tone.ToneGenerator;
import app.util.BaseUtil;
import app.util.DecibelUtil;
import app.util.EqualizerUtils;
import app.util.Logger;
import app.util.TimeUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

public class TestPlayer extends BasePlayer {

    /**
     * When true, each tone gets a fade-in and fade-out of 100, is repeated count times, and is
     * followed by silence until the next skip. When false, the same buffer is written again on
     * every pass.
     */
    private boolean multiple;
    /**
     * Written by encode and recycle on caller threads and polled by the loop thread: blocked parks
     * the loop, skipRequested cuts the current write, forceRedo forces one rebuild, and
     * threadStopped or released ends the loop.
     */
    private boolean blocked;
    private boolean skipRequested;
    private boolean forceRedo;
    private boolean threadStopped;
    private boolean released;

    /**
     * A value of 1 selects per-frequency calibrated volume in calcVolume; any other value scales
     * by maxAmp and maxGain.
     */
    private int mode = 1;

    private float volume;
    /**
     * Peak sample amplitude for generated tones, recomputed from maxGain plus extraGain in the
     * constructor and in command 101.
     */
    private double maxAmp = 32767.0D;
    private double maxGain = 96.0D;
    private MediaPlayer silencePlayer;
    private AudioTrack audioTrack;
    private ToneGenerator generator;
    private Thread thread;
    /**
     * Written under lock by commands 206, 208 and 101, and copied under lock by the loop on each
     * pass.
     */
    private Bundle trackArgs;

    /**
     * lock guards the trackArgs updates; parkLock serves only as the blocker object recorded for
     * the parked loop thread.
     */
    private final Object lock = new Object();
    private final Object parkLock = new Object();

    public TestPlayer(Context context, Bundle args) {
        // The application context is used for the audio service and the asset.
        context = context.getApplicationContext();

        this.trackArgs = new Bundle();
        this.generator = new ToneGenerator();
        this.audioTrack = BaseUtil.createAudioTrack(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        this.controller = new AudioFocusController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // If the asset cannot be opened, silencePlayer stays null and commands 103 and 104 do
        // nothing.
        AssetFileDescriptor afd = BaseUtil.openAssetFd(context, "silence.mp3");
        if (afd != null) {
            try {
                this.silencePlayer = new MediaPlayer();
                this.silencePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                this.silencePlayer.prepare();
                this.silencePlayer.setLooping(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BaseUtil.closeQuietly(afd);
        }

        double extraGain = 0.0D;
        if (args != null) {
            mode = args.getInt("mode", mode);
            multiple = args.getBoolean("isMultiple", multiple);
            extraGain = args.getDouble("extraGain");

            // Loads per-frequency calibration through command -1 before the loop can read
            // adjustGains.
            if (args.containsKey("adjustHearTestArgs")) {
                encode(-1, args);
            }
        }

        this.log("extraGain=" + extraGain);

        // extraGain shifts the peak level away from maxGain; with extraGain 0 the requested level
        // equals maxGain.
        maxAmp = DecibelUtil.dbToAmplitude(maxGain + extraGain, 32767.0D, maxGain);

        this.log("_maxAmp=" + maxAmp);
    }

    // 回傳: 310 錯誤, 308 被 skip, 311 全部寫完, 309 未寫完
    private int writeBuffer(short[] buffer, AudioTrack track) {
        // A null track, or a null or empty buffer, reports 310, and the caller then ends the loop.
        if (track == null) {
            return 310;
        }
        if (buffer == null) {
            return 310;
        }
        if (buffer.length == 0) {
            return 310;
        }

        // Always reassigned, because a non-empty buffer makes the loop run at least once.
        int shortsWritten = Integer.MIN_VALUE;
        int shortsLeft = buffer.length;

        while (shortsLeft > 0) {
            int offsetInShorts = buffer.length - shortsLeft;
            // Writing at most 128 shorts per call lets a skip be noticed between chunks. For
            // example, 300 shorts go out as 128, 128 and 44 at offsets 0, 128 and 256.
            int sizeInShorts = shortsLeft > 128 ? 128 : shortsLeft;

            shortsWritten = track.write(buffer, offsetInShorts, sizeInShorts);

            // The skip check follows the write, so the chunk just written is not subtracted from
            // shortsLeft.
            if (this.skipRequested) {
                break;
            }
            if (shortsWritten < 0) {
                break;
            }

            shortsLeft -= shortsWritten;
        }

        if (shortsWritten < 0) {
            // 寫入時發生異常
            this.log("write: abnormal");
            return 310;
        }
        if (this.skipRequested) {
            // 寫入被 skip 中斷
            this.log("write: detect skip");
            // Mutes the track so audio already queued is silent; playLoop restores the stereo
            // volume when it handles the skip.
            track.setStereoVolume(0.0F, 0.0F);
            return 308;
        }

        if (shortsLeft == 0) {
            return 311;
        } else {
            return 309;
        }
    }

    /**
     * Packs one frequency's calibration under the keys calcVolume reads.
     */
    private Bundle makeAdjustArgs(double maxGain, double dacGain) {
        Bundle adjustArgs = new Bundle();

        adjustArgs.putDouble("adjustGainDac", dacGain);
        adjustArgs.putDouble("adjustGainMax", maxGain);

        return adjustArgs;
    }

    private void log(String message) {
        Logger.log("TestPlayer", message);
    }

    /**
     * join(0) waits with no time limit; an interrupt is logged and the wait is abandoned.
     */
    private void joinThread(Thread thread) {
        if (thread == null) {
            return;
        }

        try {
            this.log("join: BEGIN");
            thread.join(0L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.log("join: END");
        }
    }

    /**
     * Blocking only sets the flag, and the loop parks at its next blockIfNeeded. Unblocking
     * unparks the loop thread, and because LockSupport keeps a permit, an unpark that arrives
     * before park makes that park return at once.
     */
    private void setBlock(boolean how) {
        this.log("setBlock: how=" + how);

        this.blocked = how;

        if (!how) {
            LockSupport.unpark(this.thread);
        }
    }

    /**
     * Copies ear, gain and volume into the loop's snapshot. It returns true only when freq or
     * count changed or forceRedo was set, which is when buildRaw must run. forceRedo is cleared
     * here, so one setting of it triggers one rebuild.
     */
    private boolean updateTrackArgs(Bundle _args, Bundle args) {
        if (args.containsKey("volume")) {
            _args.putFloat("volume", args.getFloat("volume"));
        } else {
            // Dropping volume from the snapshot when it is absent lets calcVolume take over again.
            _args.remove("volume");
        }
        if (_args.getInt("ear") != args.getInt("ear")) {
            _args.putInt("ear", args.getInt("ear"));
        }
        // A gain change alone needs no rebuild, because buildRaw does not scale samples by gain;
        // the new gain only changes the volume calcVolume returns.
        if (_args.getDouble("gain") != args.getDouble("gain")) {
            _args.putDouble("gain", args.getDouble("gain"));
        }

        boolean update = false;
        if (_args.getInt("freq") != args.getInt("freq")) {
            _args.putInt("freq", args.getInt("freq"));
            update = true;
        }
        if (_args.getInt("count") != args.getInt("count")) {
            _args.putInt("count", args.getInt("count"));
            update = true;
        }
        if (this.forceRedo) {
            this.log("update: detect force-redo !");
            this.forceRedo = false;
            update = true;
        }

        return update;
    }

    private short[] buildRaw(Bundle args) {
        if (isStopped()) {
            // 內間若被停止則無視
            return null;
        }
        if (args == null) {
            return null;
        }
        if (this.generator == null) {
            return null;
        }

        int freq = args.getInt("freq");
        // Track args merged without a count leave 0 in the snapshot; a count below 1 plays once.
        int count = Math.max(1, args.getInt("count", 1));

        if (freq < 0) {
            return null;
        }

        double dbGain = args.getDouble("gain");
        // Samples are generated at maxOutputGain rather than at the requested gain, so the
        // requested gain reaches the output only through the track volume.
        double outMaxGain = this.maxOutputGain(freq);

        this.log("buildRaw: count=" + count + ", freq=" + freq + ", gain=" + dbGain + ", maxOutputGain=" + outMaxGain);

        ToneGenerator generator = this.generator;
        generator.setChannel(0);
        generator.setFrequency(freq);
        generator.setDuration(1000);
        generator.setFadeIn(0);
        generator.setFadeOut(0);
        generator.setVolume(outMaxGain, this.maxAmp, outMaxGain);

        // Single mode makes one tone without fades, and the loop plays it again on each pass.
        if (!this.multiple) {
            return generator.generate();
        }

        generator.setFadeIn(100);
        generator.setFadeOut(100);

        short[] tone = generator.generate();
        if (tone == null) {
            return null;
        }
        if (count == 1) {
            return tone;
        }

        // For example, a tone length of 1000 and a count of 3 give a 3000-short buffer with copies
        // at 0, 1000 and 2000.
        short[] buffer = new short[tone.length * count];
        for (int i = 0; i < buffer.length; i += tone.length) {
            System.arraycopy(tone, 0, buffer, i, tone.length);
        }

        return buffer;
    }

    private float calcVolume(Bundle args) {
        if (args == null) {
            return 0.0F;
        }

        double dbGain = args.getDouble("gain");

        float volume;

        // Mode 1 uses the calibration stored for this exact freq, falling back to a DAC gain of
        // -20 and a max of 108 when none is stored.
        if (this.mode == 1) {
            double dacValue = -20.0D;
            double maxValue = 108.0D;

            Bundle adjustArgs = this.adjustGains.get(args.getInt("freq"));

            if (adjustArgs != null) {
                dacValue = adjustArgs.getDouble("adjustGainDac", -20.0D);
                maxValue = adjustArgs.getDouble("adjustGainMax", 108.0D);
            }

            volume = EqualizerUtils.dbToAmplitude(dbGain, dacValue, maxValue);
        } else {
            // Converts gain to an amplitude against maxAmp, then divides by maxAmp to get a
            // fraction of the peak.
            volume = (float) (DecibelUtil.dbToAmplitude(dbGain, this.maxAmp, this.maxGain) / this.maxAmp);
        }

        // this.volume keeps the unclamped value only so changes get logged; the returned value is
        // clamped to 0..1 for setStereoVolume.
        if (volume != this.volume) {
            this.volume = volume;
            this.log("calcVolume: _volume=" + this.volume);
        }

        return Math.max(0.0F, Math.min(1.0F, volume));
    }

    private void blockIfNeeded() {
        if (!this.blocked) {
            return;
        }
        if (isStopped()) {
            return;
        }

        // Codes 303 and 304 bracket the parked period.
        this.dispatchDefault(303);

        this.log("block: BEGIN");
        // park can also return without an unpark; the loop calls blockIfNeeded again at the start
        // of its next pass, so it parks again while blocked stays true.
        LockSupport.park(this.parkLock);
        this.log("block: END");

        this.dispatchDefault(304);
    }

    private double maxOutputGain(int freq) {
        return this.maxGain;
    }

    /**
     * Either stopping the thread with command 202 or recycling ends the loop.
     */
    private boolean isStopped() {
        if (this.threadStopped) {
            return true;
        }
        if (this.released) {
            return true;
        }

        return false;
    }

    /**
     * Runs on Track-Thread until it is stopped, recycled or a write returns 310. Each pass blocks
     * if asked, syncs settings, rebuilds when needed, then writes. Code 302 is sent on start and
     * 301 on exit.
     */
    final void playLoop() {
        // 已死的線程直接拋棄
        if (isStopped()) {
            return;
        }
        if (this.audioTrack == null) {
            return;
        }

        this.dispatchDefault(302);

        try {
            this.log("track: start");

            short[] buffer = null;
            short[] muteBuffer = new short[128];

            // The MIN_VALUE sentinels differ from any real freq and count, so the first sync with
            // real settings reports a change and builds the buffer.
            Bundle _args = new Bundle();
            _args.putInt("ear", Integer.MIN_VALUE);
            _args.putInt("freq", Integer.MIN_VALUE);
            _args.putInt("count", Integer.MIN_VALUE);
            _args.putDouble("gain", Integer.MIN_VALUE);

            this.audioTrack.play();

            for (; ; ) {
                this.blockIfNeeded();

                if (isStopped()) {
                    break;
                }
                // Until command 206 or 101 puts settings into trackArgs, the loop keeps passing
                // without writing.
                if (this.trackArgs.isEmpty()) {
                    continue;
                }

                /**
                 *  同步參數
                 */
                boolean rebuild;
                int outputEar;
                float outputVolume;

                // The snapshot is taken under lock so encode cannot change trackArgs midway; a
                // volume key set by command 208 overrides the calculated volume.
                synchronized (this.lock) {
                    rebuild = updateTrackArgs(_args, this.trackArgs);
                    outputEar = _args.getInt("ear", 1);

                    if (_args.containsKey("volume")) {
                        outputVolume = _args.getFloat("volume");
                    } else {
                        outputVolume = calcVolume(_args);
                    }
                }

                /**
                 *  部分 block
                 */
                if (rebuild) {
                    this.log("track: buildRaw BEGIN");
                    buffer = buildRaw(_args);
                    this.log("track: buildRaw END");

                    // Code 305 reports a newly built buffer together with the snapshot.
                    if (buffer != null) {
                        this.dispatch(305, _args);
                    }
                }
                if (isStopped()) {
                    break;
                }
                // With no buffer yet, or after a failed build, there is nothing to write on this
                // pass.
                if (buffer == null) {
                    continue;
                }

                /**
                 *  整體 block
                 */

                if (this.skipRequested) {
                    // Clears the flag, pauses briefly, then restores the volume that writeBuffer
                    // muted, using this pass's ear and volume. It then starts a new pass so fresh
                    // settings are synced before writing again. Volume changes reach the track
                    // only here, which is why commands 206, 207 and 101 raise a skip.
                    this.skipRequested = false;
                    this.log("track: detect skip");
                    TimeUtils.sleepMillis(50);
                    // ear 為 2 時靜音左聲道，為 1 時靜音右聲道
                    this.audioTrack.setStereoVolume(
                            outputEar == 2 ? 0.0F : outputVolume,
                            outputEar == 1 ? 0.0F : outputVolume
                    );
                    continue;
                }
                // Code 307 is sent before each write and 306 after it, with the writeBuffer result
                // in between.
                this.dispatch(307, _args);

                int end = this.writeBuffer(buffer, this.audioTrack);

                this.dispatch(end, _args);
                this.dispatch(306, _args);

                // 310 means the track or buffer is unusable, so the loop ends.
                if (end == 310) {
                    break;
                } else {
                    // Single mode loops straight back and writes the same tone again.
                    if (!this.multiple) {
                        continue;
                    }

                    this.log("track: mute BEGIN");
                    // Multiple mode fills the gap with 128 silent shorts at a time until a skip or
                    // stop, so the next tone plays only after a skip.
                    while (!this.skipRequested && !isStopped()) {
                        if (writeBuffer(muteBuffer, this.audioTrack) == 310) {
                            break;
                        }
                    }

                    this.log("track: mute END");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.log("track: stop");
        }

        this.dispatchDefault(301);
    }

    @Override
    public Bundle encode(int how, Bundle args) {
        // The base handling of the audio focus codes runs first, for every command.
        super.encode(how, args);

        // 套用增益設定，回傳設定內容文字
        if (how == 101) {
            if (args == null) {
                return null;
            }

            // Command 204 blocks the loop and raises a skip, so the gains change while nothing is
            // written; command 205 at the end releases it.
            this.decode(204);

            ArrayList<String> debugs = new ArrayList<>();
            this.log("exec: apply BEGIN");

            String text;
            synchronized (this.lock) {
                // Makes the next sync rebuild the buffer even when freq and count are unchanged.
                this.forceRedo = true;
                double extraGain = 0.0D;

                debugs.add("MAX_AMP=32767");

                if (args.containsKey("maxGain")) {
                    this.maxGain = args.getDouble("maxGain");
                    debugs.add("maxGain=" + this.maxGain);
                }
                if (args.containsKey("extraGain")) {
                    extraGain = args.getDouble("extraGain");
                    debugs.add("extraGain=" + extraGain);
                }

                // Same derivation as in the constructor, with maxGain possibly replaced from args.
                this.maxAmp = DecibelUtil.dbToAmplitude(
                        this.maxGain + extraGain,
                        32767.0D,
                        this.maxGain
                );

                debugs.add("output's maxAmp=" + this.maxAmp);
                debugs.add("output's maxGain=" + DecibelUtil.amplitudeToDb(
                        maxAmp, 32767.0D, this.maxGain
                ));
                debugs.add("amp's rate=" + ((this.maxAmp) / 32767.0D));

                if (args.containsKey("ear")) {
                    int ear = args.getInt("ear", 0);
                    this.trackArgs.putInt("ear", ear);
                    debugs.add("ear=" + ear);
                }

                // Gain and calibration are taken only together with freq, since calibration is
                // stored per frequency.
                if (args.containsKey("freq")) {
                    int freq = args.getInt("freq");
                    this.trackArgs.putInt("freq", freq);
                    debugs.add("freq=" + freq);

                    if (args.containsKey("gain")) {
                        double dbGain = args.getDouble("gain");
                        this.trackArgs.putDouble("gain", dbGain);
                        debugs.add("gain=" + dbGain);
                    }

                    // Both keys are needed; the pair is stored for freq and replaces any entry
                    // loaded by command -1.
                    if (args.containsKey("adjustGainMax") && args.containsKey("adjustGainDac")) {
                        double adjustMaxGain = args.getDouble("adjustGainMax");
                        double adjustDacGain = args.getDouble("adjustGainDac");
                        this.adjustGains.put(freq, this.makeAdjustArgs(adjustMaxGain, adjustDacGain));

                        debugs.add("volume's maxGain=" + adjustMaxGain);
                        debugs.add("volume's dacGain=" + adjustDacGain);
                    }

                    // Computed for the report text; it also updates this.volume.
                    float volume = calcVolume(args);
                    debugs.add("volume=" + volume);
                }

                StringBuilder builder = new StringBuilder();
                for (String debug : debugs) {
                    builder.append(debug).append("\n");
                }

                text = builder.toString();
                this.log("exec: apply=" + text);
            }

            this.log("exec: apply END");
            this.decode(205);

            // Returns the settings summary under the key text, one setting per line.
            Bundle test_args = new Bundle();
            test_args.putString("text", text);

            return test_args;
        }

        // 同步各頻率的校正參數
        if (how == -1) {
            // Existing calibration is cleared first, so null args or an empty array leave none.
            this.adjustGains.clear();

            if (args == null) {
                return null;
            }

            SparseArray<Bundle> adjustArgs = args.getSparseParcelableArray("adjustHearTestArgs");

            if (adjustArgs == null) {
                return null;
            }
            if (adjustArgs.size() < 1) {
                return null;
            }

            synchronized (this.lock) {
                this.log("exec: sync adjust-args BEGIN");
                for (int i = 0; i < adjustArgs.size(); i++) {
                    this.adjustGains.put(adjustArgs.keyAt(i), adjustArgs.valueAt(i));
                }
                this.log("exec: sync adjust-args END");
            }
        }

        // 暫停 / 開始靜音播放
        if (how == 104) {
            // Command 104 pauses and 103 starts the looping silence player, each only when it is
            // not already in that state.
            if (this.silencePlayer != null && this.silencePlayer.isPlaying()) {
                this.silencePlayer.pause();
            }
        }
        if (how == 103) {
            if (this.silencePlayer != null && !this.silencePlayer.isPlaying()) {
                this.silencePlayer.start();
            }
        }

        // Interrupts the current write and makes the loop re-sync its settings before writing
        // again.
        if (how == 201) {
            this.skipRequested = true;
        }

        // 停止播放線程
        if (how == 202) {
            // The stop flag is set before unblocking, so the woken loop exits instead of writing.
            // The skip ends any write in progress, and join waits for the loop to return.
            this.threadStopped = true;

            this.decode(201);
            this.decode(205);
            this.joinThread(this.thread);
            this.thread = null;
        }

        // 重新啟動播放線程
        if (how == 203) {
            // Stops and joins any running loop thread before the new one starts.
            this.decode(202);

            this.threadStopped = false;
            this.thread = new Thread(new TrackRunnable(this), "Track-Thread");
            this.thread.start();
        }

        // The skip ends the current write, so the loop reaches blockIfNeeded and parks.
        if (how == 204) {
            setBlock(true);
            this.decode(201);
        }
        if (how == 205) {
            setBlock(false);
        }

        // With settings present, skips and unblocks so the loop writes its buffer again from the
        // start.
        if (how == 207) {
            if (this.trackArgs.isEmpty()) {
                return null;
            }

            this.decode(201);
            this.decode(205);
        }

        if (how == 206) {
            if (args == null) {
                return null;
            }

            // putAll merges, so keys absent from args keep their earlier values.
            synchronized (this.lock) {
                this.log("exec: sync track-args BEGIN");
                this.trackArgs.putAll(args);
                this.log("exec: sync track-args END");
            }

            // The skip makes the loop pick up the merged settings and apply their volume.
            this.decode(201);
        }

        // 設定左右聲道音量
        if (how == 208) {
            if (args == null) {
                return null;
            }
            if (this.audioTrack == null) {
                return null;
            }

            // Missing keys read as 0.
            float left = args.getFloat("left");
            float right = args.getFloat("right");

            synchronized (this.lock) {
                this.log("exec: sync track-args BEGIN");
                // The larger side is stored as the volume override used at later skips, while the
                // exact left and right split is applied to the track right away.
                float volume = Math.max(left, right);
                this.log("exec: sync track-args volume=" + volume);
                this.trackArgs.putFloat("volume", volume);
                this.log("exec: sync track-args END");
            }

            this.audioTrack.setStereoVolume(left, right);
        }

        // 取得輸出音量
        if (how == 209) {
            Bundle outputArgs = new Bundle();
            // Null args give 0.
            outputArgs.putFloat("data", calcVolume(args));
            return outputArgs;
        }

        return null;
    }

    @Override
    public void recycle() {
        if (this.released) {
            return;
        }
        this.released = true;

        // Flags are set first and the loop is then unblocked, so a parked loop wakes, sees it is
        // stopped and exits. join waits for it before the track and generator it uses are
        // released.
        this.skipRequested = true;
        this.threadStopped = true;

        this.setBlock(false);
        this.joinThread(this.thread);

        if (this.silencePlayer != null) {
            if (this.silencePlayer.isPlaying()) {
                this.silencePlayer.stop();
            }
            this.silencePlayer.release();
        }
        if (this.audioTrack != null) {
            this.audioTrack.release();
        }
        if (this.generator != null) {
            this.generator.recycle();
        }
        if (this.trackArgs != null) {
            this.trackArgs.clear();
        }

        this.silencePlayer = null;
        this.audioTrack = null;
        this.thread = null;
        this.generator = null;
        this.trackArgs = null;

        // The base recycle runs last; it releases the focus controller and clears adjustGains.
        super.recycle();
    }

}
