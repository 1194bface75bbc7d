/*
 * Displays and edits a hearing device's settings on four tabs (mode, level, band and more),
 * keeping its data in shared Bundles kept in BluetoothActivity's property store. Refreshes arrive
 * through onPropertyChanged and onStateChanged and reach the views through refreshSection. User
 * edits are written back into those Bundles and sent as numbered commands through the overridden
 * sendCommandResult. A repeating poll (command 14 carrying cmd -31) runs only while the mode or
 * level tab is shown. Each non-poll command stops polling and re-queues message 1000 on
 * messagePoller one second later, and pollPending and pollDeadline pace the poll traffic in
 * onDataEvent. Once onDestroy sets the destroyed flag, the guarded methods return early.
 */
package com.beldero.hear.app.aid.func;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import com.beldero.hear.app.aid.AidUi;
import com.beldero.hear.app.aid.EqBundleUtils;
import com.beldero.hear.app.aid.PresetConfig;
import com.beldero.hear.app.aid.base2.BaseActivity;
import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.aid.func.CheckedChangeForwarder;
import com.beldero.hear.app.aid.func.ClickForwarder;
import com.beldero.hear.app.aid.func.LongClickForwarder;
import com.beldero.hear.app.aid.func.SeekBarForwarder;
import com.beldero.hear.app.aid.func.MessageHandler;
import com.beldero.hear.app.aid.func.PendingCallRunnable;
import com.beldero.hear.app.aid.func.ClearDialogOnDismiss;
import com.beldero.hear.app.aid.func.ClearAltDialogOnDismiss;
import com.beldero.hear.app.aid.func.CloseExplainClickListener;
import com.beldero.hear.app.aid.func.ModeDetailsClickListener;
import com.beldero.hear.app.aid.func.NrBarListener;
import com.beldero.hear.app.aid.func.FineActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import app.audio.equalizer.EqualizerProcessor;
import app.poll.MainThreadHandler;
import app.util.BaseUtil;
import app.util.ListCopier;

import java.util.ArrayList;

/**
 * The layout is set in setupContent. onCreate caches the views and then calls initViews to bind
 * listeners. onStart and onStop start and pause polling, and onDestroy tears everything down
 * behind the destroyed flag.
 */
public final class Activity extends BaseActivity {

    /**
     * Band bar progress at gain 0; a bar's gain is its progress minus this.
     */
    private final static int ZERO_GAIN_PROGRESS = 16;

    /**
     * Number of fingers currently on the two level bars: onSeekStart adds one and onSeekStop
     * subtracts one. Levels are sent only when the count falls to zero, so with both bars held the
     * first release (2 to 1) sends nothing and the second (1 to 0) sends both.
     */
    private int volTouchCount;
    /**
     * Which level bar began the current synced drag, 1 for left and 2 for right; Integer.MIN_VALUE
     * means no drag is in progress. onSeekStart sets it and onSeekStop resets it.
     */
    private int volEar = Integer.MIN_VALUE;
    /**
     * Progress of the dragged level bar after the last sync step; syncLevels moves the other bar
     * by the difference between the new progress and this value.
     */
    private int levelOldPos;
    /**
     * Read from the launching intent in initViews. When false, the right channel is made to follow
     * the left in onSeekStop, and the ear selector and level sync are hidden.
     */
    private boolean dualOption;
    /**
     * shouldPoll refuses to start polling while this is false.
     */
    private boolean pollAllowed = true;
    /**
     * Set after onDataEvent sends a poll reply and by stopPoll to its argument. If it is still
     * true at the next data event before the deadline, that event's command is replaced by -22.
     */
    private boolean pollPending;
    private boolean destroyed;
    /**
     * Elapsed-realtime limit for the current poll window. Long.MIN_VALUE, set by onReceive, makes
     * the next onDataEvent open a new 3000 ms window. Starting at 0 means the first data event
     * counts as timed out and clears pollPending.
     */
    private long pollDeadline;

    /**
     * Read by handleModeClick and setModeDetailsEnabled, where the checked button maps to mode
     * indices 0 to 3 in order.
     */
    private android.widget.RadioButton modeOneButton;
    private android.widget.RadioButton modeTwoButton;
    private android.widget.RadioButton modeThreeButton;
    private android.widget.RadioButton modeFourButton;

    /**
     * shouldPoll reads its checked tab so that only the mode and level tabs poll.
     */
    private android.widget.RadioGroup funcTabGroup;

    /**
     * Tab bodies; onRadioChecked shows only the one matching the checked tab and hides the rest
     * with GONE.
     */
    private android.view.View funcModeView;
    private android.view.View funcMoreView;
    private android.view.View funcBandView;
    private android.view.View funcLevelView;

    /**
     * Left and right level bars; their progress is the level value sent to the device, and the
     * text views beside them show progress plus one.
     */
    private android.widget.SeekBar levelLeftBar;
    private android.widget.SeekBar levelRightBar;
    private android.widget.TextView levelLeftText;
    private android.widget.TextView levelRightText;

    /**
     * Popup info explain
     */
    android.app.Dialog explainDialog;

    /**
     * sendCommandResult queues message 1000 on it one second after each non-poll command;
     * handlePollMessage starts polling when it gets what 1000.
     */
    private app.poll.MainThreadHandler messagePoller;

    /**
     * Builds command 43 from the mode selected by modeIndex in haModeLevelStatus: afc from the
     * status, nrVadLevel and four per-ear flags from the mode entry, and inr only when the status
     * carries it. Any missing bundle, missing list or out-of-range index ends the call without
     * sending.
     */
    final void sendModeSettings() {
        if (destroyed) {
            return;
        }

        final Bundle modeStatus = (Bundle) BluetoothActivity.getProperty("haModeLevelStatus");
        if (null == modeStatus) {
            return;
        }
        final ArrayList<Bundle> modes = modeStatus.getParcelableArrayList("mode");
        if (null == modes) {
            return;
        }
        final int modeIndex = modeStatus.getInt("modeIndex");
        // getInt yields 0 for a missing modeIndex, so an absent key selects the first mode; the
        // bound check keeps the list access in range.
        if (modeIndex < 0 || modeIndex >= modes.size()) {
            return;
        }

        final Bundle mode = modes.get(modeIndex);
        if (null == mode) {
            return;
        }

        final Bundle data = new Bundle();
        data.putBoolean("afc", modeStatus.getBoolean("afc"));
        data.putInt("nrVadLevel", mode.getInt("nrVadLevel"));
        // The flag from haInrParameters takes precedence when present, because sendInrParameters
        // updates the status copy only when the status already has the key.
        if (modeStatus.containsKey("inr")) {
            boolean enabled = modeStatus.getBoolean("inr");
            Bundle inrParams = (Bundle) BluetoothActivity.getProperty("haInrParameters");
            // re-confirm(check) the current status is inr-mode
            if (null != inrParams && inrParams.containsKey("inr")) {
                enabled = inrParams.getBoolean("inr");
            }
            data.putBoolean("inr", enabled);
        }

        String[] keys = new String[]{"mfaLeft", "mfaRight", "lowCutLeft", "lowCutRight"};
        for (String key : keys) {
            data.putBoolean(key, mode.getBoolean(key));
        }
        // Sent through the overridden sendCommandResult, so polling is stopped around it and the
        // delayed restart is re-queued.
        sendCommandResult(43, data);
    }

    /**
     * Sends the inr flag and the inrFreq, inrLevel and inrSense integers as command 47, reading
     * them from haInrParameters after the caller has edited that bundle.
     */
    private void sendInrParameters() {
        if (destroyed) {
            return;
        }

        Bundle inr = (Bundle) BluetoothActivity.getProperty("haInrParameters");
        if (null == inr) {
            return;
        }

        final boolean inrEnabled = inr.getBoolean("inr");

        Bundle data = new Bundle();
        data.putBoolean("inr", inrEnabled);

        String[] keys = new String[]{"inrFreq", "inrLevel", "inrSense"};
        for (String key : keys) {
            data.putInt(key, inr.getInt(key));
        }

        final Bundle modeStatus = (Bundle) BluetoothActivity.getProperty("haModeLevelStatus");
        if (null != modeStatus) {
            // Mirrors the new flag into the mode status only when the status already has an inr
            // entry, so sendModeSettings later reports the same value; no key is added otherwise.
            if (modeStatus.containsKey("inr")) {
                modeStatus.putBoolean("inr", inrEnabled);
            }
        }

        sendCommandResult(47, data);
    }

    /**
     * Stops any poll first, keeping pollPending as it is, then re-checks shouldPoll so that
     * leaving the mode or level tab or losing the channel leaves polling off.
     */
    private void startPolling() {
        stopPollKeepFlag();

        if (!shouldPoll()) {
            return;
        }

        final Bundle b = new Bundle();
        // The poll list has a single entry, cmd -31 with delay 1000, wrapped under the key data
        // for command 14.
        b.putInt("delay", 1000);
        b.putInt("cmd", -31);

        final ArrayList<Bundle> bs = new ArrayList<>();
        bs.add(b);

        final Bundle bs_bundle = new Bundle();
        bs_bundle.putParcelableArrayList("data", bs);

        // Command 14 is positive and not flagged as polling, so sendCommandResult calls
        // stopPoll(true) before and after sending. When shouldPoll still holds, it then queues
        // message 1000 to arrive a second later.
        sendCommand(14, bs_bundle);
    }

    /**
     * Stops polling without changing pollPending, since stopPoll stores its argument into that
     * field.
     */
    final void stopPollKeepFlag() {
        stopPoll(pollPending);
    }

    /**
     * Get a mode status.
     *
     * @param mode index
     * @return null or mode status
     */
    Bundle getModeBundle(int mode, boolean stopPoll) {
        // With stopPoll true, polling is paused before the lookup; getModeBundleAt passes false so
        // that UI refreshes leave polling running.
        if (stopPoll) {
            stopPollKeepFlag();
        }

        // Returns null for a negative index, a missing haModeLevelStatus, a missing mode list or
        // an index at or past the list's end.
        if (mode < 0) {
            return null;
        }

        final Bundle ms = (Bundle) BluetoothActivity.getProperty("haModeLevelStatus");
        if (null == ms) {
            return null;
        }

        final ArrayList<Bundle> modes = ms.getParcelableArrayList("mode");
        if (null == modes) {
            return null;
        }
        if (mode >= modes.size()) {
            return null;
        }

        return modes.get(mode);
    }

    /**
     * Moves the other level bar by the same offset while level-sync is on.
     */
    private void syncLevels(int ear, int pos) {
        // Does nothing unless levelSync is on. Example: the left bar (ear 1) moves from
        // levelOldPos 5 to 8, an offset of 3, while the right bar is at 9 of max 10. Because 9 + 3
        // >= 10 the offset becomes 1, levelOldPos becomes 6, the left bar is set back to 6 and the
        // right bar goes to 10, so both move by the same clamped amount.
        if (!(boolean) BluetoothActivity.getPropertyOr("levelSync", false)) {
            return;
        }
        log("levelSync: ear=" + ear + ", pos=" + pos);
        int offsetPos = pos - levelOldPos;
        int barMax;
        int barPos;
        android.widget.SeekBar fixedBar;
        if (ear == 1) {
            barMax = levelRightBar.getMax();
            barPos = levelRightBar.getProgress();
            if (barPos + offsetPos >= barMax) {
                offsetPos = barMax - barPos;
            }
            if (barPos + offsetPos <= 0) {
                offsetPos = 0 - barPos;
            }
            // level=Left
            fixedBar = levelRightBar;
            levelOldPos = levelOldPos + offsetPos;
            // Setting progress from code reaches onSeekProgress with fromUser false, so this call
            // does not re-enter syncLevels.
            levelLeftBar.setProgress(levelOldPos);
        } else {
            barMax = levelLeftBar.getMax();
            barPos = levelLeftBar.getProgress();
            if (barPos + offsetPos >= barMax) {
                offsetPos = barMax - barPos;
            }
            if (barPos + offsetPos <= 0) {
                offsetPos = 0 - barPos;
            }
            // level=Right
            levelOldPos = levelOldPos + offsetPos;
            fixedBar = levelLeftBar;
            levelRightBar.setProgress(levelOldPos);
        }
        // make a new position for fixed bar
        fixedBar.setProgress(barPos + offsetPos);

        // make sure text is OK
        adjustSeekBar(levelLeftBar);
        // Both bars go through adjustSeekBar because either progress may have changed here.
        adjustSeekBar(levelRightBar);
    }

    /**
     * Acts only on message 1000, the delayed restart queued by sendCommandResult; other messages,
     * a null message and any call after destroy are ignored.
     */
    void handlePollMessage(Message msg) {
        if (destroyed) {
            return;
        }

        if (null == msg) {
            return;
        }

        if (msg.what == 1000) {
            log("onMessage: auto start-poll");
            startPolling();
        }
    }

    /**
     * Dispatches on the bar's id: the two level bars update their texts and, for user drags, sync
     * the other bar, while band bars update the gain label in their own group.
     */
    void onSeekProgress(android.widget.SeekBar seekBar, int progress, boolean isFromUser) {
        int viewId = seekBar.getId();

        if (viewId == R.id.level_left) {
            if (isFromUser) {
                syncLevels(1, progress);
            }
            // Reads the bar rather than the progress argument because syncLevels may have pulled
            // the bar back to levelOldPos. The displayed level is progress plus one, so progress 0
            // shows 1.
            levelLeftText.setText(String.valueOf(levelLeftBar.getProgress() + 1));
        }

        if (viewId == R.id.level_right) {
            if (isFromUser) {
                syncLevels(2, progress);
            }
            levelRightText.setText(String.valueOf(levelRightBar.getProgress() + 1));
        }

        if (viewId == R.id.seek_bar) {
            // initViews sets each band bar's tag to its band group id, which is used here to find
            // that group's text_top view; other bars with the seek_bar id but no Integer tag are
            // skipped.
            Object tag = seekBar.getTag();
            if (!(tag instanceof Integer)) {
                return;
            }
            android.widget.TextView tipText = (android.widget.TextView) findViewByIds(new int[]{(int) tag, R.id.text_top});
            if (null != tipText) {
                // Shows gain in steps: progress 20 shows 4 and progress 0 shows -16.
                tipText.setText(String.valueOf(progress - ZERO_GAIN_PROGRESS));
            }
        }
    }

    void onRadioChecked(int groupId, int checkedId) {
        // Ear selection: stores ear 1 (left) or 2 (right) in the shared properties, where
        // onSeekStop and refreshSection read it, then fills the five band bars from that ear's
        // equalizer list.
        if (groupId == R.id.band_ear) {
            int ear = checkedId == R.id.band_right ? 2 : 1;
            BluetoothActivity.getProperties().putInt("ear", ear);

            Bundle allBandParamsForEarAndPreGain = (Bundle) BluetoothActivity.getProperty("haUserEqAndPreGain");
            if (null == allBandParamsForEarAndPreGain) {
                return;
            }

            ArrayList<AudioParamsSpec> bandsList = allBandParamsForEarAndPreGain.getParcelableArrayList(ear == 2 ? "eqRight" : "eqLeft");
            if (null == bandsList) {
                return;
            }

            // The pre-gain-value ignore by here
            EqualizerProcessor converter = BluetoothActivity.getConverter();
            if (null == converter) {
                return;
            }

            // Prepare user-EQ-5-bands for left/right-ear
            ArrayList<AudioParamsSpec> userBands = converter.reduceToBands(bandsList);
            if (null == userBands) {
                return;
            }

            int[] bandViewGroups = new int[]{R.id.band_1, R.id.band_2, R.id.band_3, R.id.band_4, R.id.band_5};
            // The loop below indexes the reduced bands and the five view groups together, so any
            // other count leaves the bars as they are.
            if (userBands.size() != bandViewGroups.length) {
                return;
            }

            for (int index = 0; index < bandViewGroups.length; index++) {
                AudioParamsSpec bandParam = userBands.get(index);
                if (null == bandParam) {
                    continue;
                }

                android.widget.SeekBar seekBar = (android.widget.SeekBar) findViewByIds(new int[]{bandViewGroups[index], R.id.seek_bar});
                if (null != seekBar) {
                    double gain = bandParam.getGain();
                    // Rounded as in refreshSection. Example: gain -2.7 gives -3, which is
                    // progress 13, clamped to the bar's range.
                    int progress = BaseUtil.roundToInt(gain) + ZERO_GAIN_PROGRESS;
                    progress = Math.max(0, Math.min(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    adjustSeekBar(seekBar);
                }
            }

            return;
        }

        // Tab change: shows the matching body, sets the title, and starts or stops polling; an
        // unknown tab id hides all four bodies and uses the app title.
        if (groupId == R.id.func_tabs) {
            // Layout visible
            funcModeView.setVisibility(checkedId == R.id.func_tab_mode ? View.VISIBLE : View.GONE);
            funcMoreView.setVisibility(checkedId == R.id.func_tab_more ? View.VISIBLE : View.GONE);
            funcBandView.setVisibility(checkedId == R.id.func_tab_band ? View.VISIBLE : View.GONE);
            funcLevelView.setVisibility(checkedId == R.id.func_tab_level ? View.VISIBLE : View.GONE);

            int res = R.string.title_app_alias;
            if (checkedId == R.id.func_tab_mode) {
                res = R.string.title_mode;
            } else if (checkedId == R.id.func_tab_level) {
                res = R.string.title_level;
            } else if (checkedId == R.id.func_tab_band) {
                res = R.string.title_band;
            } else if (checkedId == R.id.func_tab_more) {
                res = R.string.title_more;
            }
            setTitle(res);

            // poll only on the mode and level tabs
            if (checkedId == R.id.func_tab_mode || checkedId == R.id.func_tab_level) {
                // startPolling checks shouldPoll again, which reads the checked tab from
                // funcTabGroup.
                startPolling();
            } else {
                stopPollKeepFlag();
            }
        }
    }

    /**
     * Runs when a drag ends on the inr, low-cut, level or band bars: the new value is written into
     * the shared bundle and then sent to the device.
     */
    void onSeekStop(final android.widget.SeekBar seekBar) {
        final int eventSrcId = seekBar.getId();

        if (eventSrcId == R.id.more_inr_seek_bar) {
            // inrFreq,inrLevel,inrSense
            Bundle inrParams = (Bundle) BluetoothActivity.getProperty("haInrParameters");
            if (null == inrParams) {
                return;
            }

            final int progress = seekBar.getProgress();
            // The inr level is taken straight from progress, which refreshSection limits to 0 to 3
            // through setMax(3).
            inrParams.putInt("inrLevel", progress);

            sendInrParameters();
        }

        if (eventSrcId == R.id.more_low_cut_seek_bar) {
            // set low-cut on/off level
            Bundle lowCutBundle = (Bundle) BluetoothActivity.getProperty("haLowCutGain");
            if (null == lowCutBundle) {
                return;
            }

            int progressLevel = seekBar.getProgress();
            // The stored bundle gets the level for both ears in both the on and off arrays, while
            // sendLowCutLevels sends the off levels as zeros.
            int[] lowcutLevels = new int[]{progressLevel, progressLevel};
            lowCutBundle.putIntArray("lowCutOnLevel", lowcutLevels);
            lowCutBundle.putIntArray("lowCutOffLevel", lowcutLevels);
            sendLowCutLevels(lowcutLevels);
        }

        if (eventSrcId == R.id.level_left || eventSrcId == R.id.level_right) {
            volTouchCount--;
            log("onStopTrackingTouch: _volPoints=" + volTouchCount);
            // Another finger is still on a level bar, so sending waits for the last release.
            if (volTouchCount > 0) {
                return;
            }

            Bundle modeLevelStatus = (Bundle) BluetoothActivity.getProperty("haModeLevelStatus");
            if (null == modeLevelStatus) {
                return;
            }

            final int levelLeft = levelLeftBar.getProgress();
            int levelRight = levelRightBar.getProgress();
            modeLevelStatus.putInt("levelLeft", levelLeft);
            modeLevelStatus.putInt("levelRight", levelRight);
            // When not dual and the two bars differ, the status bundle goes through
            // EqBundleUtils.syncChannels and the right level sent is replaced by the left level.
            if (!dualOption && levelRight != levelLeft) {
                log("onStopTrackingTouch: force [Right-level] replace with [Left-level] !");

                EqBundleUtils.syncChannels(modeLevelStatus);

                levelRight = levelLeft;
            }

            log("onStopTrackingTouch: sendLevel(" + levelLeft + "," + levelRight + ")");

            sendLevels(levelLeft, levelRight);

            // The rest undoes the bar lock that onSeekStart set up for a synced drag, so it is
            // skipped when level sync is off.
            if (!(boolean) BluetoothActivity.getPropertyOr("levelSync", false)) {
                return;
            }

            // The bar locked in onSeekStart is re-enabled according to isAvailable(6) rather than
            // unconditionally.
            final boolean available = isAvailable(6);
            if (volEar == 1) {
                levelRightBar.setEnabled(available);
            }
            if (volEar == 2) {
                levelLeftBar.setEnabled(available);
            }

            // reset for next level-change
            volEar = Integer.MIN_VALUE;
            levelOldPos = Integer.MIN_VALUE;
        }

        // We allow set fine-value here
        if (eventSrcId == R.id.seek_bar) {
            boolean fineUp = seekBar.getTag() instanceof Integer;
            if (!fineUp) {
                return;
            }

            // The ear defaults to 1 (left) when none has been stored yet.
            int currentEar = (int) BluetoothActivity.getPropertyOr("ear", 1);

            Bundle allBandParamsForEarAndPreGain = (Bundle) BluetoothActivity.getProperty("haUserEqAndPreGain");
            if (null == allBandParamsForEarAndPreGain) {
                return;
            }

            // Always update fine-eq for the latest ear
            ArrayList<AudioParamsSpec> bandsList = allBandParamsForEarAndPreGain.getParcelableArrayList(currentEar == 2 ? "eqRight" : "eqLeft");
            if (null == bandsList) {
                return;
            }

            final int selectedProgressId = (int) seekBar.getTag();
            ArrayList<AudioParamsSpec> fineUserBands = new ArrayList<>();
            int[] bandViewGroups = new int[]{R.id.band_1, R.id.band_2, R.id.band_3, R.id.band_4, R.id.band_5};
            AudioParamsSpec selectedBand = null;
            int index = -1;

            for (int bandViewId : bandViewGroups) {
                // index starts at -1 and is incremented first, so the bands are numbered 0 to 4 in
                // view order.
                index++;
                AudioParamsSpec fineBandParams = AudioParams.create();

                android.widget.SeekBar sb = (android.widget.SeekBar) findViewByIds(new int[]{bandViewId, R.id.seek_bar});
                if (null != sb) {
                    int progress = sb.getProgress();
                    // Converts progress back to gain, the reverse of refreshSection; a missing bar
                    // leaves the gain as AudioParams.create set it.
                    fineBandParams.setGain(progress - ZERO_GAIN_PROGRESS);
                }
                fineBandParams.setChannel(currentEar);
                fineBandParams.setNumber(index);

                fineUserBands.add(fineBandParams);

                // The released bar's tag is its group id, so this picks the band the user changed.
                if (bandViewId == selectedProgressId) {
                    selectedBand = fineBandParams;
                }
            }

            final EqualizerProcessor converter = BluetoothActivity.getConverter();
            if (null == converter) {
                return;
            }

            // With a matched band only that band is applied to the ear's full list through
            // applyGain. Otherwise computeCurve fits all five bands, and its result must have as
            // many entries as the full list because gains are copied one to one by position.
            if (null != selectedBand) {
                converter.applyGain(bandsList, selectedBand);
            } else {
                ArrayList<AudioParamsSpec> fitExpectBandList = converter.computeCurve(fineUserBands);
                if (null == fitExpectBandList) {
                    return;
                }

                if (fitExpectBandList.size() != bandsList.size()) {
                    return;
                }

                for (int offset = 0; offset < bandsList.size(); offset++) {
                    AudioParamsSpec payloadBand = bandsList.get(offset);
                    AudioParamsSpec userBand = fitExpectBandList.get(offset);
                    payloadBand.setGain(userBand.getGain());
                }
            }

            // Only edits to the left ear are mirrored into the right channel by syncChannels, so
            // the two ears stay equal when the device is not dual.
            if (!dualOption) {
                if (currentEar == 1) {
                    log("onStopTrackingTouch: force [Right-EQ&PreGain] replace with [Left-EQ&PreGain] !");
                    EqBundleUtils.syncChannels(allBandParamsForEarAndPreGain);
                }
            }

            sendEqAndPreGain(allBandParamsForEarAndPreGain);
        }
    }

    /**
     * Redraws one section named by key. State 1 or 4 loads the property; any other state, or a
     * missing property, leaves value null, which sets alpha 0.3 and disables that section's
     * controls.
     */
    void refreshSection(String key, int state) {
        if (destroyed) {
            return;
        }

        Bundle value = null;
        if (state == 1 || state == 4) {
            value = (Bundle) BluetoothActivity.getProperty(key);
        }
        // Every section uses this alpha, 1.0 when data is present and 0.3 otherwise.
        final float alpha = value == null ? 0.3f : 1.0f;

        if ("haLowCutGain".equals(key)) {
            android.widget.SeekBar lowCutSeekBar = (android.widget.SeekBar) this.findViewById(R.id.more_low_cut_seek_bar);
            if (null == lowCutSeekBar) {
                return;
            }

            if (null == value) {
                // reset all
                lowCutSeekBar.setAlpha(alpha);
                lowCutSeekBar.setEnabled(false);
            } else {
                int[] cutOnLevels = value.getIntArray("lowCutOnLevel");
                if (null == cutOnLevels) {
                    return;
                }

                // using average-value
                int sum = 0;
                for (final int onLevel : cutOnLevels) {
                    sum += onLevel;
                }
                sum = sum / cutOnLevels.length;

                int defaultLevel = 0;
                int maxLevel = 7;

                int progress = Math.max(defaultLevel, Math.min(maxLevel, sum));
                lowCutSeekBar.setMax(maxLevel);
                lowCutSeekBar.setProgress(progress);
                lowCutSeekBar.setAlpha(alpha);
                lowCutSeekBar.setEnabled(true);
            }
        }

        if ("haInrParameters".equals(key)) {
            android.widget.RadioButton inrToggle = this.findViewById(R.id.more_inr);
            android.widget.SeekBar inrLevelBar = this.findViewById(R.id.more_inr_seek_bar);
            if (null == value) {
                // reset all
                if (null != inrToggle) {
                    inrToggle.setAlpha(alpha);
                    inrToggle.setEnabled(false);
                }
                if (null != inrLevelBar) {
                    inrLevelBar.setAlpha(alpha);
                    inrLevelBar.setEnabled(false);
                }
            } else {
                // The inr toggle follows the stored flag, and the level bar is limited to 0 to 3
                // and enabled only while the flag is on, the same rule onClickId applies when
                // toggling.
                final boolean modeSwitch = value.getBoolean("inr");
                if (null != inrToggle) {
                    inrToggle.setAlpha(alpha);
                    inrToggle.setEnabled(true);
                    inrToggle.setChecked(modeSwitch);
                }
                if (null != inrLevelBar) {
                    int lvl = value.getInt("inrLevel");
                    final int progress = Math.max(0, Math.min(3, lvl));
                    inrLevelBar.setMax(3);
                    inrLevelBar.setProgress(progress);
                    inrLevelBar.setEnabled(modeSwitch);
                    inrLevelBar.setAlpha(modeSwitch ? 1.0f : 0.3f);
                }
            }
        }

        if ("haModeLevelStatus".equals(key)) {
            final boolean modeAvailable = value != null;
            // Available NR-bar
            setModeDetailsEnabled(modeAvailable);

            final android.widget.RadioButton syncRadio = findViewById(R.id.level_sync);
            if (null != syncRadio) {
                syncRadio.setAlpha(alpha);
                syncRadio.setEnabled(modeAvailable);
            }

            int[] modes = new int[]{R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4};
            if (null == value) {
                for (final int modeItem : modes) {
                    final android.widget.RadioButton modeRadio = (android.widget.RadioButton) this.findViewById(modeItem);
                    if (null == modeRadio) {
                        continue;
                    }

                    modeRadio.setAlpha(alpha);
                    modeRadio.setEnabled(false);
                }
                levelLeftBar.setAlpha(alpha);
                levelRightBar.setAlpha(alpha);
                levelLeftBar.setEnabled(false);
                levelRightBar.setEnabled(false);
            } else {
                final int modeCount = value.getInt("modeCount");
                final int modeIndex = value.getInt("modeIndex");

                // modeCount acts as the highest visible index. With modeCount 2 and modeIndex 5
                // the index clamps to 2, radios 0 to 2 are shown, radio 3 is invisible, and radio
                // 2 is checked.
                int index = Math.max(0, Math.min(modeCount, modeIndex));

                for (int idx = 0; idx < modes.length; idx++) {
                    final android.widget.RadioButton modeRadio = (android.widget.RadioButton) this.findViewById(modes[idx]);
                    if (null == modeRadio) {
                        continue;
                    }
                    modeRadio.setVisibility(idx > modeCount ? View.INVISIBLE : View.VISIBLE);
                    modeRadio.setChecked(idx == index);
                    modeRadio.setAlpha(alpha);
                    modeRadio.setEnabled(true);
                }

                int[] modeTexts = new int[]{R.id.mode_1_text, R.id.mode_2_text, R.id.mode_3_text, R.id.mode_4_text};
                for (int idx = 0; idx < modeTexts.length; idx++) {
                    android.view.View modeText = findViewById(modeTexts[idx]);
                    if (null != modeText) {
                        modeText.setVisibility(idx > modeCount ? View.INVISIBLE : View.VISIBLE);
                    }
                }

                int levelCount = value.getInt("levelCount");
                int leftLevel = value.getInt("levelLeft");
                int rightLevel = value.getInt("levelRight");

                final int minLevel = 0;
                // A negative levelCount collapses the range to 0. Otherwise levels are clamped to
                // 0 to levelCount, so with levelCount 10 a stored 12 shows as 10.
                final int maxLevel = levelCount < 0 ? minLevel : levelCount;

                leftLevel = Math.max(minLevel, Math.min(maxLevel, leftLevel));
                rightLevel = Math.max(minLevel, Math.min(maxLevel, rightLevel));

                levelLeftBar.setMax(maxLevel);
                levelRightBar.setMax(maxLevel);

                levelLeftBar.setProgress(leftLevel);
                levelRightBar.setProgress(rightLevel);

                levelLeftBar.setAlpha(alpha);
                levelRightBar.setAlpha(alpha);

                levelLeftBar.setEnabled(true);
                levelRightBar.setEnabled(true);

                // sure tip is visible
                adjustSeekBar(levelLeftBar);
                adjustSeekBar(levelRightBar);
            }
        }

        // The fine-bands button, both ear buttons and the five band bars are greyed and disabled
        // together when no equalizer data is loaded.
        if ("haUserEqAndPreGain".equals(key)) {
            final boolean enable = value != null;

            int[] disabledBands = new int[]{R.id.fine_bands, R.id.band_left, R.id.band_right};
            for (final int item : disabledBands) {
                android.view.View band = findViewById(item);
                if (null == band) {
                    continue;
                }

                band.setAlpha(alpha);
                band.setEnabled(enable);
            }

            int[] bandViewGroups = new int[]{R.id.band_1, R.id.band_2, R.id.band_3, R.id.band_4, R.id.band_5};
            for (final int bandViewId : bandViewGroups) {
                android.view.View v = findViewByIds(new int[]{bandViewId, R.id.seek_bar});
                if (null == v) {
                    continue;
                }
                v.setAlpha(alpha);
                v.setEnabled(enable);
            }

            if (null == value) {
                return;
            }

            int currentEar = (int) BluetoothActivity.getPropertyOr("ear", 1);

            final android.widget.RadioGroup earGroup = this.findViewById(R.id.band_ear);
            // RadioGroup.check notifies the group's listener only when the checked id changes, so
            // onRadioChecked may fill the bars as well; the loop below fills them either way.
            earGroup.check(currentEar == 2 ? R.id.band_right : R.id.band_left);

            ArrayList<AudioParamsSpec> bandsList = value.getParcelableArrayList(currentEar == 2 ? "eqRight" : "eqLeft");
            if (null == bandsList) {
                return;
            }

            // The pre-gain-value ignore by here
            EqualizerProcessor converter = BluetoothActivity.getConverter();
            if (null == converter) {
                return;
            }

            // Prepare user-EQ-5-bands for left/right-ear
            ArrayList<AudioParamsSpec> userBands = converter.reduceToBands(bandsList);
            if (null == userBands) {
                return;
            }

            if (userBands.size() != bandViewGroups.length) {
                return;
            }

            for (int index = 0; index < bandViewGroups.length; index++) {
                android.widget.SeekBar seekBar = (android.widget.SeekBar) findViewByIds(new int[]{bandViewGroups[index], R.id.seek_bar});
                if (null != seekBar) {
                    double gain = userBands.get(index).getGain();
                    // Rounded to the nearest whole step and offset by 16, the reverse of
                    // onSeekProgress's label. For example, gain 3.4 gives progress 19.
                    int progress = BaseUtil.roundToInt(gain) + ZERO_GAIN_PROGRESS;
                    // keep the progress inside the bar's range
                    progress = Math.max(0, Math.min(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    adjustSeekBar(seekBar);
                }
            }
        }
    }

    /**
     * Sends both levels as command 38; onSeekStop has already written them into haModeLevelStatus.
     */
    private void sendLevels(int levelLeft, int levelRight) {
        if (destroyed) {
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putInt("levelLeft", levelLeft);
        bundle.putInt("levelRight", levelRight);
        sendCommandResult(38, bundle);
    }

    /**
     * Builds command 45 with mode set to true, the two ear lists passed through
     * ListCopier.copyList, and both pre-gain integers, which getInt reads as 0 when absent.
     */
    private void sendEqAndPreGain(Bundle eqAndPreGain) {
        if (destroyed) {
            return;
        }

        if (null == eqAndPreGain) {
            return;
        }

        Bundle data = new Bundle();
        data.putBoolean("mode", true);

        String[] eqKeys = new String[]{"eqLeft", "eqRight"};
        for (String key : eqKeys) {
            data.putParcelableArrayList(key, ListCopier.copyList(eqAndPreGain.getParcelableArrayList(key)));
        }

        String[] preGainKeys = new String[]{"userPreGainLeft", "userPreGainRight"};
        for (String key : preGainKeys) {
            data.putInt(key, eqAndPreGain.getInt(key));
        }

        sendCommandResult(45, data);
    }

    /**
     * Rejects a negative mode, a null mode bundle and a disconnected device. Mode settings are
     * re-sent only after PresetConfig.applyNrPreset reports success.
     */
    final boolean applyModePreset(int mode, Bundle modeBundle) {
        if (mode < 0) {
            return false;
        }

        if (null == modeBundle) {
            return false;
        }

        if (!isDeviceConnected()) {
            return false;
        }

        final boolean sent = PresetConfig.applyNrPreset(mode, modeBundle);
        if (sent) {
            sendModeSettings();
        }
        return sent;
    }

    /**
     * Sends the given on levels as command 41 with the off levels fixed at zero for both ears.
     */
    private void sendLowCutLevels(final int[] levels) {
        if (destroyed) {
            return;
        }

        Bundle data = new Bundle();
        data.putIntArray("lowCutOnLevel", levels);
        data.putIntArray("lowCutOffLevel", new int[]{0, 0});
        sendCommandResult(41, data);
    }

    /**
     * Dismisses any explain dialog still open, then builds a new one. Code 2 uses the more-tab
     * layout and presentDialog; code 1 uses the mode-details layout, keeps the dialog in
     * explainDialog and shows it directly; other codes build a dialog that is not shown.
     */
    final void showExplain(final int cmd) {
        if (null != explainDialog) {
            // close-layer-2 if opened
            explainDialog.dismiss();
        }

        int layout = R.layout.layout_func_mode_details_explain;
        if (cmd == 2) {
            layout = R.layout.layout_func_more_explain;
        }

        android.view.LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(layout, null, false);
        if (null == view) {
            return;
        }
        AidUi.helper.disableSoundEffects(view);

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setOnDismissListener(new ClearAltDialogOnDismiss(this));
        dialog.setView(view);
        Dialog dlg = dialog.create();
        // custom dialog.. we set only close-button here
        View closeButton = view.findViewById(R.id.close_explain);
        if (null != closeButton) {
            closeButton.setOnClickListener(new CloseExplainClickListener(this, dlg));
        }

        if (cmd == 2) {
            presentDialog(dlg);
        }
        if (cmd == 1) {
            // Keeping this dialog in explainDialog lets onPause, onDestroy and the next
            // showExplain dismiss it.
            explainDialog = dlg;
            dlg.show();
        }
    }

    /**
     * Get a mode status without stopping the poll.
     *
     * @param mode mode index
     * @return null if property absent
     */
    private Bundle getModeBundleAt(int mode) {
        return getModeBundle(mode, false);
    }

    /**
     * Opens the details dialog for a mode. modeDetailsView is set before the dialog is shown, so
     * setModeDetailsEnabled can fill the NR bar and toggles, and the onStateChanged and
     * refreshSection calls can grey them out.
     */
    private void showModeDetails(final int mode) {
        if (destroyed) {
            return;
        }

        Bundle modeBundle = getModeBundleAt(mode);
        if (null == modeBundle) {
            return;
        }

        android.view.LayoutInflater inflater = this.getLayoutInflater();
        android.view.View view = inflater.inflate(R.layout.layout_func_mode_details, null, false);
        if (null == view) {
            return;
        }
        AidUi.helper.disableSoundEffects(view);

        modeDetailsView = view;
        // setModeDetailsEnabled reads the checked mode radio rather than the mode argument;
        // handleModeClick opens this only for the radio that is already checked, so the two agree.
        setModeDetailsEnabled(true);

        // Remove variables-pollution
        Bundle oldModeBundle = new Bundle(modeBundle);

        // The listener gets the mode index, the view, and a new Bundle built from the mode's state
        // when the dialog opened.
        ModeDetailsClickListener modeDetailsForwarder = new ModeDetailsClickListener(this, mode, oldModeBundle, view);

        // The view-id depend on mode-mode_details.xml
        int[] methodIdList = new int[]{R.id.mode_details_reset, R.id.mode_details_cancel, R.id.mode_details_confirm, R.id.mode_details_explain, R.id.mode_details_mfa, R.id.mode_details_low_cut};
        for (final int viewId : methodIdList) {
            android.view.View v = view.findViewById(viewId);
            if (null != v) {
                v.setOnClickListener(modeDetailsForwarder);
            }
        }

        // NR-level-bar
        final android.widget.SeekBar nrSeekBar = (android.widget.SeekBar) view.findViewById(R.id.mode_details_nr_bar);
        nrSeekBar.setOnSeekBarChangeListener(new NrBarListener(this, mode));

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setOnDismissListener(new ClearDialogOnDismiss(this));
        dialog.setView(modeDetailsView);
        presentDialog(dialog.create());
    }

    /**
     * Handles a click on one of the activity's views.
     *
     * @param viewID Event-source
     */
    final void onClickId(int viewID) {
        // Each branch tests a different id, so one click runs at most one branch; the mode test at
        // the end runs for every id but matches only the four mode radios.
        if (viewID == R.id.more_explain) {
            showExplain(2);
        }

        if (viewID == R.id.more_inr) {
            Bundle inrStatus = (Bundle) BluetoothActivity.getProperty("haInrParameters");
            if (null == inrStatus) {
                return;
            }

            // Flips the shared inr flag, then updates the toggle and the level bar by the same
            // rule refreshSection uses before sending.
            boolean modeSwitch = inrStatus.getBoolean("inr");
            modeSwitch = !modeSwitch;
            inrStatus.putBoolean("inr", modeSwitch);
            android.widget.RadioButton inrToggle = this.findViewById(R.id.more_inr);
            if (null != inrToggle) {
                inrToggle.setChecked(modeSwitch);
            }
            android.widget.SeekBar inrLevelBar = this.findViewById(R.id.more_inr_seek_bar);
            if (null != inrLevelBar) {
                inrLevelBar.setEnabled(modeSwitch);
                inrLevelBar.setAlpha(modeSwitch ? 1.0f : 0.3f);
            }

            sendInrParameters();
        }

        if (viewID == R.id.level_sync) {
            Bundle bundle = BluetoothActivity.getProperties();
            if (null == bundle) {
                return;
            }

            // A missing levelSync reads as false, so the first click turns sync on; syncLevels,
            // onSeekStart and onSeekStop read the flag.
            boolean toggle = !bundle.getBoolean("levelSync");
            bundle.putBoolean("levelSync", toggle);
            android.widget.RadioButton syncRadio = this.findViewById(R.id.level_sync);
            if (null != syncRadio) {
                syncRadio.setChecked(toggle);
            }
        }

        if (viewID == R.id.fine_bands) {
            final Intent intent = new Intent(getApplicationContext(), FineActivity.class).putExtra("isDual", dualOption);
            // Request code 4 makes onActivityResult redraw the equalizer section when the fine
            // screen returns.
            openActivityForResult(intent, 4);
        }

        int[] modes = new int[]{R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4};
        boolean triggeredByMode = false;
        for (final int modeItem : modes) {
            if (modeItem == viewID) {
                triggeredByMode = true;
                break;
            }
        }
        if (triggeredByMode) {
            final Bundle modeLevelStatus = (Bundle) BluetoothActivity.getProperty("haModeLevelStatus");
            if (null == modeLevelStatus) {
                return;
            }
            // mode_1 to mode_4 map to indices 0 to 3, with mode_1 handled by the default.
            int mode = 0;
            if (viewID == R.id.mode_4) {
                mode = 3;
            } else if (viewID == R.id.mode_3) {
                mode = 2;
            } else if (viewID == R.id.mode_2) {
                mode = 1;
            }

            // The shared status is updated before sending so that a later sendModeSettings or
            // refresh uses the new index.
            modeLevelStatus.putInt("modeIndex", mode);

            sendModeIndex(mode);

            // Checks the clicked radio and clears the other three.
            for (final int modeItem : modes) {
                final android.widget.RadioButton modeRadio = (android.widget.RadioButton) findViewById(modeItem);
                if (null != modeRadio) {
                    modeRadio.setChecked(modeItem == viewID);
                }
            }
        }
    }

    /**
     * Opens the details of an already selected mode.
     *
     * @param viewID Event-source: Mode-Id
     * @return processed-state
     */
    final boolean handleModeClick(int viewID) {
        // Returns true and opens the details dialog only when the clicked mode radio is already
        // checked; otherwise it returns false and nothing happens.
        int mode = Integer.MIN_VALUE;
        if (viewID == R.id.mode_1 && modeOneButton.isChecked()) {
            mode = 0;
        }
        if (viewID == R.id.mode_2 && modeTwoButton.isChecked()) {
            mode = 1;
        }
        if (viewID == R.id.mode_3 && modeThreeButton.isChecked()) {
            mode = 2;
        }
        if (viewID == R.id.mode_4 && modeFourButton.isChecked()) {
            mode = 3;
        }
        if (mode != Integer.MIN_VALUE) {
            showModeDetails(mode);
            return true;
        }
        return false;
    }

    /**
     * Sends the mode index under the key data as command 37; negative indices and calls after
     * destroy are dropped.
     */
    private void sendModeIndex(int mode) {
        if (mode < 0) {
            return;
        }
        if (destroyed) {
            return;
        }
        final Bundle data = new Bundle();
        data.putInt("data", mode);
        sendCommandResult(37, data);
    }

    /**
     * Register listener and initialize data
     */
    private void initViews() {
        // isDual is given true as its second argument, and its result decides the single-ear setup
        // at the end of this method.
        dualOption = EqBundleUtils.isDual(getIntent(), true);
        log("init: _dualOpt=" + dualOption);

        // Created before any listener is bound, because stopPoll, sendCommandResult and the
        // listeners rely on it.
        messagePoller = new MainThreadHandler();
        messagePoller.setListener(new MessageHandler(this));

        // Each forwarder is given this activity; one instance of each is shared by all the views
        // below.
        View.OnClickListener commonClick = new ClickForwarder(this);
        View.OnLongClickListener commonLongClick = new LongClickForwarder(this);
        android.widget.RadioGroup.OnCheckedChangeListener onCheckedChange = new CheckedChangeForwarder(this);
        android.widget.SeekBar.OnSeekBarChangeListener onSeekChange = new SeekBarForwarder(this);

        levelLeftBar.setOnSeekBarChangeListener(onSeekChange);
        levelRightBar.setOnSeekBarChangeListener(onSeekChange);

        final android.widget.RadioButton ckLevelSync = (android.widget.RadioButton) this.findViewById(R.id.level_sync);
        if (null != ckLevelSync) {
            ckLevelSync.setChecked((boolean) BluetoothActivity.getPropertyOr("levelSync", false));
        }

        android.widget.SeekBar inrSeekBar = (android.widget.SeekBar) this.findViewById(R.id.more_inr_seek_bar);
        inrSeekBar.setOnSeekBarChangeListener(onSeekChange);
        android.widget.SeekBar lowCutSeekBar = (android.widget.SeekBar) this.findViewById(R.id.more_low_cut_seek_bar);
        lowCutSeekBar.setOnSeekBarChangeListener(onSeekChange);

        // Bind click-events for particular views
        int[] methodIdList = new int[]{R.id.more_inr, R.id.level_sync, R.id.fine_bands, R.id.more_explain};
        for (final int viewId : methodIdList) {
            android.view.View v = this.findViewById(viewId);
            if (null != v) {
                v.setOnClickListener(commonClick);
            }
        }

        int[] radios = new int[]{R.id.band_ear, R.id.func_tabs};
        for (final int viewId : radios) {
            android.view.View group = findViewById(viewId);
            if (null != group) {
                ((android.widget.RadioGroup) group).setOnCheckedChangeListener(onCheckedChange);
            }
        }

        int[] singleTapMode = new int[]{R.id.mode_1, R.id.mode_2, R.id.mode_3, R.id.mode_4};
        // Mode radios get both click and long-click handlers; handleModeClick opens details only
        // for the radio already checked.
        for (final int viewId : singleTapMode) {
            android.view.View r = findViewById(viewId);
            if (null == r) {
                continue;
            }
            r.setLongClickable(true);
            r.setOnClickListener(commonClick);
            r.setOnLongClickListener(commonLongClick);
        }

        // Frequency labels for the bands
        int[] freqIntArr = PresetConfig.getBandFrequencies(1);
        ArrayList<Integer> freqIntList = new ArrayList<>();
        for (final int item : freqIntArr) {
            freqIntList.add(item);
        }

        String unitHz = getString(R.string.unit_freq);
        int[] bandViewGroups = new int[]{R.id.band_1, R.id.band_2, R.id.band_3, R.id.band_4, R.id.band_5};
        for (int index = 0; index < bandViewGroups.length; index++) {
            // The group-id is regular-view-id
            android.widget.SeekBar seekBar = (android.widget.SeekBar) findViewByIds(new int[]{bandViewGroups[index], R.id.seek_bar});
            if (null != seekBar) {
                // auto-runtime-adjust text-view for tip
                seekBar.setTag(bandViewGroups[index]);
                seekBar.setOnSeekBarChangeListener(onSeekChange);
                // With max 31 and zero gain at 16, a band bar covers gains from -16 to +15.
                seekBar.setMax(31);
                seekBar.setProgress(ZERO_GAIN_PROGRESS);

                if (index < freqIntList.size()) {
                    String hint = AidUi.helper.formatFrequency(freqIntList.get(index)) + unitHz;
                    ((android.widget.TextView) findViewByIds(new int[]{bandViewGroups[index], R.id.text_bottom})).setText(hint);
                }
            }
        }

        // Without a dual device the ear is fixed to left and level sync is turned off and hidden.
        // The ear selector and the right-level views are removed from the layout.
        if (!dualOption) {
            Bundle bundle = BluetoothActivity.getProperties();
            // set default-ear for fine-eq = left-channel
            bundle.putInt("ear", 1);
            // always turn level-sync off
            bundle.putBoolean("levelSync", false);
            if (null != ckLevelSync) {
                ckLevelSync.setChecked(false);
                ckLevelSync.setVisibility(View.INVISIBLE);
            }
            // check left-channel and hide right-channel-tables
            View defChannel = findViewByIds(new int[]{R.id.band_left});
            if (defChannel instanceof CompoundButton) {
                ((CompoundButton) defChannel).setChecked(true);
            }
            int[] methodHideIdList = new int[]{R.id.band_ear, R.id.level_left_mark, R.id.level_layout_minor};
            for (int item : methodHideIdList) {
                View v = findViewByIds(new int[]{item});
                if (null != v) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Polling needs all of the following: the activity not destroyed, pollAllowed set, the channel
     * ready, isAvailable(6), and the mode or level tab checked; no checked tab reads as -1.
     */
    private boolean shouldPoll() {
        if (destroyed) {
            return false;
        }

        if (!pollAllowed) {
            return false;
        }

        if (!isChannelReady()) {
            return false;
        }

        int checkedId = -1;
        if (null != funcTabGroup) {
            checkedId = funcTabGroup.getCheckedRadioButtonId();
        }
        return isAvailable(6) && (checkedId == R.id.func_tab_mode || checkedId == R.id.func_tab_level);
    }

    @Override
    protected void onPropertyChanged(String propertyName, int state) {
        super.onPropertyChanged(propertyName, state);

        if (destroyed) {
            return;
        }

        // The property name and state are wrapped in PendingCallRunnable and passed to
        // runOnUiThread, which runs it at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread(new PendingCallRunnable(this, propertyName, state));
    }

    @Override
    protected void onDataEvent(Bundle data) {
        // Handles each incoming poll data event: flags it as polling, paces it with pollPending
        // and pollDeadline, and answers it through sendCommandResult.
        super.onDataEvent(data);

        if (destroyed) {
            return;
        }

        if (null == data) {
            return;
        }

        int cmd = data.getInt("cmd", Integer.MIN_VALUE);
        if (cmd == Integer.MIN_VALUE) {
            return;
        }

        if (!isAvailable(6)) {
            return;
        }

        // The polling flag makes sendCommandResult skip the stop and restart it applies to user
        // commands.
        data.putBoolean("polling", true);

        // Example: after onReceive sets Long.MIN_VALUE at time 10000, the deadline becomes 13000.
        // An event at 11000 with pollPending true is sent as -22, and an event at 14000 clears
        // pollPending and sends its own command. The deadline is renewed only on a forced poll, so
        // later events keep taking the timeout branch.
        boolean forcePoll = pollDeadline == Long.MIN_VALUE;
        log("onPolling: prev poll-result=" + forcePoll);

        long now = SystemClock.elapsedRealtime();
        if (!forcePoll) {
            if (now > pollDeadline) {
                log("onPolling: receive timeout !");
                pollPending = false;
            }
        }

        if (pollPending) {
            cmd = -22;
        } else {
            log("onPolling: polling in H2D+D2HS");
        }

        if (forcePoll) {
            pollDeadline = now + 3000L;
        }

        // Set after every reply, so the next event within the window is answered with -22.
        pollPending = true;

        sendCommandResult(cmd, data);
    }

    @Override
    protected void onReceive(int what, Bundle bundle) {
        super.onReceive(what, bundle);

        log("onDevice: what=" + what);

        // The what codes act independently: -30 goes to onDeviceEvent, -29 and -34 restart
        // polling, and -36 carrying cmd -31 re-arms the poll window.
        if (what == -30) {
            onDeviceEvent(what, bundle);
        }

        if (what == -29) {
            startPolling();
        }

        if (what == -34) {
            startPolling();
        }

        if (what == -36) {
            if (null == bundle) {
                return;
            }

            int cmd = bundle.getInt("cmd", Integer.MIN_VALUE);
            if (cmd == Integer.MIN_VALUE) {
                return;
            }

            if (cmd == -31) {
                if (!isChannelReady()) {
                    return;
                }

                // Long.MIN_VALUE makes the next onDataEvent a forced poll that opens a fresh 3000
                // ms window.
                pollDeadline = Long.MIN_VALUE;
            }
        }
    }

    @Override
    protected int sendCommandResult(int cmd, Bundle params) {
        // A positive command leaves pollPending true after the stop and any other command leaves
        // it false; for example command 45 stops with true and command -22 with false.
        int resetPolling = cmd > 0 ? 1 : 0;

        boolean isPollCall = params == null ? false : params.getBoolean("polling");

        if (isPollCall) {
            log("transmit: call by polling");
        } else {
            log("transmit: call by non-polling");
            // Stopping before the send keeps poll traffic from interleaving with the command;
            // stopping again afterwards and clearing message 1000 leaves exactly one restart
            // queued.
            stopPoll(resetPolling == 1);
        }

        int how = super.sendCommandResult(cmd, params);
        log("transmit: how=" + how);

        if (!isPollCall) {
            stopPoll(resetPolling == 1);

            // start a new msg for next polling
            messagePoller.removeMessages(1000);

            // The restart is queued only while shouldPoll holds, so off the mode and level tabs
            // polling stays stopped until a tab change or onStart.
            if (shouldPoll()) {
                messagePoller.sendEmptyMessageDelayed(1000, 1000L);
                log("transmit: restart-poll after 1000ms");
            }
        }

        return how;
    }

    @Override
    protected void onStateChanged(int what) {
        super.onStateChanged(what);

        log("onState: what=" + what);

        // what 3 maps to state 4, which loads and enables all four sections; any other value maps
        // to state 2, which greys them out, and the details dialog follows the same split.
        int state = 2;
        if (what == 3) {
            state = 4;
        }
        refreshSection("haLowCutGain", state);
        refreshSection("haInrParameters", state);
        refreshSection("haModeLevelStatus", state);
        refreshSection("haUserEqAndPreGain", state);

        setModeDetailsEnabled(what == 3);
    }

    @Override
    protected void setupContent() {
        super.setupContent();
        // onCreate looks up its views only after super.onCreate, and they all come from this
        // layout.
        setContentView(R.layout.activity_layout_func);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4) {
            // back from the fine-eq screen
            refreshSection("haUserEqAndPreGain", isDeviceConnected() ? 4 : 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "Func-Activity";
        setTitle(R.string.title_mode);
        log("onCreate: isTouchSoundsEnabled=" + (AidUi.helper.getSystemInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0));

        // Views are cached before initViews, which binds listeners to the level bars and needs
        // them in place.
        modeOneButton = (android.widget.RadioButton) findViewById(R.id.mode_1);
        modeTwoButton = (android.widget.RadioButton) findViewById(R.id.mode_2);
        modeThreeButton = (android.widget.RadioButton) findViewById(R.id.mode_3);
        modeFourButton = (android.widget.RadioButton) findViewById(R.id.mode_4);

        funcTabGroup = (android.widget.RadioGroup) findViewById(R.id.func_tabs);
        funcModeView = findViewById(R.id.func_mode);
        funcMoreView = findViewById(R.id.func_more);
        funcBandView = findViewById(R.id.func_band);
        funcLevelView = findViewById(R.id.func_level);

        levelLeftBar = (android.widget.SeekBar) findViewById(R.id.level_left);
        levelRightBar = (android.widget.SeekBar) findViewById(R.id.level_right);
        levelLeftText = (android.widget.TextView) findViewById(R.id.level_left_text);
        levelRightText = (android.widget.TextView) findViewById(R.id.level_right_text);

        initViews();
    }

    /**
     * destroyed is set before anything else, so the methods that check it do nothing from here
     * on. Polling stops with pollPending false.
     */
    @Override
    protected void onDestroy() {
        if (destroyed) {
            return;
        }

        destroyed = true;

        // Always stop-polling
        stopPoll(false);

        if (null != messagePoller) {
            messagePoller.recycle();
        }

        if (null != explainDialog) {
            explainDialog.dismiss();
        }
        closeDialog();

        modeOneButton = null;
        modeTwoButton = null;
        modeThreeButton = null;
        modeFourButton = null;
        funcTabGroup = null;
        funcModeView = null;
        funcMoreView = null;
        funcBandView = null;
        funcLevelView = null;
        levelLeftBar = null;
        levelRightBar = null;
        levelLeftText = null;
        levelRightText = null;
        explainDialog = null;
        modeDetailsView = null;
        messagePoller = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // close-layer-2 if opened
        if (null != explainDialog) {
            explainDialog.dismiss();
        }
        explainDialog = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling starts again whenever the screen becomes visible, subject to shouldPoll.
        startPolling();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling pauses while hidden, keeping pollPending so pacing resumes where it left off.
        stopPollKeepFlag();
    }

    /**
     * Sets alpha and enabled state on the four details controls together. When enabling, it
     * reloads the NR bar (clamped to 0 to 7) and the left-ear MFA and low-cut toggles from the
     * checked mode; nothing happens when no details view is open.
     */
    void setModeDetailsEnabled(final boolean value) {
        if (destroyed) {
            return;
        }

        final android.view.View inflateView = modeDetailsView;
        if (null == inflateView) {
            return;
        }

        int[] ids = new int[]{R.id.mode_details_reset, R.id.mode_details_nr_bar, R.id.mode_details_mfa, R.id.mode_details_low_cut};
        float alpha = value ? 1.0f : 0.3f;
        for (final int res : ids) {
            android.view.View v = inflateView.findViewById(res);
            if (null != v) {
                v.setAlpha(alpha);
                v.setEnabled(value);
            }
        }

        if (!value) {
            return;
        }

        int mode = Integer.MIN_VALUE;
        if (modeOneButton.isChecked()) {
            mode = 0;
        } else if (modeTwoButton.isChecked()) {
            mode = 1;
        } else if (modeThreeButton.isChecked()) {
            mode = 2;
        } else if (modeFourButton.isChecked()) {
            mode = 3;
        }
        // No checked mode radio means there is no mode to load, so the controls are enabled but
        // keep their current values.
        if (mode == Integer.MIN_VALUE) {
            return;
        }

        final Bundle modeBundle = getModeBundleAt(mode);
        if (null == modeBundle) {
            return;
        }

        final android.widget.SeekBar nrSeekBar = (android.widget.SeekBar) inflateView.findViewById(R.id.mode_details_nr_bar);
        if (null != nrSeekBar) {
            int lvl = modeBundle.getInt("nrVadLevel");
            final int min = 0;
            final int max = 7;
            final int progress = Math.max(min, Math.min(max, lvl));
            nrSeekBar.setMax(max);
            nrSeekBar.setProgress(progress);
        }
        // MFA-left-toggle
        ((android.widget.RadioButton) inflateView.findViewById(R.id.mode_details_mfa)).setChecked(modeBundle.getBoolean("mfaLeft"));
        // low-cut-on-left-toggle
        ((android.widget.RadioButton) inflateView.findViewById(R.id.mode_details_low_cut)).setChecked(modeBundle.getBoolean("lowCutLeft"));
    }

    /**
     * Content of the mode-details dialog
     */
    View modeDetailsView;

    /**
     * A level drag pauses polling and counts the finger. With level sync on and no drag under way,
     * it records the start position and the dragged ear and locks the other bar, so a second
     * finger does not replace the recorded start.
     */
    void onSeekStart(int viewId, int progress) {
        if (viewId == R.id.level_left || viewId == R.id.level_right) {
            volTouchCount++;
            log("onStartTrackingTouch: _volPoints=" + volTouchCount);
            stopPollKeepFlag();

            if (!(boolean) BluetoothActivity.getPropertyOr("levelSync", false)) {
                return;
            }

            if (volEar != Integer.MIN_VALUE) {
                return;
            }

            levelOldPos = progress;
            volEar = viewId == R.id.level_left ? 1 : 2;
            // lock the other bar while this one is dragged
            if (volEar == 1) {
                levelRightBar.setEnabled(false);
            }
            if (volEar == 2) {
                levelLeftBar.setEnabled(false);
            }
            log("onStartTrackingTouch: _oldPos=" + levelOldPos + ", _volEar=" + volEar);
        }
    }

    /**
     * Requests command 15 and cancels any queued restart message 1000. The argument becomes the
     * new pollPending value.
     */
    private void stopPoll(boolean pending) {
        requestCommand(15);
        pollPending = pending;
        if (null != messagePoller) {
            log("stopPoll: try remove restart-poll");
            messagePoller.removeMessages(1000);
        }
    }

}
