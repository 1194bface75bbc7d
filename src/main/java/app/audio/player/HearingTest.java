/*
 * Runs a hearing test as a callback-driven state machine. start() plays the first frequency, and
 * each reply() moves the test gain for that frequency. Once a frequency's gain is settled, a
 * snapshot of the trial state is stored and the next frequency is played; in dual mode the second
 * ear follows. All trial state lives in the shared params Bundle, whose gain, yes and no keys the
 * stepping methods read and rewrite between answers. The listener gets poll code 1 on begin, 2 on
 * progress, 3 for each question and 4 with all stored results at the end.
 */
package app.audio.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.callback.PollCallback;
import app.codec.Recyclable;
import app.util.BaseUtil;

import java.util.ArrayList;

public class HearingTest implements Recyclable {

    /**
     * Selects the step-5 binary search of stepGainStep5 instead of the fixed gain tables of
     * stepGain and stepGainTen.
     */
    private boolean step5Decibel = false;

    /**
     * When set, each question asks with a random count of 1 to 3 and a reply must match it;
     * otherwise a reply of 1 counts as heard.
     */
    private boolean multiple;
    /**
     * Tests every frequency on ear 1 and then again on ear 2; ear 2 results follow the ear 1
     * entries, offset by the frequency count.
     */
    private boolean dual;
    /**
     * Only when set does previous() step back one frequency; otherwise it resets the test.
     */
    private boolean goBack;
    /**
     * Current trial state (ear, freq, gain, yes, no, count); yes and no hold the gain to record if
     * the next answer is heard or not heard.
     */
    private Bundle params = new Bundle();
    /**
     * Index into freqs of the frequency being tested; -1 before start and after reset.
     */
    private int freqIndex = -1;
    /**
     * True from playFrequency until finish or reset; reply() ignores answers while false, and
     * finish() uses it to notify only once.
     */
    private boolean running;

    private ArrayList<Integer> freqs = new ArrayList<>();
    /**
     * Snapshots of params, one per tested frequency and ear, in test order.
     */
    private ArrayList<Bundle> results = new ArrayList<>();
    private PollCallback listener;
    /**
     * 0 when not dual, otherwise 1 or 2.
     */
    private int ear = 0;

    /**
     * Bounds of the step-5 search: the last gain not heard and the last gain heard, starting at 0
     * and 90.
     */
    private int lowerLimit;
    private int upperLimit;

    /**
     * Reads the mode flags and the frequency list from params, using the default band frequencies
     * when there is no "freq" list; the passed Bundle itself is not kept.
     */
    public HearingTest(Bundle params) {
        this.dual = params.getBoolean("isDual", false);
        this.goBack = params.getBoolean("isGoBack", false);
        this.multiple = params.getBoolean("isMultiple", false);
        this.step5Decibel = params.getBoolean("isStep5Decibel", false);

        ArrayList<Integer> freqList = params.getIntegerArrayList("freq");
        if (freqList == null) {
            freqList = new ArrayList<>();
            for (final int freq : BaseUtil.bandFrequencies) {
                freqList.add(freq);
            }
        }
        this.freqs.addAll(freqList);
    }

    /**
     * Frequencies above 64 start at gain 50 and the rest at 70, which are the entry cases of
     * stepGain and stepGainTen. Step-5 mode reopens the 0 to 90 search window; otherwise yes and
     * no are seeded with 30 and 70.
     */
    private void playFrequency(int ear, int freqIndex) {
        final int freq = freqs.get(freqIndex);
        log("exec: " + "ear=" + ear + ", freq=" + freq);
        final int gain = freq > 64 ? 50 : 70;
        this.params.putInt("ear", ear);
        this.params.putInt("freq", freq);
        this.params.putDouble("gain", gain);
        if (step5Decibel) {
            lowerLimit = 0;
            upperLimit = 90;
        } else {
            this.params.putDouble("no", 70);
            this.params.putDouble("yes", 30);
        }
        // running must be true before the question goes out, or reply() would drop the answer.
        running = true;
        notifyProgress(freqIndex);
        askQuestion();
    }

    /**
     * Gain table for frequencies of 64 and below. Cases 30, 50 and 70, and case 20 when heard, set
     * a new gain with yes/no candidates and return false to ask again. Every other path stores a
     * final gain and returns true, including a gain outside the cases, which is left unchanged.
     * Example: heard at 70 gives 50 (yes 30, no 60); heard at 50 gives 30; not heard at 30 gives
     * 40 (yes 40, no 50); heard at 40 keeps 40 and ends the frequency.
     */
    private boolean stepGainTen(boolean succeed) {
        boolean next = true;
        final int idx = (int) params.getDouble("gain", 0);
        switch (idx) {
            case 10:
                params.putDouble("gain", succeed ? 10 : 20);
                break;
            case 20:
                if (succeed) {
                    params.putDouble("gain", 10);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 20);
                    next = false;
                } else {
                    params.putDouble("gain", 30);
                }
                break;
            case 30:
                if (succeed) {
                    params.putDouble("gain", 20);
                    params.putDouble("yes", 10);
                    params.putDouble("no", 30);
                } else {
                    params.putDouble("gain", 40);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 50);
                }
                next = false;
                break;
            case 40:
                params.putDouble("gain", succeed ? 40 : 50);
                break;
            case 50:
                if (succeed) {
                    params.putDouble("gain", 30);
                    params.putDouble("yes", 20);
                    params.putDouble("no", 40);
                } else {
                    params.putDouble("gain", 60);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 70);
                }
                next = false;
                break;
            case 60:
                params.putDouble("gain", succeed ? 60 : 70);
                break;
            case 70:
                if (succeed) {
                    params.putDouble("gain", 50);
                    params.putDouble("yes", 30);
                    params.putDouble("no", 60);
                } else {
                    params.putDouble("gain", 80);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 90);
                }
                next = false;
                break;
            case 80:
                params.putDouble("gain", params.getDouble(succeed ? "yes" : "no"));
                break;
        }
        return next;
    }

    /**
     * Gain table for frequencies above 64. From 50, a heard tone goes to 30 (yes 20, no 40) and an
     * unheard one goes to 70 (yes 60, no 80). Cases 30, 50 and 70, and 20 when heard, ask again;
     * 10, 40, 60 and 80 store yes or no as the final gain. Example: not heard at 50 and heard at
     * 70 gives 60 with yes 60 and no 70, and heard at 60 ends at 60.
     */
    private boolean stepGain(boolean succeed) {
        boolean next = true;
        final int freq = params.getInt("freq");
        final boolean lowFreq = freq <= 64;
        if (lowFreq) {
            return stepGainTen(succeed);
        }
        final int idx = (int) params.getDouble("gain", 0);
        switch (idx) {
            case 10:
                params.putDouble("gain", params.getDouble(succeed ? "yes" : "no"));
                break;
            case 20:
                if (succeed) {
                    params.putDouble("gain", 10);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 20);
                    next = false;
                } else {
                    // Not heard at 20 ends the frequency at the stored no gain and sets both
                    // candidates to Integer.MIN_VALUE.
                    params.putDouble("gain", params.getDouble("no"));
                    params.putDouble("yes", Integer.MIN_VALUE);
                    params.putDouble("no", Integer.MIN_VALUE);
                }
                break;
            case 30:
                if (succeed) {
                    params.putDouble("gain", 20);
                    params.putDouble("yes", 10);
                    params.putDouble("no", 30);
                } else {
                    params.putDouble("gain", 40);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 50);
                }
                next = false;
                break;
            case 40:
                params.putDouble("gain", params.getDouble(succeed ? "yes" : "no"));
                break;
            case 50:
                if (succeed) {
                    params.putDouble("gain", 30);
                    params.putDouble("yes", 20);
                    params.putDouble("no", 40);
                } else {
                    params.putDouble("gain", 70);
                    params.putDouble("yes", 60);
                    params.putDouble("no", 80);
                }
                next = false;
                break;
            case 60:
                params.putDouble("gain", params.getDouble(succeed ? "yes" : "no"));
                break;
            case 70:
                if (succeed) {
                    params.putDouble("gain", 60);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 70);
                } else {
                    params.putDouble("gain", 80);
                    params.putDouble("yes", params.getDouble("gain"));
                    params.putDouble("no", 90);
                }
                next = false;
                break;
            case 80:
                params.putDouble("gain", succeed ? params.getDouble("yes") : params.getDouble("no"));
                break;
        }
        return next;
    }

    /**
     * Halves the gap between the limits in steps of 5, rounding midpoints down to a multiple of 5.
     * A heard tone moves to the midpoint with lowerLimit and becomes upperLimit; an unheard tone
     * moves to the midpoint with upperLimit and becomes lowerLimit. Example from 50: heard gives
     * 25; not heard at 25 gives 35; heard at 35 gives 30. Heard at 30 gives midpoint 25, which
     * equals lowerLimit, so 30 is kept and true is returned.
     */
    private boolean stepGainStep5(boolean succeed) {
        int nextGain;
        final int gain = (int) params.getDouble("gain");
        if (succeed) {
            final int sum = lowerLimit + gain;
            nextGain = sum / 2;
            nextGain -= nextGain % 5;
            if (nextGain == lowerLimit) {
                return true;
            }
            upperLimit = gain;
        } else {
            // Example of never hearing the tone from 50: the gain climbs 70, 80, 85, and at 85 the
            // midpoint with 90 rounds back to 85, so 90 is stored.
            final int sum = upperLimit + gain;
            nextGain = sum / 2;
            nextGain -= nextGain % 5;
            if (nextGain == gain) {
                // converged: settle on the upper bound
                params.putDouble("gain", upperLimit);
                return true;
            }
            lowerLimit = gain;
        }
        params.putDouble("gain", nextGain);
        return false;
    }

    /**
     * Position counts across both ears, so in dual mode ear 2 index 0 is reported at position
     * size.
     */
    private void notifyProgress(final int freqIndex) {
        int idx = freqIndex;
        int pos = idx;
        final int size = freqs.size();
        if (dual && ear == 2) {
            pos = size + idx;
        }
        log("onProgress: idx=" + idx);
        log("onProgress: pos=" + pos);
        if (listener == null) {
            return;
        }
        final Bundle args = new Bundle();
        args.putInt("ear", ear);
        args.putInt("index", freqIndex);
        args.putInt("position", pos);
        listener.onPoll(this, 2, args, null);
    }

    private void log(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.d("Tester", message);
    }

    /**
     * Stores the settled frequency and plays the next one. The snapshot replaces any entry already
     * in its slot, so a frequency replayed after previous() overwrites its earlier result instead
     * of adding one. In dual mode, passing the last frequency of ear 1 switches to ear 2 at index
     * 0; passing the last of ear 2, or of a single list, ends the test.
     */
    private void advance() {
        if (isFinished()) {
            finish();
        } else {
            int idx = freqIndex;
            final int size = freqs.size();
            if (dual && ear == 2) {
                idx += size;
            }
            log("handleFreq: " + "_freqIndex=" + freqIndex + ", idx=" + idx);
            if (idx > -1 && idx < results.size()) {
                results.remove(idx);
            }
            // The copy keeps later gain changes in params out of the stored result.
            results.add(idx, new Bundle(params));
            freqIndex++;
            if (dual && freqIndex >= size) {
                if (ear == 1) {
                    freqIndex = 0;
                    ear = 2;
                    params.putInt("ear", 2);
                }
            }
            if (freqIndex < size) {
                playFrequency(ear, freqIndex);
            } else {
                finish();
            }
        }
    }

    /**
     * True once the index, offset by size for ear 2, is past the last result slot: beyond size-1,
     * or beyond 2*size-1 in dual mode.
     */
    private boolean isFinished() {
        int idx = freqIndex;
        final int size = freqs.size();
        if (dual) {
            if (ear == 2) {
                idx += size;
            }
            return idx > size * 2 - 1;
        } else {
            return idx > size - 1;
        }
    }

    private void notifyBegin() {
        log("onBegin");
        if (listener == null) {
            return;
        }
        listener.onPoll(this, 1, null, null);
    }

    private void finish() {
        // Clearing running here means only the first call after a run starts reaches the listener.
        if (!running) {
            return;
        }
        running = false;
        log("onFinished");
        if (listener == null) {
            return;
        }
        final Bundle args = new Bundle();
        // The list and its bundles are copied so a later reset() does not empty the listener's list.
        final ArrayList<Bundle> data = new ArrayList<>();
        for (Bundle result : results) {
            data.add(new Bundle(result));
        }
        args.putParcelableArrayList("data", data);
        listener.onPoll(this, 4, args, null);
    }

    /**
     * The tone count is 1, or in multiple mode 1 to 3, since Math.random()*3 truncates to 0, 1 or
     * 2; the listener receives a copy of params with poll code 3.
     */
    private void askQuestion() {
        int answer = 1;
        if (multiple) {
            answer += (int) (Math.random() * 3);
        }
        if (params != null) {
            params.putInt("count", answer);
            log("onQuestion: " + params.toString());
        }
        if (listener == null) {
            return;
        }
        listener.onPoll(this, 3, new Bundle(params), null);
    }

    public void setListener(PollCallback listener) {
        this.listener = listener;
    }

    /**
     * Clears and drops the lists, listener and params; start() and reset() iterate results, so
     * they cannot run after this.
     */
    @Override
    public void recycle() {
        if (freqs != null) {
            freqs.clear();
        }
        if (results != null) {
            results.clear();
        }
        listener = null;
        freqs = null;
        results = null;
        params = null;
    }

    /**
     * count is how many tones the user heard. The active stepping method moves the gain; a true
     * return stores the frequency and advances, otherwise the same frequency is asked again at the
     * new gain.
     */
    public void reply(int count) {
        if (!running) {
            log("reply: _going=false");
            return;
        }
        final int askedCount = params.getInt("count");
        boolean result = count == 1;
        if (multiple) {
            result = count == askedCount;
        }
        log("reply: " + "result=" + result);
        boolean nextFreq;
        if (step5Decibel) {
            nextFreq = stepGainStep5(result);
        } else {
            nextFreq = stepGain(result);
        }
        log("reply: nextFreq=" + nextFreq);
        if (nextFreq) {
            advance();
        } else {
            askQuestion();
        }
    }

    /**
     * With goBack, steps back one frequency and replays it; in dual mode, stepping back from ear 2
     * index 0 goes to the last frequency of ear 1. Stepping before the first frequency, or any
     * call without goBack, resets the test and returns -1. Stored results stay; the replayed
     * frequency overwrites its slot once settled.
     */
    public int previous() {
        if (goBack) {
            if (dual) {
                final int size = freqs.size();
                freqIndex--;
                if (ear == 2) {
                    if (freqIndex < 0) {
                        ear = 1;
                        freqIndex = size - 1;
                    }
                }
                if (freqIndex < 0) {
                    // reset() neither plays nor notifies, and ends the run so no answer is taken.
                    reset();
                } else {
                    playFrequency(ear, freqIndex);
                }
            } else {
                freqIndex--;
                if (freqIndex < 0) {
                    reset();
                } else {
                    playFrequency(ear, freqIndex);
                }
            }
        } else {
            reset();
        }
        return freqIndex;
    }

    /**
     * Stops the run without notifying the listener; dual mode returns to ear 1, while a single-ear
     * test keeps its ear value.
     */
    public void reset() {
        for (Bundle args : results) {
            args.clear();
        }
        results.clear();
        freqIndex = -1;
        running = false;
        if (dual) {
            ear = 1;
        }
    }

    /**
     * reset comes first so the begin poll reaches the listener before the first progress and
     * question polls.
     */
    public void start() {
        reset();
        notifyBegin();
        freqIndex = 0;
        ear = dual ? 1 : 0;
        playFrequency(ear, freqIndex);
    }
}
