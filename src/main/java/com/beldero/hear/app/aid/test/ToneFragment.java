/*
 * Runs a tone hearing test screen: onCreateView reads the fragment arguments, builds either a
 * PureTone or a TestPlayer tester, and picks one of four stages by the type value. Stages keep
 * only a weak reference to the fragment and send numeric commands through dispatch to
 * tester.encode. Results travel back to the fragment as bundles passed to onBundleReceived. The
 * pure tone flag, the dual flag and type must be settled before a stage is built, because each
 * stage copies them in its constructor. onDestroy recycles the tester and the stage once, after
 * which dispatch returns null.
 */
package com.beldero.hear.app.aid.test;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.beldero.hear.app.aid.AidUi;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.aid.PresetConfig;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import app.audio.player.BasePlayer;
import app.audio.player.HearingTest;
import app.audio.player.TestPlayer;
import app.codec.Recyclable;
import app.hearing.channel.PureTone;
import app.util.BaseUtil;
import app.util.TimeUtils;

public class ToneFragment extends BaseFragment {

  /**
   * Built in onCreateView and set back to null in onDestroy; while it is null, dispatch returns
   * null without sending anything.
   */
  private BasePlayer tester;

  /** True if the current test uses the {@link PureTone} tester. */
  private boolean pureTone;
  /** True if the hearing test runs in dual channel mode. */
  private boolean dual;

  /**
   * Chosen from type in onCreateView (6 bar, 7 plain, 8 triple, anything else true/false) and
   * cleared on destroy.
   */
  ToneStage stage;

  /**
   * The default 9 matches none of the special stage types, so with no "type" argument the
   * true/false stage is used.
   */
  private int type = 9;

  /**
   * Makes onDestroy run only once and makes isRetained return false after teardown.
   */
  boolean destroyed;

  @Override
  public void onDestroy() {
    if (destroyed) return;
    // Command 1 is sent before the tester is recycled, while dispatch can still reach a live
    // tester.
    if (isPureTone()) sendCommand(1);
    destroyed = true;
    if (tester != null) tester.recycle();
    if (stage != null) stage.recycle();
    tester = null; stage = null;
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart(); log("onStart from ToneFragment");
    // The start and stop command pairs are sent only to a TestPlayer; a PureTone tester skips
    // them.
    if (isPureTone()) return;
    sendCommand(205);
    sendCommand(103);
  }

  @Override
  public void onStop() {
    super.onStop(); log("onStop from ToneFragment");
    if (isPureTone()) return;
    sendCommand(204);
    sendCommand(201);
    sendCommand(104);
  }

  /**
   * Every command from the fragment and its stages passes through here, so a null reply can mean
   * either no tester or an empty answer from encode.
   */
  Bundle dispatch(int cmd, Bundle extra) {
    return tester == null ? null : tester.encode(cmd, extra);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    super.onCreateView(inflater, container, state);
    // @formatter:off
    boolean dual = this.dual; int type = this.type; double extra = 0;
    Bundle args = getArguments(); SparseArray<Parcelable> hearTestArgs = null;
    if (args != null) {
      // This is written to the field at once, because isPureTone() is read below to choose the
      // tester and later by the stage constructor.
      pureTone = args.getBoolean("isHaPureTone", false);

      type = args.getInt("type", type);
      dual = args.getBoolean("isDual", dual);
      extra = args.getDouble("extraGain", 0);

      hearTestArgs = args.getSparseParcelableArray("adjustHearTestArgs");
    }
    log("onCreateView: _cmdOpt=" + pureTone);
    // @formatter:off
    Bundle testerArgs = new Bundle();
    // hearTestArgs may be null when there are no arguments; it is stored either way.
    testerArgs.putSparseParcelableArray("adjustHearTestArgs", hearTestArgs);
    // Only type 8 (the triple stage) runs the tester in multiple mode.
    testerArgs.putBoolean("isMultiple", type == 8);
    BasePlayer tester;
    // PureTone gets only the adjust arguments and the multiple flag; dual, extraGain and mode 1 go
    // only to TestPlayer.
    if (isPureTone()) tester = new PureTone(getContext(), testerArgs);
    else {
      testerArgs.putBoolean("isDual", dual);
      testerArgs.putDouble("extraGain", extra);
      testerArgs.putInt("mode", 1);
      tester = new TestPlayer(getContext(), testerArgs);
    }
    // @formatter:on
    this.tester = tester;
    this.tester.setCallback(new ReplyRelay(this));
    // This has to come before a stage is built: the ToneStage constructor copies isDual() from
    // these fields, and a stale dual value would stay in the stage.
    this.type = type; this.dual = dual;
    // create various user interface
    if (type == 6) stage = new BarStage(this);
    else if (type == 7) stage = new PlainStage(this);
    else if (type == 8) stage = new TripleStage(this);
    else stage = new TrueFalseStage(this);
    // PlainStage keeps the base createView, so for type 7 the fragment gets a null view.
    return stage.createView(inflater, container);
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    super.onViewCreated(view, state);
    // The saved state is not passed on; stages always see a null state.
    if (stage != null) stage.onViewCreated(view, null);
  }

  @Override
  public boolean isRetained() {
    // The base result is ignored, and retention depends only on the stage. Only ProgressStage
    // subclasses override canGoBack, so the bar and plain stages are never retained.
    super.isRetained();
    return !destroyed && stage != null && stage.canGoBack();
  }

  Bundle sendCommand(int what) { return dispatch(what, null); }

  /**
   * Hands a state code to the stage with no extra data; each stage decides its own UI reaction.
   */
  void notifyStage(int state) {
    if (stage != null) stage.onStateChanged(state, null);
  }

  @Override
  public void onBundleReceived(Bundle reply) {
    // Every non-null reply is stamped with the test type and dual flag before the base class
    // handles it.
    if (reply != null) {
      reply.putInt("type", type);
      reply.putBoolean("isDual", dual);
    }
    super.onBundleReceived(reply);
  }

  private boolean isPureTone() {
    return pureTone;
  }

  private boolean isDual() {
    return dual;
  }

  // private stages

  static class BarStage extends ToneStage {

    /**
     * A group of hear test results for each band frequency.
     */
    private ArrayList<Bundle> results = new ArrayList<>();
    /**
     * Root used by findView for every lookup. It is cleared on recycle, and findView then returns
     * null.
     */
    private View rootView;
    /** The currently active bar, or null once all bars are done. */
    Integer selectedBar;
    /**
     * Holds ear, freq and gain for the bar now playing. onSeekChanged edits its gain in place, and
     * OK stores a copy of it.
     */
    private Bundle currentBundle;
    /** True if this resource has been released */
    boolean barReleased;
    /** Channel of the current signal. */
    private int ear = Integer.MIN_VALUE;

    BarStage(ToneFragment fragment) {
      super(fragment);
    }

    /**
     * Define each enabled and disabled button status.
     *
     * @param barId bar id
     * @param enabled true if enable, false if disable.
     */
    void setBarEnabled(int barId, boolean enabled) {
      // A single id is looked up directly under the root view.
      View bar = findView(barId);
      if (bar == null) return;
      // A disabled bar is dimmed to the same 0.3 opacity that onViewCreated gives to the bars that
      // start inactive.
      bar.setAlpha(enabled ? 1.0f : 0.3f);
      // set enable or disable the OK, SeekBar buttons.
      for (int childId : new int[]{R.id.ok, R.id.seek}) {
        // Two ids descend from the bar layout to its own OK button or SeekBar.
        View child = findView(barId, childId);
        if (child != null) child.setEnabled(enabled);
      }
    }

    /**
     * OK button clicked, the operation is as follows:
     * <ol>
     *   <li>Set the clicked band button status to disabled.</li>
     *   <li>adding observed event to list.</li>
     *   <li>active the next gained SeekBar.</li>
     * </ol>
     *
     * @param view ok image button.
     */
    void onClick(View view) {
      if (barReleased) return;
      if (view == null) return;
      int id = view.getId();
      // The label lets the next-bar branch break out to the R.id.next check. By then id holds the
      // next bar's id (or still R.id.ok), so that check does not fire.
      view:
      if (id == R.id.ok) {
        // The tag is the bar id bound in onViewCreated.
        final Object subId = view.getTag();
        if (subId instanceof Integer) {
          // store observed result to list.
          int bandId = (int) subId;
          setBarEnabled(bandId, false);
          // A copy is stored, so later gain edits to currentBundle, or clearing it in recycle,
          // leave the saved result unchanged.
          results.add(new Bundle(currentBundle));
          Button ok = findView(bandId, R.id.ok);
          if (ok != null) {
            ok.setBackgroundResource(R.drawable.ic_test_seek_bar_checked);
          }
        }
        // The next tag is the following bar id from the fixed seven-id list; it is null only after
        // the seventh bar.
        final Object nextId = view.getTag(R.id.next);
        if (nextId instanceof Integer) {
          id = (Integer) nextId;
          setBarEnabled(id, true);
          SeekBar seek = findView(id, R.id.seek);
          if (seek == null) break view;
          Object freq = seek.getTag();
          if (!(freq instanceof Integer)) break view;
          // The frequency tag and the current slider position start the next tone. For example,
          // progress 8 gives gain 8*5+10 = 50.
          int frequency = (int) freq;
          int progress = seek.getProgress();
          // choose the next seek bar, and default start progress.
          Bundle data = buildBundle(ear, frequency, toGain(progress));
          currentBundle = data;
          selectedBar = id; // keep current bar
          // A pure tone tester gets the bundle as command 3. A TestPlayer first gets channel
          // volumes and then command 206.
          if (isPureTone()) {
            dispatch(3, data);
          }
          else {
            sendVolumes(data);
            dispatch(206, data);
          }
          break view;
        }

        // No next bar means the current ear is finished, so no bar stays active.
        selectedBar = null;
        // all the trials was done.
        TextView next = findView(R.id.next);
        if (next != null) {
          next.setVisibility(View.VISIBLE);
          // @formatter:off
          next.setText(isDual() && ear != 2 ?
            R.string.test_tone_bar_next_ear : R.string.test_tone_bar_check_result);
          // @formatter:on
        }
        // Pure tone mode sends command 2 and then command 7 with this fixed ear, gain and freq
        // bundle; TestPlayer gets 204 instead.
        if (isPureTone()) {
          Bundle extra = new Bundle();
          extra.putInt("ear", ear);
          extra.putDouble("gain", 0);
          extra.putInt("freq", 8);
          sendCommand(2);
          dispatch(7, extra);
        }
        else sendCommand(204);
      }
      // The next button either starts the right ear pass or, when the test is finished, sends the
      // results.
      if (id == R.id.next) {
        if (isDual() && ear != 2) {
          // continue with the right channel
          ear = 2;
          view.setVisibility(View.INVISIBLE);
          TextView text = findView(R.id.tone_text);
          if (text != null) text.setText(getString(R.string.test_tone_bar_text, getStringRes(R.string.label_right)));
          // reset and disable all child SeekBar components.
          int init = Integer.MIN_VALUE;
          // With the defaults, toProgress(50) = round((50-10)/5) = 8.
          int progress = toProgress(startLevel);
          // Only the first bar in the loop is enabled, even when it has no SeekBar; every later
          // bar is disabled.
          boolean activate = true;
          for (int barId : new int[]{R.id.bar_1, R.id.bar_2, R.id.bar_3, R.id.bar_4, R.id.bar_5, R.id.bar_6, R.id.bar_7}) {
            setBarEnabled(barId, activate);
            Button ok = findView(barId, R.id.ok);
            if (ok != null) {
              // reset initial background resource.
              ok.setBackgroundResource(R.drawable.ic_test_seek_bar_confirm);
            }
            SeekBar seek = findView(barId, R.id.seek);
            if (seek == null) {
              activate = false;
              continue;
            }
            // setProgress here is not a user change, so onSeekChanged ignores it.
            seek.setProgress(progress);
            // The cast relies on the Integer frequency tag set in onViewCreated.
            if (init < 0) init = (int) seek.getTag();
            activate = false;
          }
          // The right ear pass restarts from bar 1 at the start level.
          Bundle data = buildBundle(ear, init, startLevel);
          currentBundle = data;
          selectedBar = R.id.bar_1;
          if (isPureTone()) dispatch(3, data);
          else {
            sendVolumes(data);
            dispatch(206, data);
            // 205 is the same command onStart sends for a TestPlayer.
            sendCommand(205);
          }
        }
        else {
          if (isPureTone()) sendCommand(1);
          // Code -1 marks the final result, which carries the noise argument and a copy of every
          // stored bar bundle.
          final Bundle bundle = obtainBundle(-1);
          bundle.putDouble("noise", getExtra("noise", 0D));
          bundle.putParcelableArrayList("data", new ArrayList<>(this.results));
          sendToFragment(bundle);
        }
      }
    }

    void onSeekChanged(SeekBar seek, int progress, boolean user) {
      if (barReleased) return;
      // Only user drags count; changes made with setProgress during setup or reset are skipped.
      if (!user) return;
      if (seek == null) return;
      // The Integer tag marks a configured bar; hidden bars never receive one.
      if (!(seek.getTag() instanceof Integer)) return;
      // update the gain of the current signal.
      if (currentBundle != null) currentBundle.putDouble("gain", toGain(progress));
      // sent change gain command
      if (isPureTone()) dispatch(3, currentBundle);
      else sendVolumes(currentBundle);
    }

    /** Send volume before playing sound, based on current music volume */
    private void sendVolumes(Bundle args) {
      // The level comes from command 209. When there is no reply, full level 1 is used.
      float mark = 1F; // used when no level is returned
      final Bundle data = getFragment().dispatch(209, args);
      if (data != null) mark = data.getFloat("data");
      Bundle volume = new Bundle();
      // Ear 2 mutes the left side, ear 1 mutes the right, and ear 0 plays both at the same level.
      volume.putFloat("left", ear == 2 ? 0 : mark);
      volume.putFloat("right", ear == 1 ? 0 : mark);
      // sync change both volume settings.
      dispatch(208, volume);
    }

    /**
     * Gains run from 10 to 90 in steps of 5, so progress spans 0..16 and the start level 50 maps
     * to 8.
     */
    private int minGain = 10;
    private int maxGain = 90;
    private int startLevel = 50;
    private int stepSize = 5;

    /**
     * Negative gains map to 0 and gains above max clamp to the max progress. For example, 90 gives
     * (90-10)/5 = 16.
     */
    private int toProgress(double gain) {
      if (gain < 0) return 0;
      if (gain > maxGain) return toProgress(maxGain);
      return BaseUtil.roundToInt((gain -minGain) / stepSize);
    }

    /**
     * This is the inverse of toProgress, clamped to [minGain, maxGain]; for example, progress 3
     * gives 25.
     */
    private double toGain(int progress) {
      if (progress < 0) return 0;
      return Math.max(minGain, Math.min(maxGain, progress * stepSize + minGain));
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container) {
      super.createView(inflater, container);
      return inflater.inflate(R.layout.layout_test_tone_bar, container, false);
    }

    @Override
    void onViewCreated(View view, Bundle state) {
      super.onViewCreated(view, state);
      rootView = view;
      TextView text = view.findViewById(R.id.tone_text);
      text.setText(getString(R.string.test_tone_bar_text, getStringRes(R.string.label_left)));
      final int maxProgress = toProgress(maxGain);
      final int initProgress = toProgress(startLevel);
      // Bars with an index at or beyond the frequency count are hidden; frequencies past the seven
      // bars get no bar.
      final int[] frequency = PresetConfig.getBandFrequencies(2);
      final int numberSeekBar = frequency.length;
      final int[] seekIds = new int[]{R.id.bar_1, R.id.bar_2, R.id.bar_3, R.id.bar_4, R.id.bar_5, R.id.bar_6, R.id.bar_7};

      final ViewClickListener click = new ViewClickListener(this);
      final SeekBarListener seekChange = new SeekBarListener(this);
      final View next = view.findViewById(R.id.next);
      next.setVisibility(View.INVISIBLE);
      next.setOnClickListener(click);

      boolean enable = true;
      float opacity = 1.0f;
      for (int i = 0; i < seekIds.length; i++) {
        View seekLayout = view.findViewById(seekIds[i]);
        if (seekLayout == null) continue;
        if (i >= numberSeekBar) {
          seekLayout.setVisibility(View.GONE);
          continue;
        }
        seekLayout.setAlpha(opacity);
        final Button okButton = seekLayout.findViewById(R.id.ok);
        if (okButton != null) {
          // The plain tag is the bar id that onClick reads back.
          okButton.setTag(seekIds[i]); // bind current bar identifier.
          okButton.setEnabled(enable); // disable until seek bar observed confirm.
          okButton.setOnClickListener(click);
          int nextIdx = i + 1;
          // A second tag keyed by R.id.next holds the following bar id, or null after the last
          // bar.
          okButton.setTag(R.id.next, nextIdx < seekIds.length ? seekIds[nextIdx] : null);
        }

        final SeekBar slider = seekLayout.findViewById(R.id.seek);
        if (slider != null) {
          slider.setTag(frequency[i]); // bind current item frequency.
          slider.setMax(maxProgress);
          slider.setProgress(initProgress);
          slider.setEnabled(enable);
          slider.setOnSeekBarChangeListener(seekChange);
        }
        TextView nameText = seekLayout.findViewById(R.id.text);
        if (nameText != null) nameText.setText(AidUi.helper.formatFrequency(frequency[i]));
        // After the first visible bar, every bar starts disabled and dimmed.
        enable = false;
        opacity = 0.3f;
      }
      // @formatter:on
      ear = isDual() ? 1 : 0;
      // update seek bar first track value.
      // @formatter:off
      Bundle data = buildBundle(ear, frequency[0], startLevel);
      // The first bar becomes active at the start level with the ear just chosen: 1 for the dual
      // left pass, otherwise 0.
      currentBundle = data;
      selectedBar = R.id.bar_1;
      // The first pure tone starts with command 7; later bar changes use command 3.
      if (isPureTone()) dispatch(7, data);
      else {
        sendVolumes(data);
        dispatch(206, data);
        // 203 is the same command ProgressStage.startPlayback sends to a TestPlayer.
        sendCommand(203);
      }
      // @formatter:on
    }

    /**
     * The keys "ear", "freq" and "gain" are the ones read back by onSeekChanged and stored in
     * results.
     */
    private Bundle buildBundle(int ear, int frequency, double gain) {
      Bundle data = new Bundle();
      data.putInt("ear", ear);
      data.putInt("freq", frequency);
      data.putDouble("gain", gain);
      return data;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T findView(int...viewIds) {
      if (barReleased) return null;
      if (viewIds == null) return null;
      View view = rootView;
      if (view == null) return null;
      for (int viewId : viewIds) {
        view = view.findViewById(viewId);
        if (view == null) break;
      }
      return (T) BaseUtil.firstNonNull(view, null);
    }

    @Override
    void onStateChanged(int state, Bundle extra) {
      super.onStateChanged(state, extra);
      // UI changes go through the fragment's runOnUi; nothing happens once the fragment reference
      // is gone.
      post(new ButtonStateRunnable(this, state));
    }

    @Override
    public void recycle() {
      // Setting the flag first makes onClick, onSeekChanged and findView return early from now on.
      if (barReleased) return; barReleased = true;
      if (results != null) results.clear();
      if (currentBundle != null) currentBundle.clear();
      results = null;
      currentBundle = null;
      rootView = null;
      super.recycle();
    }
  }

  /**
   * Shows a run button plus positive and negative answer buttons, hidden at first. One listener
   * serves all three.
   */
  static class TrueFalseStage extends ProgressStage {

    View runButton;
    View positiveButton;
    View negativeButton;

    boolean trueFalseReleased;

    TrueFalseStage(ToneFragment fragment) {
      super(fragment);
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container) {
      super.createView(inflater, container);
      return inflater.inflate(R.layout.layout_test_tone_true_false, container, false);
    }

    @Override
    void onViewCreated(View view, Bundle state) {
      super.onViewCreated(view, state);
      runButton = view.findViewById(R.id.tone_run);
      positiveButton = view.findViewById(R.id.tone_pos);
      negativeButton = view.findViewById(R.id.tone_neg);
      positiveButton.setVisibility(View.INVISIBLE);
      negativeButton.setVisibility(View.INVISIBLE);

      final ToneRunClickListener l = new ToneRunClickListener(this);
      runButton.setOnClickListener(l);
      positiveButton.setOnClickListener(l);
      negativeButton.setOnClickListener(l);
    }

    @Override
    void onStateChanged(int state, Bundle extra) {
      super.onStateChanged(state, extra);
      post(new ToneAlphaRunnable(this, state));
    }

    @Override
    public void recycle() {
      if (trueFalseReleased) return; trueFalseReleased = true;
      runButton = null;
      positiveButton = null;
      negativeButton = null;
      super.recycle();
    }

    @Override
    void onMessage(int what, Bundle extra) {
      // Runs the base handling first (what 3 forwards the tone to the tester), then also posts a
      // UI update for what 3.
      super.onMessage(what, extra);
      if (trueFalseReleased) return;
      if (extra == null) return;
      if (what == 3) post(new ReplayRunnable(this, extra));
    }

  }

  /**
   * Shows a start button, three hidden options and a hidden replay button, all sharing one
   * listener.
   */
  static class TripleStage extends ProgressStage {

    View option1, option2, option3;
    Button startButton;
    Button replayButton;

    boolean started;
    boolean tripleReleased;

    TripleStage(ToneFragment fragment) {
      super(fragment);
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container) {
      super.createView(inflater, container);
      return inflater.inflate(R.layout.layout_test_tone_triple, container, false);
    }

    @Override
    void onViewCreated(View view, Bundle state) {
      super.onViewCreated(view, state);
      startButton = view.findViewById(R.id.tone_0);
      option1 = view.findViewById(R.id.tone_1);
      option2 = view.findViewById(R.id.tone_2);
      option3 = view.findViewById(R.id.tone_3);
      replayButton = view.findViewById(R.id.tone_replay);
      startButton.setText(R.string.label_start);
      option1.setVisibility(View.INVISIBLE);
      option2.setVisibility(View.INVISIBLE);
      option3.setVisibility(View.INVISIBLE);
      replayButton.setVisibility(View.INVISIBLE);

      final ToneClickListener l = new ToneClickListener(this);
      startButton.setOnClickListener(l);
      option1.setOnClickListener(l);
      option2.setOnClickListener(l);
      option3.setOnClickListener(l);
      replayButton.setOnClickListener(l);
    }

    /**
     * Tester commands are mapped to one of two indicator actions: 4/5 in pure tone mode, 306/307
     * otherwise. Any other command posts nothing.
     */
    @Override
    void onPreCommand(int command, Bundle extra) {
      super.onPreCommand(command, extra);
      int action = Integer.MIN_VALUE;
      if (isPureTone()) {
        if (command == 4) action = 4;
        if (command == 5) action = 5;
      }
      else {
        if (command == 306) action = 4;
        if (command == 307) action = 5;
      }
      if (action == 4)  post(new ShowIndicatorRunnable(this, action, extra));
      if (action == 5) post(new HideIndicatorRunnable(this, action, extra));
    }

    @Override
    void onStateChanged(int state, Bundle extra) {
      super.onStateChanged(state, extra);
      post(new ToneButtonsRunnable(this, state));
    }

    @Override
    public void recycle() {
      if (tripleReleased) return; tripleReleased = true;
      startButton = null;
      option1 = null;
      option2 = null;
      option3 = null;
      replayButton = null;
      super.recycle();
    }

  }

  /**
   * Has no overrides, so it creates no view and only gets the base state handling.
   */
  private static class PlainStage extends ToneStage {

    PlainStage(ToneFragment fragment) {
      super(fragment);
    }

  }

  /**
   * Owns a HearingTest player built from the band frequencies. It reports progress and the final
   * result to the fragment and supports going back.
   */
  abstract static class ProgressStage extends ToneStage {

    private HearingTest player;
    TextView toneText;
    ImageView toneImage;
    RadioGroup progressGroup;

    private long startTime;

    boolean progressReleased;

    ProgressStage(ToneFragment fragment) {
      super(fragment);
      ArrayList<Integer> hertz = new ArrayList<>();
      for (int freq : PresetConfig.getBandFrequencies(2)) {
        hertz.add(freq);
      }
      // @formatter:off
      Bundle extra = fragment.getArguments();
      // Type is read again from the arguments, not from the fragment field. A missing value gives
      // MIN_VALUE, so isMultiple is false.
      int type = extra != null ? extra.getInt("type", Integer.MIN_VALUE) : Integer.MIN_VALUE;
      Bundle args = new Bundle();
      args.putBoolean("isGoBack", true);
      // This uses the dual flag the ToneStage constructor just copied from the fragment.
      args.putBoolean("isDual", isDual());
      args.putBoolean("isStep5Decibel", true);
      args.putBoolean("isMultiple", type == 8);
      args.putIntegerArrayList("freq", hertz);
      // @formatter:on
      player = new HearingTest(args);
      player.setListener(new ReplyDispatcher(this));
    }

    @Override
    void onViewCreated(View view, Bundle state) {
      super.onViewCreated(view, state);
      toneText = view.findViewById(R.id.tone_text);
      toneImage = view.findViewById(R.id.tone_image);
      progressGroup = view.findViewById(R.id.tone_progress);
      // @formatter:off
      if (toneImage != null && !isDual()) toneImage.setImageResource(R.drawable.ic_test_ear_all);
      // @formatter:on
    }

    @Override
    void onStateChanged(int state, Bundle extra) {
      super.onStateChanged(state, extra);
      post(new ToneStateRunnable(this, state, extra));
    }

    @Override
    public void recycle() {
      if (progressReleased) return; progressReleased = true;
      if (player != null) player.recycle();
      player = null;
      progressGroup = null;
      toneText = null;
      toneImage = null;
      super.recycle();
    }

    /**
     * what 3 sends a copy of the tone to the tester (3 for pure tone, else 206). what 2 checks a
     * progress button, for example index 0 gives "tone_progress_1". what 4 sends the final result.
     */
    void onMessage(int what, Bundle extra) {
      if (what == 3) {
        dispatch(isPureTone() ? 3 : 206, new Bundle(extra));
      }
      if (what == 2) {
        if (progressGroup == null) return;
        int level = extra.getInt("index", Integer.MIN_VALUE);
        if (level < 0) return;
        int id = this.getResourceId("tone_progress_" + (level + 1));
        if (id == 0) return;
        post(new CheckSelectRunnable(this, id));
      }
      if (what == 4) {
        // test done, send the result
        if (isPureTone()) sendCommand(1);
        Bundle bundle = obtainBundle(-1);
        bundle.putDouble("noise", getExtra("noise", 0D));
        // spendTime is 0 when startPlayback never ran.
        bundle.putLong("spendTime", (this.startTime > 0 ? TimeUtils.nowMillis() - this.startTime : 0));
        bundle.putParcelableArrayList("data", extra.getParcelableArrayList("data"));
        sendToFragment(bundle);
      }
    }

    void sendToPlayer(int reply) {
      // Replies are dropped after release or when no player exists.
      if (progressReleased) return;
      if (player == null) return;
      player.reply(reply);
    }

    /**
     * Back is refused after release and while waiting for the user to start; otherwise it depends
     * on the player having a previous step.
     */
    @Override
    boolean canGoBack() {
      super.canGoBack();
      if (progressReleased) return false;
      if (isWaiting()) return false;
      return player.previous() > -1;
    }

    /**
     * The start time is recorded here for spendTime, and a TestPlayer also gets command 203.
     */
    void startPlayback() {
      if (progressReleased) return;
      if (player == null) return;
      player.start();
      this.startTime = TimeUtils.nowMillis();
      // @formatter:off
      if (!isPureTone()) sendCommand(203);
      // @formatter:on
    }

  }

  /**
   * Base for every stage. It holds copied mode flags and a weak fragment link. Each helper returns
   * null, 0 or a default once the fragment is gone or the stage is recycled.
   */
  abstract static class ToneStage implements Recyclable {

    private boolean released;

    /**
     * Weak, so the stage does not keep the fragment alive; cleared on recycle.
     */
    private WeakReference<ToneFragment> fragmentReference;
    private boolean pureTone;
    private boolean dual;
    /**
     * Makes command 302 forward the code 2 bundle only once per stage.
     */
    private boolean sentRequest;

    /**
     * Set by state 1 and cleared by state 2; it blocks canGoBack.
     */
    private boolean waiting;

    /**
     * The flags are copied once here, so later changes to the fragment's fields do not reach this
     * stage.
     */
    ToneStage(ToneFragment fragment) {
      fragmentReference = new WeakReference<>(fragment);
      pureTone = fragment.isPureTone();
      dual = fragment.isDual();
    }

    int getResourceId(String s) {
      final Fragment f = getFragment();
      if (f == null) return 0;
      final Context context = f.getContext();
      if (context == null) return 0;
      // getIdentifier returns 0 for an unknown name, and callers treat 0 as not found.
      return f.getResources().getIdentifier(s, "id", context.getPackageName());
    }

    Bundle dispatch(int cmd, Bundle extra) {
      final ToneFragment f = getFragment();
      return f == null ? null : f.dispatch(cmd, extra);
    }

    View createView(LayoutInflater inflater, ViewGroup container) {
      return null;
    }

    <T> T getExtra(String name, T defaults) {
      final Fragment f = getFragment();
      if (f == null) return defaults;
      Bundle extra = f.getArguments();
      if (extra == null) return defaults;
      // The stored value is returned as T without a check, so a value of the wrong type fails at
      // the caller.
      return BaseUtil.firstNonNull(extra.get(name), defaults);
    }

    String getString(int res, Object... args) {
      final Fragment f = getFragment();
      return f == null ? null : f.getString(res, args);
    }

    void sendToFragment(Bundle extra) {
      final ToneFragment f = getFragment();
      if (f != null) f.onBundleReceived(extra);
    }

    void onViewCreated(View view, Bundle state) {

    }

    void post(Runnable r) {
      final ToneFragment f = getFragment();
      if (f != null) f.runOnUi(r);
    }

    /**
     * In pure tone mode only command 3 is forwarded, wrapped in a code 1 bundle. Otherwise only
     * the first 302 is forwarded.
     */
    void onPreCommand(int cmd, Bundle extra) {
      // forward event to the fragment in PureTone mode
      if (isPureTone()) {
        if (cmd == 3) {
          final Bundle bundle = obtainBundle(1);
          bundle.putBundle("data", extra);
          sendToFragment(bundle);
        }
        return;
      }
      if (cmd == 302) {
        if (sentRequest) return; sentRequest = true;
        sendToFragment(obtainBundle(2));
      }
    }

    /**
     * State 3 sends command 1. State 1 starts waiting. State 2 ends waiting and, in pure tone
     * mode, sends command 4 unless this is the triple stage.
     */
    void onStateChanged(int state, Bundle extra) {
      if (state == 3) {
        sendCommand(1);
      }
      if (state == 1) waiting = true;
      if (state == 2) {
        waiting = false;
        if (isPureTone()) {
          if (!(this instanceof TripleStage)) sendCommand(4);
        }
      }
    }

    @Override
    public void recycle() {
      // Recycling is idempotent; after it, getFragment returns null, so every helper becomes a
      // no-op.
      if (released) return; released = true;
      if (fragmentReference != null) fragmentReference.clear();
      fragmentReference = null;
    }

    Bundle obtainBundle(int code) {
      ToneFragment f = getFragment();
      // The bundle comes from the fragment's createArgs with this code, or null when detached.
      return f == null ? null : f.createArgs(code);
    }

    Bundle sendCommand(int cmd) {
      return dispatch(cmd, null);
    }

    ToneFragment getFragment() {
      return released || fragmentReference == null ? null : fragmentReference.get();
    }

    String getStringRes(int res) {
      final Fragment f = getFragment();
      return f == null ? null : f.getString(res);
    }

    /**
     * Indicate of current testing component is {@link PureTone}
     *
     * @return {@code true} if the test runs with the pure tone tester.
     */
    boolean isPureTone() {
      return pureTone;
    }

    /**
     * @return {@code true} if hearing test runs in dual channel mode
     */
    boolean isDual() {
      return dual;
    }

    /** @return true if the player is waiting signal from user to start test. */
    boolean isWaiting() {
      return waiting;
    }

    /**
     * Stages that don't override this never allow going back, so isRetained stays false for them.
     */
    boolean canGoBack() {
      return false;
    }

  }

}
