/*
 * Home screen of the test section: it inflates the home layout, binds one HomeClickListener to the
 * four entry buttons, and then hides two of them depending on which PresetConfig.isPresetEight
 * check passes. Clicks come back into this fragment as argument Bundles.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldero.hear.app.aid.PresetConfig;
import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

public class HomeFragment extends BaseFragment {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ---------------------------------------------- CONSTRUCTOR -------------------------------------------
    public HomeFragment() {
        // DO NOTHING.
    }
    // ======================================================================================================
    // ------------------------------------------------ METHODS ---------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 父类
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_test_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 父类
        super.onViewCreated(view, savedInstanceState);
        // One listener instance serves all four buttons and tells them apart by view id.
        View.OnClickListener click = new HomeClickListener(this);
        int[]                array = new int[]{
            R.id.home_photo, R.id.home_tone_bar, R.id.home_tone_triple, R.id.home_tone_true_false,
        };
        for (int i : array) {
            View clickView = view.findViewById(i);
            // A layout without one of these ids is tolerated; that button simply gets no listener.
            if (clickView != null) {
                clickView.setOnClickListener(click);
            }
        }
        // 判定预设（更新样式）
        int[] gone = null;
        // The checks run in the order 8, 7, 6, 5, 2, 3 and each match replaces gone, so when
        // several presets pass the last one wins; for example, 6 and 3 both passing hides photo
        // and true-false, not triple.
        if (PresetConfig.isPresetEight(8)) {
            // 移除拍照、真假音
            gone = new int[]{R.id.home_photo, R.id.home_tone_true_false};
        }
        if (PresetConfig.isPresetEight(7)) {
            // 移除拍照，纯音
            gone = new int[]{R.id.home_photo, R.id.home_tone_bar};
        }
        if (PresetConfig.isPresetEight(6)) {
            // 移除拍照、三连音
            gone = new int[]{R.id.home_photo, R.id.home_tone_triple};
        }
        if (PresetConfig.isPresetEight(5)) {
            // 移除纯音、三连音
            gone = new int[]{R.id.home_tone_bar, R.id.home_tone_triple};
        }
        if (PresetConfig.isPresetEight(2)) {
            // 移除纯音、三连音
            gone = new int[]{R.id.home_tone_bar, R.id.home_tone_triple};
        }
        if (PresetConfig.isPresetEight(3)) {
            // 移除拍照、真假音
            gone = new int[]{R.id.home_photo, R.id.home_tone_true_false};
        }
        // With no preset matched, all four buttons stay visible.
        if (gone == null) {
            return;
        }
        // 执行动作
        for (int i : gone) {
            View clickView = view.findViewById(i);
            if (clickView != null) {
                // GONE, unlike INVISIBLE, also frees the layout space the button took.
                clickView.setVisibility(View.GONE);
            }
        }
    }
}
