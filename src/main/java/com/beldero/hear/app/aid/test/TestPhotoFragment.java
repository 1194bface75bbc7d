/*
 * Estimates hearing from a photo. It captures a camera photo, shrinks it, sends its path to a
 * face-detection request and turns the first face's age, gender and strongest emotion into a
 * result. takePhoto stores a file URI and starts the camera with request code 1; onActivityResult
 * then compresses the file and calls detectFace, which shows progress and sends the request.
 * Response text enters through deliverData, and parseFaceResponse hides progress, then shows
 * either a failure toast or the result. showResult builds per-ear band gains and a text summary
 * and hands them to onBundleReceived as a type 5 message.
 */
package com.beldero.hear.app.aid.test;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.hearing.request.FaceDetector;
import app.util.BaseUtil;
import app.util.BitmapLoader;
import app.util.HearingProfile;

import com.beldero.hear.app.aid.PresetConfig;
import com.beldero.hear.app.aid.base2.BluetoothFragment;
import com.beldero.hear.app.aid.AidUi;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestPhotoFragment extends BluetoothFragment {

    /**
     * Kept as a file URI even when the camera receives a content URI, because compressPhoto and
     * showResult read its file path; it is replaced by the compressed file's URI, or by null.
     */
    private Uri photoUri = null;

    private FaceDetector faceService = null;
    private String emotion;
    private boolean isMale = false;
    /**
     * NaN until a face response supplies an age; showResult truncates it to whole years, so 34.7
     * shows as 34.
     */
    private double age = Double.NaN;

    private boolean destroyed;

    final void takePhoto() {
        final Activity activity = this.activity;
        if (null == activity) return;
        final Context context = activity.getApplicationContext();

        final File outFile = createPhotoFile();
        if (null == outFile) return;

        photoUri = Uri.fromFile(outFile);
        // From API 24 on, the camera gets a content URI from the FileProvider registered under the
        // package name plus ".fileProvider"; earlier versions get the plain file URI.
        final Uri outUri = !needsFileProvider()
                ? photoUri
                : FileProvider.getUriForFile(context, context.getPackageName()
                + ".fileProvider", outFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // only the default branch is taken
        switch (0) {
            default:
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent, 1);
                break;
            case 1:
                startActivity(intent);
                break;
            case 2:
                startActivityForResult(intent, -1);
                break;
            case 3:
                startActivityForResult(intent, -2);
                break;
            case 4:
                startActivityForResult(intent, 65536);
                break;
            case 5:
                startActivityForResult(intent, 1);
                break;
            case 6:
                activity.startActivityForResult(intent, -1);
                break;
            case 7:
                activity.startActivityForResult(intent, -2);
                break;
            case 8:
                activity.startActivityForResult(intent, 65536);
                break;
            case 9:
                activity.startActivityForResult(intent, 1);
                break;
        }
    }

    @Nullable
    private File createPhotoFile() {
        final Activity activity = this.activity;
        if (null == activity) return null;

        // Photos go in a Photo folder under the external cache directory, created on first use; a
        // failed mkdirs stops the capture.
        final File dir = new File(activity.getExternalCacheDir(), "Photo");
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                log("getOutFile: mkdirs fail !");
                return null;
            }
        }

        final Date now = new Date();
        // The name carries a timestamp to the second, so two files made within the same second
        // share a path.
        final String nowString = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(now);
        final String fileName = "IMG_" + nowString + ".jpg";

        return new File(dir.getPath() + File.separator + fileName);
    }

    private boolean needsFileProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private void detectFace(Uri imageUri) {
        if (destroyed) return;
        if (null == imageUri) return;

        final String path = imageUri.getPath();
        if (TextUtils.isEmpty(path)) return;
        // The detector is created once and reused, and its listener is set only at creation.
        if (null == faceService) {
            faceService = new FaceDetector();
            faceService.setListener(new ActionResultCallback(this));
        }

        // Progress is shown here and hidden in parseFaceResponse's finally block.
        showProgress(true);
        final Bundle bundle = new Bundle();
        bundle.putString("data", path);
        final Bundle args = PresetConfig.checkBundle(bundle);
        // The photo path goes under "data", passed through PresetConfig.checkBundle, with 4 as the
        // request code.
        faceService.perform(4, args);
    }

    /**
     * Static entry that hands the response text to the fragment; fragment must not be null.
     */
    static void deliverData(TestPhotoFragment fragment, String text) {
        fragment.parseFaceResponse(text);
    }

    private void parseFaceResponse(final String text) {
        if (destroyed) return;

        // Starts true, so every early return or exception before it is reassigned ends in the
        // failure toast shown from finally.
        boolean fail = true;
        try {
            if (TextUtils.isEmpty(text)) return;

            final JSONArray array = new JSONArray(text);
            if (array.length() < 1) return;

            final JSONObject attr;
            { // 1 face only
                // Only the first face in the array is used.
                final JSONObject object = array.getJSONObject(0);
                attr = object.optJSONObject("faceAttributes");
            }
            { // attr

                if (null == attr) return;

                age = attr.optDouble("age", Double.NaN);

                final String gender = attr.optString("gender", null);
                // Any gender value other than "male", including an unknown string, is treated as
                // female.
                isMale = "male".equals(gender);
                // fail is cleared before the emotion object is read. A missing or malformed
                // "emotion" gives no emotion, and the result is still shown.
                fail = Double.isNaN(age) || (null == gender);

                if (fail) {
                    log("onResponse: invalid face-attributes");
                } else {
                    emotion = dominantEmotion(attr.optJSONObject("emotion"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            showProgress(false);
            if (fail) {
                showToastRes(R.string.test_photo_fail);
            } else {
                showResult();
            }
        }
    }

    /**
     * Picks the highest-scoring of eight fixed emotion names and returns it as one emoji. Missing
     * scores count as 0, and a null object gives null.
     */
    private String dominantEmotion(JSONObject scores) {
        if (null == scores) return null;

        final String[] emotions = new String[]{"anger",
                "contempt",
                "disgust",
                "fear",
                "happiness",
                "neutral",
                "sadness",
                "surprise"};

        double maxScore = -1;
        int emotionIndex = -1;
        for (int i = 0; i < emotions.length; i++) {
            final String emotion = emotions[i];
            final double score = scores.optDouble(emotion, 0);
            // Ties pass this test, so the later emotion wins: happiness 0.4 and neutral 0.4 give
            // neutral, and an object with none of the keys gives surprise.
            if (!(score < maxScore)) {
                maxScore = score;
                emotionIndex = i;
            }
        }
        if (emotionIndex < 0) return null;

        final String emotion = emotions[emotionIndex];

        int codePoint = -1;
        if ("anger".equals(emotion)) codePoint = 0x1F621;
        else if ("contempt".equals(emotion)) codePoint = 0X1F612;
        else if ("disgust".equals(emotion)) codePoint = 0x1F629;
        else if ("fear".equals(emotion)) codePoint = 0X1F628;
        else if ("happiness".equals(emotion)) codePoint = 0X1F606;
        else if ("neutral".equals(emotion)) codePoint = 0X1F601;
        else if ("sadness".equals(emotion)) codePoint = 0X1F62D;
        else if ("surprise".equals(emotion)) codePoint = 0X1F631;

        // Every code point here lies above the Basic Multilingual Plane, so toChars returns a
        // surrogate pair.
        return codePoint != -1 ? new String(Character.toChars(codePoint)) : null;
    }

    private void showResult() {
        if (destroyed) return;

        final int[] freqArray = PresetConfig.getBandFrequencies(2);
        // The gains depend only on age and gender. Each spec is copied once with ear 1 and once
        // with ear 2, so six specs give twelve entries, with ear 1 first.
        final ArrayList<Bundle> back = AidUi.helper.buildBandGains(age, isMale, freqArray, false);
        ArrayList<Bundle> list = null;
        if (null != back) {
            final int[] earArray = new int[]{1, 2};
            list = new ArrayList<>();
            for (int channel : earArray) {
                for (Bundle spec : back) {
                    // A null spec ends showResult at once, and no result message is sent.
                    if (null == spec) return;
                    final Bundle item = new Bundle(spec);
                    item.putInt("ear", channel);
                    list.add(item);
                }
            }
        }

        final StringBuilder b = new StringBuilder()
                .append(getString(R.string.test_photo_info_age))
                .append(" : ")
                .append((int) age)
                .append("\n")
                .append(getString(R.string.label_gender))
                .append(" : ")
                .append(getString(isMale ? R.string.label_male : R.string.label_female))
                .append("\n")
                .append(getString(R.string.test_photo_info_mhr))
                .append(" : ")
                .append(HearingProfile.getEstimatedLimit(age, isMale))
                .append("\n")
                .append(getString(R.string.test_photo_info_bp))
                .append(" : ")
                .append(HearingProfile.getBloodPressureRange(age, isMale))
                .append("\n")
                .append(getString(R.string.test_photo_info_hr))
                .append(" : ")
                .append(HearingProfile.getAgeRange(age));
        if (!TextUtils.isEmpty(emotion)) {
            b.append("\n")
                    .append(getString(R.string.test_photo_info_em))
                    .append(" : ")
                    .append(emotion);
        }

        // Type 5 and the keys "data", "text" and "image" match what ResultFragment's photo holder
        // reads.
        final Bundle msg = createArgs(-1);
        msg.putInt("type", 5);
        msg.putParcelableArrayList("data", list);
        msg.putString("text", b.toString());
        msg.putString("image", null == photoUri ? null : photoUri.getPath());
        onBundleReceived(msg);
    }

    private void showProgress(boolean loading) {
        // What code 1 shows progress and 2 hides it.
        final Bundle msg = createArgs(loading ? 1 : 2);
        onBundleReceived(msg);
    }

    @Override
    public void onDestroy() {
        if (destroyed) return;
        // The guard makes cleanup run once; detectFace, parseFaceResponse and showResult also
        // check this flag.
        destroyed = true;

        if (null != faceService) {
            faceService.recycle();
        }
        faceService = null;

        photoUri = null;
        emotion = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_test_photo, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult: requestCode=" + requestCode);
        switch (requestCode) {
            default:
                break;
            case 1: {
                if (Activity.RESULT_OK == resultCode) {
                    // compressPhoto replaces photoUri. If it fails, photoUri becomes null and
                    // detectFace returns before progress is shown.
                    photoUri = compressPhoto(photoUri);
                    detectFace(photoUri);
                }
                break;
            }
        }
    }

    @Nullable
    private Uri compressPhoto(Uri imageUri) {
        if (destroyed) return null;
        if (null == imageUri) return null;

        final String path = imageUri.getPath();
        log("onCompress: path=" + path);
        if (TextUtils.isEmpty(path)) {
            log("onCompress: path Null");
            return null;
        }

        File tmp = new File(path);
        if (!tmp.isFile()) {
            log("onCompress: not found");
            return null;
        }

        Bitmap bitmap = null;
        Bitmap modified;
        boolean fail = true;
        try {
            bitmap = BitmapLoader.decodeSampledBitmap(path, 10);
            if (null == bitmap) {
                log("onCompress: bitmap Null");
                return null;
            }
            // The original file is deleted so the decoded bitmap can be written back as JPEG; if
            // deletion fails, a new file path is made instead.
            if (!tmp.delete()) {
                log("onCompress: rebuild outFile");
                tmp = createPhotoFile();
            }
            fail = !BaseUtil.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, tmp);
            if (fail) {
                log("onCompress: save bitmap fail");
                return null;
            }
            // Moving the bitmap to modified and clearing bitmap keeps finally from recycling it,
            // so finally recycles only on a failed save.
            modified = bitmap;
            bitmap = null;
        } finally {
            if (null != bitmap) {
                bitmap.recycle();
            }
        }

        // The bitmap was needed only to write the file, so it is recycled before the written
        // file's URI is returned.
        modified.recycle();
        return Uri.fromFile(tmp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log("onRequestPermissionResult: requestCode=" + requestCode);
        switch (requestCode) {
            case 2: {
                // Continues only when exactly one permission came back, it is write external
                // storage and it was granted.
                if (1 == permissions.length
                        && PackageManager.PERMISSION_GRANTED == grantResults[0]
                        && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    log("onRequestPermissionResult: call onTake()");
                    takePhoto();
                }
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View start = view.findViewById(R.id.photo_start);
        start.setOnClickListener(new PhotoStartClickListener(this));
    }
}
