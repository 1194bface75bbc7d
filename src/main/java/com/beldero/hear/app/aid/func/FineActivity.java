/*
 * Edits the band gains of the eqLeft or eqRight list inside the haUserEqAndPreGain property, using
 * up to 16 seek bars that show one page of bands at offset 0 or 16. onCreate finds the
 * fine_band_1..16 views, attaches BandSeekListener, EarCheckListener and NavClickListener, then
 * calls applyEq to fill the bars. applyStoredEq is the only path that loads stored gains into the
 * bars; it runs at startup, on ear or page change, and through DeferredEqRunnable when the
 * property changes. Lifting a bar writes its gain into the stored list, and copies of both sides
 * are sent as command 45. After onDestroy sets released, the label, load, save and property
 * handlers return early.
 */
package com.beldero.hear.app.aid.func;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldero.hear.app.aid.EqBundleUtils;
import com.beldero.hear.app.aid.base2.BaseActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import app.audio.AudioParamsSpec;
import app.util.BaseUtil;
import app.util.ListCopier;
import app.util.ValueCodec;

import java.util.ArrayList;

public class FineActivity extends BaseActivity {
  private boolean released;
  /**
   * Stored list index of the first bar on the page, either 0 or 16; bar i shows list entry
   * pageOffset + i.
   */
  private int pageOffset;
  /**
   * Container view ids found in onCreate, in fine_band_1..16 order; bands with a missing id or
   * seek bar are skipped, so positions can shift.
   */
  private ArrayList<Integer> bandIds;
  /**
   * When false, the ear selector is hidden and fixed to left, and saving the left ear copies left
   * onto right.
   */
  private boolean dualMode;

  void onEarChanged (int groupId, int checkedId) {
    if (groupId == R.id.fine_ear) {
      Bundle properties = getProperties();
      if (properties == null) return;

      // The right button stores ear 2 and any other button stores 1, which matches the default of
      // 1 used by getPropertyOr("ear", 1).
      properties.putInt("ear", checkedId == R.id.fine_right ? 2 : 1);
      applyEq();
    }
  }

  void updateLabel (SeekBar seekBar, int progress) {
    // The tag is the band container id set in onCreate, so the label is looked up under that
    // container.
    if (released || seekBar.getId() != R.id.seek_bar) return;
    Object tag = seekBar.getTag();
    if (!(tag instanceof Integer)) return;

    int baseId = ((Integer) tag).intValue();
    TextView label = (TextView) findViewByIds(baseId, R.id.text_top);
    if (label == null) return;
    // progress is the band gain shifted up by 16
    label.setText(String.valueOf(progress - 16));
  }

  private void logEqProperty (String title, ArrayList<AudioParamsSpec> eqProperty) {
  }

  /**
   * Gives the stored list index of the bar: its position in bandIds plus pageOffset. It returns
   * -1, with no offset added, when the bar is null, untagged or not in bandIds. Example: the third
   * bar on page two gives 2 + 16 = 18.
   */
  private int bandIndex (SeekBar seekBar) {
    if (seekBar == null) return -1;
    Object tag = seekBar.getTag();
    int index = tag instanceof Integer ? bandIds.indexOf((Integer)tag) : -1;
    return index >= 0 ? index + pageOffset : index;
  }

  void applyStoredEq (String property, int state) {
    if (released) return;
    if (!"haUserEqAndPreGain".equals(property)) return;

    Bundle gains = null;
    // Gains are read only in states 1 and 4; applyEq passes 2 when disconnected, so the bars end up
    // dimmed and disabled.
    if (state == 1 || state == 4) gains = (Bundle) getProperty(property);
    // Null gains come from either a state other than 1 or 4 or a missing property; all bars are
    // then dimmed to 0.3 alpha and disabled before returning.
    final boolean disabled = gains == null;
    float alpha = disabled ? 0.3f : 1f;
    for (int id : bandIds) {
      View band = findViewByIds(id, R.id.seek_bar);
      if (band == null) continue;
      band.setAlpha(alpha);
      band.setEnabled(!disabled);
    }
    if (disabled) return;

    int ear = getPropertyOr("ear", 1).intValue();
    RadioGroup group = findViewById(R.id.fine_ear);
    // RadioGroup.check does nothing if that button is already checked; otherwise EarCheckListener
    // fires, stores the same ear and runs applyEq again.
    group.check(ear == 2 ? R.id.fine_right : R.id.fine_left);

    final String key = ear == 2 ? "eqRight" : "eqLeft";
    final ArrayList<AudioParamsSpec> eqProperty = gains.getParcelableArrayList(key);
    if (eqProperty == null) return;
    int eqSize = eqProperty.size();
    int sampleRate = getSampleRate();
    // Stops at the end of the list; for example, a 20-entry list on page two fills bars 0..3 with
    // entries 16..19 and leaves the other bars as they were.
    for (int i = 0; i < bandIds.size(); i++) {
      int index = pageOffset + i;
      if (index >= eqSize) break;
      AudioParamsSpec band = eqProperty.get(index);
      if (band == null) continue;

      int id = bandIds.get(i);
      SeekBar bar = (SeekBar) findViewByIds(id, R.id.seek_bar);
      if (bar == null) continue;
      // Rounded gain shifted by 16 and clamped to the bar's range: a gain of -3 gives progress 13,
      // and 20 gives 36, which is clamped to 31.
      int progress = BaseUtil.roundToInt(band.getGain()) + 16;
      bar.setProgress(Math.max(0, Math.min(bar.getMax(), progress)));
      adjustSeekBar(bar);

      // The bottom label comes from the stored list index and the sample rate, not from the bar's
      // position on the page.
      String label = String.valueOf(ValueCodec.scaleByRatio(index, sampleRate));
      ((TextView) findViewByIds(id, R.id.text_bottom)).setText(label);
    }

    logEqProperty("setProperty: fineEQ=", eqProperty);
  }

  /**
   * Writes the released bar's gain into the stored list in place, then sends both sides. It needs
   * the property and the current ear's list to exist.
   */
  void saveBandGain (SeekBar seekBar) {
    if (released) return;
    final Bundle gains = (Bundle) getProperty("haUserEqAndPreGain");
    if (gains == null) return;

    int ear = getPropertyOr("ear", 1).intValue();
    String key = ear == 2 ? "eqRight" : "eqLeft";
    ArrayList<AudioParamsSpec> eqProperty = gains.getParcelableArrayList(key);
    if (eqProperty == null) return;
    int index = bandIndex(seekBar);
    if (index >= eqProperty.size()) return;
    AudioParamsSpec band = eqProperty.get(index);
    if (band == null) return;
    // Undoes the +16 shift: progress 13 stores a gain of -3.
    band.setGain(seekBar.getProgress() - 16);
    logEqProperty("onSeekStop: fineEQ=", eqProperty);

    // Without dual mode, an edit to the left ear is copied onto the right channel by
    // EqBundleUtils.syncChannels before sending.
    if (!dualMode && ear == 1) {
      log("onStopTrackingTouch: force [Right-EQ&PreGain] replace with [Left-EQ&PreGain] !");
      EqBundleUtils.syncChannels(gains);
    }

    sendEqSettings(gains);
  }

  /**
   * Builds a new bundle with mode=true, ListCopier copies of both eq lists and both pre-gain ints,
   * then sends it as command 45. Bundle.getInt returns 0 for a missing pre-gain key.
   */
  private void sendEqSettings (Bundle gains) {
    if (released || gains == null) return;
    Bundle bundle = new Bundle();
    bundle.putBoolean("mode", true);
    final String[] sideKeys = {"eqLeft", "eqRight"};
    for (String key : sideKeys) bundle.putParcelableArrayList(key, ListCopier.copyList(gains.getParcelableArrayList(key)));
    final String[] gainKeys = {"userPreGainLeft", "userPreGainRight"};
    for (String key : gainKeys) bundle.putInt(key, gains.getInt(key));
    sendCommandResult(45, bundle);
  }

  /**
   * The prev/next radio states are updated first, even when the page does not change; bars reload
   * only when pageOffset actually changes.
   */
  private void setPage (boolean prev) {
    View control = findViewById(R.id.fine_prev);
    if (control != null) ((RadioButton) control).setChecked(prev);
    control = findViewById(R.id.fine_next);
    if (control != null) ((RadioButton) control).setChecked(!prev);

    if (prev) {
      if (pageOffset == 0) return;
      pageOffset = 0;
    } else {
      if (pageOffset == 16) return;
      pageOffset = 16;
    }
    applyEq();
  }

  /**
   * The checks are separate ifs; the ids differ, so at most one action runs.
   */
  final void onButtonClick (int id) {
    if (id == R.id.fine_prev) setPage(true);
    if (id == R.id.fine_next) setPage(false);
    if (id == R.id.fine_confirm) onBackPressed();
  }

  /**
   * Falls back to 44100 when haInformation or its sampleRate entry is missing.
   */
  private int getSampleRate () {
    Bundle hearingAid = (Bundle) getProperty("haInformation");
    return hearingAid != null ? hearingAid.getInt("sampleRate", 44100) : 44100;
  }

  private void applyEq () {
    applyStoredEq("haUserEqAndPreGain", isDeviceConnected() ? 4 : 2);
  }

  @Override
  protected void onPropertyChanged (String property, int state) {
    super.onPropertyChanged(property, state);
    if (released) return;

    if ("haUserEqAndPreGain".equals(property)) {
      // Posted through runOnUiThread because applyStoredEq changes views; runOnUiThread runs it at
      // once when already on the UI thread.
      runOnUiThread(new DeferredEqRunnable(this, property, state));
    }
  }

  @Override
  protected void onDeviceEvent (int code, Bundle params) {
    super.onDeviceEvent(code, params);
    if (code == -30) super.onDeviceEvent(code, params);
  }

  @Override
  protected void setupContent () {
    super.setupContent();
    setContentView(R.layout.activity_layout_fine);
  }

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    bandIds = new ArrayList<Integer>();
    dualMode = EqBundleUtils.isDual(getIntent(), true);
    log("onCreate: _dualOpt=" + dualMode);

    BandSeekListener seek = new BandSeekListener(this);
    for (int i = 1; i <= 16; i++) {
      // getIdentifier returns 0 for a name absent from resources, and such bands are skipped.
      int id = getResources().getIdentifier(
        "fine_band_" + i, "id", getPackageName()
      );
      if (id == 0) continue;

      SeekBar bar = (SeekBar) findViewByIds(id, R.id.seek_bar);
      if (bar == null) continue;
      bandIds.add(id);

      // The container id is stored as the tag so updateLabel and bandIndex can map the bar back to
      // its band.
      bar.setTag(id);
      bar.setOnSeekBarChangeListener(seek);
      // band gains -16..15 map to progress 0..31
      bar.setMax(31);
      // Progress 16 is gain 0, the value shown until applyEq loads stored gains.
      bar.setProgress(16);

      TextView top = (TextView) findViewByIds(id, R.id.text_top);
      if (top != null) top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
      TextView bottom = (TextView) findViewByIds(id, R.id.text_bottom);
      if (bottom != null) bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }

    RadioGroup group = findViewById(R.id.fine_ear);
    group.setOnCheckedChangeListener(new EarCheckListener(this));
    NavClickListener listener = new NavClickListener(this);
    for (int id : new int[]{R.id.fine_confirm, R.id.fine_prev, R.id.fine_next}) {
      View control = findViewById(id);
      if (control != null) control.setOnClickListener(listener);
    }

    // Checking left here fires EarCheckListener, which stores ear 1 and runs applyEq before the
    // group is hidden.
    if (!dualMode) {
      group.check(R.id.fine_left);
      group.setVisibility(View.GONE);
    }
    applyEq();
  }

  @Override
  protected void onDestroy () {
    // Guards against a second call; released is set before super.onDestroy so that runnables
    // posted later return early.
    if (released) return;
    released = true;

    if (bandIds != null) bandIds.clear();
    bandIds = null;

    super.onDestroy();
  }
}
