/*
 * Hosts a ChartRenderer as a View, forwarding drawing, touches and configuration to it and
 * relaying renderer events through ChartEventForwarder to an optional PollCallback. Construction
 * builds the renderer with localized level labels, a -10..110 dB scale in 20 dB steps, and a
 * frequency scale padded with null columns at both ends. It also loads initial points at 0 gain.
 * The renderer is never created in edit mode and is cleared by destroy, and every setter that
 * needs it does nothing in both cases.
 */
package com.beldero.hear.lib.view.audio.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import app.callback.PollCallback;
import hearing.sdk.core.app.view.Dimens;
import hearing.sdk.core.app.view.Strings;
import hearing.sdk.core.app.view.chart.DataWidget;

import java.util.ArrayList;

/**
 * 展示和控制听力曲线的视图。
 * <p>
 * 拖动节点时计算实际声级，并吸附到刻度值。
 */
public final class ChartView extends View implements DataWidget<Bundle> {

    // 是否响应触摸
    private boolean touchEnabled;

    /**
     * Null in edit mode and after destroy; every use checks for this.
     */
    private ChartRenderer renderer = null;
    PollCallback callback = null;

    boolean destroyed;

    public ChartView(Context context) {
        super(context);
        initChart();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChart();
    }

    private void initChart() {
        if (isInEditMode()) return;

        final Resources r = getContext().getResources();

        SparseArray<String> labels = new SparseArray<>();
        labels.put(0, r.getString(Strings.level_normal));
        labels.put(1, r.getString(Strings.level_mild));
        labels.put(2, r.getString(Strings.level_moderate));
        labels.put(3, r.getString(Strings.level_moderate_severe));
        labels.put(4, r.getString(Strings.level_severe));
        labels.put(5, r.getString(Strings.level_profound));

        touchEnabled = true;

        renderer = new ChartRenderer();
        renderer.setLevelLabels(labels);
        // 设置各类型文本大小
        renderer.setTextSize(r.getDimension(Dimens.hear_view_text_size));
        renderer.setCallback(new ChartEventForwarder(this));

        ArrayList<Double> ySer = new ArrayList<>();
        // Produces -10, 10, 30, 50, 70, 90, 110; the 111 bound keeps 110 in range.
        for (int i = -10; i < 111; i += 20) {
            ySer.add(Double.valueOf(i));
        }
        renderer.setScaleY(ySer);
        renderer.setStepSize(20D);

        ArrayList<Double> xSer = new ArrayList<>();
        // The null slots at both ends become empty border columns with no point and no label.
        xSer.add(null);
        xSer.add(250D);
        xSer.add(500D);
        xSer.add(1000D);
        xSer.add(2000D);
        xSer.add(4000D);
        xSer.add(8000D);
        xSer.add(12000D);
        xSer.add(null);
        renderer.setScaleX(xSer);


        // 设置初始化数据
        ArrayList<Bundle> data = new ArrayList<>();
        Bundle pt, ptR;
        for (Double x : xSer) {
            if (x == null) continue;

            pt = new Bundle();
            pt.putDouble("gain", 0);
            // 左耳
            pt.putInt("ear", 1);
            pt.putInt("freq", x.intValue());

            // The copy keeps gain and freq and changes the ear to right; this right-ear copy is
            // the Bundle added to the list.
            ptR = new Bundle(pt);
            // 右耳
            ptR.putInt("ear", 2);

            data.add(ptR);
        }
        renderer.setData(data);
    }

    public void setRange(int min, int max, int step) {
        if (renderer == null) return;

        ArrayList<Double> ySer = new ArrayList<>();
        // Example: min -10, max 120, step 10 gives 14 values. A max not reached by whole steps is
        // left out.
        for (int i = min; i <= max; i += step) {
            ySer.add(Double.valueOf(i));
        }
        renderer.setScaleY(ySer);
        // The step also sets the snapping window, so dragged gains snap only to values in this new
        // scale.
        renderer.setStepSize(step);
    }

    @Override
    public void destroy() {
        if (destroyed) return;

        destroyed = true;

        // The destroyed flag also stops ChartEventForwarder from relaying or redrawing after this
        // point.
        if (renderer != null) {
            renderer.destroy();
        }

        renderer = null;
        callback = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) return;
        if (destroyed) return;
        if (renderer != null) {
            renderer.drawChart(canvas, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no renderer or touch disabled, View's default handling runs and the chart ignores
        // the gesture.
        if (renderer == null || !touchEnabled) {
            return super.onTouchEvent(event); // 空渲染器或不可操作时执行默认事件处理
        }
        return renderer.onTouchEvent(event);
    }

    public void setCallback(PollCallback callback) {
        this.callback = callback;
    }

    public void setData(ArrayList<Bundle> points) {
        if (renderer == null) return;
        // Only setData redraws at once; the other setters take effect at the next invalidate.
        renderer.setData(points);
        invalidate();
    }

    public void setHintEar(boolean show) {
        if (renderer == null) return;
        renderer.setHintEarEnabled(show);
    }

    public void setHintLevel(boolean show) {
        if (renderer == null) return;
        renderer.setHintLevelEnabled(show);
    }

    public void setLevelColor(int[] levelColor) {
        if (renderer == null) return;
        renderer.setLevelColors(levelColor);
    }

    public void setMode(int mode) {
        if (renderer == null) return;
        renderer.setMode(mode);
    }

    public void setScaleX(ArrayList<Double> xScale) {
        if (renderer == null) return;

        renderer.setScaleX(xScale);
    }

    public void setTouch(boolean enabled) {
        touchEnabled = enabled;
    }
}
