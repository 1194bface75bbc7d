/*
 * Shows a hearing-test result on a chart, choosing one of two holders from the "type" argument: 5
 * gives a photo result with an image and text, and any other value gives a tone result with age
 * and gender inputs. The fragment creates the holder in onCreateView, binds it in onViewCreated
 * and recycles it in onDestroy. Each holder holds the fragment only weakly. It reports user
 * actions by building a bundle with a what code (1 submit, 2 retake, 3 explain, 4 when an upload
 * begins) and passing it to the fragment's onBundleReceived. The tone holder can also upload the
 * records as an audiogram when a network is available.
 */
package com.beldero.hear.app.aid.test;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.codec.Recyclable;
import app.hearing.request.AudiogramSubmitter;
import app.util.BaseUtil;
import app.util.BitmapLoader;
import app.util.EqualizerUtils;
import app.util.ParseUtil;

import com.beldero.hear.app.aid.PresetConfig;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import com.beldero.hear.lib.view.audio.chart.ChartView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ResultFragment extends BaseFragment {

    /**
     * Set in onCreateView and cleared in onDestroy after recycling; onViewCreated binds nothing
     * while it is null.
     */
    private ResultHolder activeHolder;

    @Override
    public void onDestroy() {
        if (null != activeHolder) {
            // Recycling releases the chart, the records list and any photo bitmap the holder
            // decoded itself.
            activeHolder.recycle();
        }
        activeHolder = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Bundle arguments = getArguments();
        // Missing arguments and a missing "type" key both fall back to 9, which selects the tone
        // holder, since only 5 picks the photo holder.
        final int type = null == arguments ? 9 : arguments.getInt("type", 9);

        if (5 == type) {
            activeHolder = new PhotoResultHolder(this);
        } else {
            activeHolder = new ToneResultHolder(this);
        }

        // The base createView returns null, so each subclass inflates its own layout without
        // attaching it to the container.
        return activeHolder.createView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ResultHolder holder = activeHolder;
        if (null == holder) return;
        final Bundle arguments = getArguments();
        // Arguments may be null; bindView still wires the buttons and stops before reading any
        // data.
        holder.bindView(view, arguments);
    }

    /**
     * Static, so it reaches the fragment only through the base class's weak reference.
     */
    static class PhotoResultHolder extends ResultHolder {

        private ImageView resultImage;
        /**
         * Separate from the base flag, so this class's cleanup runs once before it hands on to
         * super.recycle.
         */
        private boolean destroyed;

        PhotoResultHolder(ResultFragment fragment) {
            super(fragment);
        }

        @Override
        View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_result_photo, container, false);
        }

        @Override
        void bindView(@Nullable View baseView, @Nullable Bundle arg) {
            super.bindView(baseView, arg);

            if (null == baseView) return;

            final View explain = baseView.findViewById(R.id.result_explain);
            // There is no null check here, so the photo layout must contain result_explain.
            explain.setOnClickListener(new ExplainClickListener(this));

            if (null == arg) return;
            final TextView text = baseView.findViewById(R.id.result_text);
            text.setText(arg.getString("text"));

            resultImage = baseView.findViewById(R.id.result_image);
            loadImage(arg.getString("image"));
        }

        @Override
        public void recycle() {
            if (destroyed) return;
            destroyed = true;

            // The tag holds a path only after loadImage has decoded and set a bitmap, so only
            // bitmaps this holder created are recycled.
            if (null != resultImage && resultImage.getTag() instanceof String) {
                Drawable drawable = resultImage.getDrawable();
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // The bitmap is detached from the view before it is recycled, so the view never
                // draws a recycled bitmap.
                resultImage.setImageBitmap(null);
                if (null != bitmap) {
                    bitmap.recycle();
                }
            }
            resultImage = null;

            super.recycle();
        }

        private void loadImage(String path) {
            if (null == resultImage) return;
            if (TextUtils.isEmpty(path)) return;
            final Bitmap image = BitmapLoader.decodeSampledBitmap(path, 1);
            // A failed decode leaves both the image and the tag untouched, so recycle later skips
            // the view.
            if (null == image) return;
            resultImage.setImageBitmap(image);
            resultImage.setTag(path);
        }
    }

    /**
     * An inner, non-static class because submit reads the label strings through
     * ResultFragment.this.
     */
    class ToneResultHolder extends ResultHolder implements View.OnFocusChangeListener {

        EditText ageInput;
        TextView genderText;
        private RadioGroup genderGroup;

        /**
         * This flag shadows the base class's flag; each guards its own cleanup.
         */
        boolean destroyed;

        ToneResultHolder(ResultFragment fragment) {
            super(fragment);
        }

        @Override
        View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
            super.createView(inflater, container);
            return inflater.inflate(R.layout.layout_test_result_tone, container, false);
        }

        @Override
        void bindView(@Nullable View baseView, @Nullable Bundle arg) {
            super.bindView(baseView, arg);

            if (null == baseView) return;
            ageInput = baseView.findViewById(R.id.result_age);
            genderText = baseView.findViewById(R.id.edit_id);
            genderText.setOnClickListener(new GenderClickListener(this));
            // setFilters replaces any filters the layout already set on ageInput.
            ageInput.setFilters(new InputFilter[]{new DotRemovingFilter(this)});
            ageInput.addTextChangedListener(new RangeTextWatcher(this));
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                genderText.setInputType(InputType.TYPE_NULL);  // Disable soft input
            }
        }

        @Override
        public void recycle() {
            if (destroyed) return;
            destroyed = true;
            ageInput = null;
            genderGroup = null;
            super.recycle();
        }

        @Override
        void submit() {
            final ArrayList<Bundle> data = getRecords();
            final ResultFragment fragment = getFragment();
            // Without a fragment, records or a network connection, it falls back to the plain
            // submit, which delivers what code 1 with a copy of the records.
            if (null == fragment || (null == data) || !BaseUtil.isNetworkConnected(fragment.getContext())) {
                super.submit();
                return;
            }
            // The gender text must equal one of the two localized labels exactly: male gives 0 and
            // female gives 1, and any other text leaves validGender false.
            boolean validGender = genderText.getText().toString().equals(ResultFragment.this.getString(R.string.label_male));
            int gender = 0;
            if (!validGender) {
                validGender = genderText.getText().toString().equals(ResultFragment.this.getString(R.string.label_female));
                gender = 1;
            }
            final String ageStr = ageInput.getText().toString().trim();
            // MIN_VALUE marks an unparsable age, such as an empty or non-numeric field; that case
            // also falls back to the plain submit.
            final int age = ParseUtil.parseIntOr(ageStr, Integer.MIN_VALUE);

            if (Integer.MIN_VALUE == age || !validGender) {
                super.submit();
                return;
            }

            final AudiogramSubmitter submitter = new AudiogramSubmitter();
            submitter.setListener(new UploadResultListener(this, submitter));

            double noise = 0;
            int spendTime = 0;
            final Bundle arguments = fragment.getArguments();
            if (null != arguments) {
                noise = arguments.getDouble("noise");
                // spendTime is stored in milliseconds and sent in whole seconds, so 95500 becomes
                // 95.
                spendTime = (int) (arguments.getLong("spendTime") / 1000);
            }

            final ArrayList<Bundle> leftEar = new ArrayList<>();
            final ArrayList<Bundle> rightEar = new ArrayList<>();
            for (final Bundle record : data) {
                if (null == record) continue;
                final int ear = record.getInt("ear");
                // Ear 2 counts as right. Every other value, including a missing key that reads as
                // 0, goes to the left list.
                if (2 == ear) {
                    rightEar.add(record);
                } else {
                    leftEar.add(record);
                }
            }
            final Bundle args = new Bundle();
            args.putInt("Age", age);
            args.putDouble("Noise", noise);
            args.putInt("AudiogramVer", 3);
            args.putInt("SpendTime", spendTime);
            args.putBoolean("IsAddRecord", true);
            args.putString("VendorCode", PresetConfig.getUuid());
            args.putParcelableArrayList("LeftEar", leftEar);
            // When no record is marked right, the left list is sent for both ears.
            args.putParcelableArrayList("RightEar", rightEar.isEmpty() ? leftEar : rightEar);
            args.putInt("Gender", 0 == gender ? 0 : 1);

            final String json = AudiogramSubmitter.toAudiogramJson(args);
            // What code 4 is delivered to the fragment before the upload request starts.
            final Bundle bundle = createBundle(4);
            deliver(bundle);

            final Bundle msg = new Bundle();
            msg.putString("data", json);
            submitter.perform(4, msg);
        }
    }

    /**
     * The shared base class. It keeps the sorted records, draws them on the chart and builds the
     * bundles that report actions. After recycle, getFragment returns null, so deliver, post and
     * createBundle do nothing.
     */
    abstract static class ResultHolder implements Recyclable {

        /**
         * Read from the "type" argument and written into every bundle from createBundle; it stays
         * MIN_VALUE when the fragment has no arguments.
         */
        int type = Integer.MIN_VALUE;
        private ArrayList<Bundle> records;
        private WeakReference<ResultFragment> holderRef;
        private boolean destroyed;
        private ChartView chart;

        ResultHolder(ResultFragment fragment) {
            holderRef = new WeakReference<>(fragment);
            final Bundle arguments = fragment.getArguments();
            if (null != arguments) {
                type = arguments.getInt("type", type);
            }
        }

        View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
            return null;
        }

        void deliver(Bundle msg) {
            final ResultFragment fragment = getFragment();
            if (null != fragment) {
                fragment.onBundleReceived(msg);
            }
        }

        void bindView(@Nullable View baseView, @Nullable Bundle arg) {
            if (null == baseView) return;
            { // init click-listener
                // One listener serves both buttons, and either button may be absent from a layout.
                final ResultActionListener clickListener = new ResultActionListener(this);
                @Nullable View btn = baseView.findViewById(R.id.save);
                if (null != btn) {
                    btn.setOnClickListener(clickListener);
                }
                btn = baseView.findViewById(R.id.retake);
                if (null != btn) {
                    btn.setOnClickListener(clickListener);
                }
            }
            if (null == arg) return;

            // Records are sorted by ear before they are stored and charted. A null or empty list
            // leaves records null and the chart unset.
            final ArrayList<Bundle> list = EqualizerUtils.sortByEar(arg.getParcelableArrayList("data"));
            if ((null == list) || list.isEmpty()) return;

            records = list;
            chart = baseView.findViewById(R.id.result);
            if (null == chart) return;

            ArrayList<Double> axis = new ArrayList<>();
            // The axis begins and ends with a null entry around the distinct frequencies in
            // first-seen order. For example, records at 500, 1000 and 500 give [null, 500.0,
            // 1000.0, null].
            axis.add(null);
            for (final Bundle bundle : list) {
                if (null == bundle) continue;
                double frequency = bundle.getInt("freq");
                if (!axis.contains(frequency)) {
                    axis.add(frequency);
                }
            }
            axis.add(null);
            chart.setScaleX(axis);
            // Passes -10, 110 and 5 as the range, and turns off touch and the level and ear hints.
            chart.setRange(-10, 110, 5);
            chart.setData(list);
            chart.setTouch(false);
            chart.setHintLevel(false);
            chart.setHintEar(false);
            // Photo results (type 5) use chart mode 1; tone results use mode 0.
            chart.setMode(5 == type ? 1 : 0);

            final ResultFragment fragment = getFragment();
            final Resources resources = null == fragment ? null : fragment.getResources();
            if (null != resources) {
                chart.setLevelColor(resources.getIntArray(R.array.test_result_chart_view_level_colors));
            }
        }

        /**
         * Runs the command on the UI thread through the fragment. It drops the command after
         * recycle, when the command is null or when the fragment is gone.
         */
        void post(Runnable command) {
            if (destroyed) return;
            if (null == command) return;
            final ResultFragment fragment = getFragment();
            if (null == fragment) return;
            fragment.runOnUi(command);
        }

        @Override
        public void recycle() {
            // Clears the list itself, not just the field, then drops the reference and destroys
            // the chart; later calls do nothing.
            if (destroyed) return;
            destroyed = true;
            if (null != records) {
                records.clear();
            }
            if (null != holderRef) {
                holderRef.clear();
            }

            if (null != chart) {
                chart.destroy();
            }
            records = null;
            holderRef = null;
            chart = null;
        }

        Bundle createBundle(int what) {
            final ResultFragment fragment = getFragment();
            // Returns null when the fragment is gone, and also when createArgs yields nothing.
            if (null == fragment) return null;

            final Bundle bundle = fragment.createArgs(what);
            if (null == bundle) return null;

            bundle.putInt("type", type);
            if (what == 1) {
                final ArrayList<Bundle> list = records;
                // Only what code 1 carries the records. They go in a new list, so clearing records
                // in recycle does not empty the list already handed over.
                bundle.putParcelableArrayList("data", null == list ? null : new ArrayList<>(list));
            }

            return bundle;
        }

        void retake() {
            final Bundle bundle = createBundle(2);
            deliver(bundle);
        }

        void submit() {
            final Bundle bundle = createBundle(1);
            deliver(bundle);
        }

        ArrayList<Bundle> getRecords() {
            return records;
        }

        ResultFragment getFragment() {
            // Null once the holder is recycled or the fragment has been garbage-collected.
            return destroyed ? null : (null == holderRef ? null : holderRef.get());
        }
    }
}
