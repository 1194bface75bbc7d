/*
 * Keeps a chart's data, scales and selection, and tells its host what happened through one
 * PollCallback. Setting a scale or text size marks the layout stale and asks for a redraw; the
 * next drawChart with a usable size runs layoutChart, which subclasses extend to size the plot
 * area. Touches are split into down, move and up hooks for subclasses, and getPoint maps an index
 * to the screen through the subclass's getPointX and getPointY.
 */
package hearing.sdk.core.app.view.chart;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import app.callback.PollCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of a chart drawn on a canvas: holds the data points and the X and Y scales, lays out the
 * plot area when the size or a scale changes, turns touches into down/move/up hooks and sends
 * events to a PollCallback (event 6 asks the host view to redraw).
 */
public abstract class BaseChart<T> {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Rect textBounds = new Rect();
    protected Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    protected String text;
    protected final RectF chartRect = new RectF();
    protected float chartWidth, chartHeight, unitX, unitY, pointRadius, viewWidth, viewHeight;
    protected double minValue, maxValue;
    /**
     * Integer.MIN_VALUE means nothing is selected; destroy and setData reset to it.
     */
    protected int selectedIndex = Integer.MIN_VALUE;
    protected List<T> data = new ArrayList<>();
    protected ArrayList<Double> xScale = new ArrayList<>();
    protected ArrayList<Double> yScale = new ArrayList<>();

    private PollCallback callback;
    /**
     * Only notifyEvent updates it, so redraw requests never count.
     */
    private int lastEventType = Integer.MIN_VALUE;
    /**
     * False until the first layout and after every scale or text-size change.
     */
    private boolean layoutValid;

    public void destroy() {
        callback = null;
        selectedIndex = Integer.MIN_VALUE;
    }

    public void setCallback(PollCallback callback) {
        this.callback = callback;
    }

    public void setScaleX(ArrayList<Double> xScale) {
        // A null list becomes empty; any other list is kept by reference, so later changes by the
        // caller show up in the chart.
        this.xScale = xScale == null ? new ArrayList<Double>() : xScale;
        invalidateLayout();
    }

    public void setScaleY(ArrayList<Double> yScale) {
        this.yScale = yScale == null ? new ArrayList<Double>() : yScale;
        minValue = Double.MAX_VALUE;
        // Example: [-10.0, null, 120.0] gives minValue -10 and maxValue 120; an empty or all-null
        // scale leaves min above max, which the check below turns into 0 and 0.
        maxValue = -Double.MAX_VALUE;
        for (Double y : this.yScale) {
            if (y == null) continue;
            minValue = Math.min(minValue, y);
            maxValue = Math.max(maxValue, y);
        }
        if (minValue > maxValue) {
            minValue = maxValue = 0;
        }
        invalidateLayout();
    }

    public void setData(ArrayList<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        selectedIndex = Integer.MIN_VALUE;
        // New data only redraws; the layout stays valid.
        refresh();
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        fontMetrics = paint.getFontMetrics();
        invalidateLayout();
    }

    /**
     * Lays the chart out again when the view size changed or a scale or text size was set.
     */
    public void drawChart(android.graphics.Canvas canvas, float width, float height) {
        // A view not yet measured (under 1 px either way) is skipped without touching the layout.
        if (width < 1 || height < 1) return;
        if (!layoutValid || width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            layoutChart(width, height);
        }
    }

    protected void layoutChart(float width, float height) {
        // Overrides must call super, or layoutValid stays false and the chart is laid out again on
        // every draw.
        layoutValid = true;
    }

    protected abstract float getPointX(int index);

    protected abstract float getPointY(int index);

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // The masked action drops the pointer index bits; CANCEL ends the gesture like UP, so a
        // drag taken over by a parent still finishes.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(x, y);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(x, y);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onTouchUp(x, y);
            default:
                return false;
        }
    }

    protected boolean onTouchDown(float x, float y) {
        return false;
    }

    protected boolean onTouchMove(float x, float y) {
        return false;
    }

    protected boolean onTouchUp(float x, float y) {
        return false;
    }

    protected void measureText(String s, Rect bounds) {
        if (s == null) s = "";
        paint.getTextBounds(s, 0, s.length(), bounds);
    }

    /**
     * The screen position of a data point, or null when the index is invalid or the point has no
     * position (e.g. its frequency is not on the X scale). With clip the point is kept inside the
     * plot area.
     */
    protected PointF getPoint(int index, boolean clip) {
        if (isIndexInvalid(index)) return null;
        float x = getPointX(index), y = getPointY(index);
        // A NaN coordinate from a subclass means the point has no place on the chart.
        if (Float.isNaN(x) || Float.isNaN(y)) return null;
        if (clip) {
            // Example: with the plot from x 40 to 300, an x of 320 is clipped to 300.
            x = Math.max(chartRect.left, Math.min(chartRect.right, x));
            y = Math.max(chartRect.top, Math.min(chartRect.bottom, y));
        }
        return new PointF(x, y);
    }

    protected boolean isHit(int index, float x, float y) {
        PointF p = getPoint(index, false);
        if (p == null) return false;
        float dx = p.x - x, dy = p.y - y;
        // Squared distances avoid a square root; with a radius of 10, dx 6 and dy 8 give 100, a
        // hit right on the edge.
        return dx * dx + dy * dy <= pointRadius * pointRadius;
    }

    protected boolean isIndexInvalid(int index) {
        return data == null || index < 0 || index >= data.size();
    }

    /**
     * Selects a point and sends event 0 with its index as num.
     */
    protected void select(int index) {
        // The index is not checked here; any int is stored and sent as num.
        selectedIndex = index;
        Bundle extra = new Bundle();
        extra.putInt("num", index);
        notifyEvent(0, extra);
    }

    protected double limitValue(double value) {
        // With an empty Y scale min and max are both 0, so every value clamps to 0.
        return Math.max(minValue, Math.min(maxValue, value));
    }

    protected void notifyEvent(int type, Bundle extra) {
        lastEventType = type;
        send(type, extra);
    }

    protected int getLastEventType() {
        return lastEventType;
    }

    /**
     * Asks the host view to redraw (event 6); it does not count as the last event.
     */
    protected void refresh() {
        send(6, null);
    }

    private void send(int type, Bundle extra) {
        if (callback != null) {
            // With no callback, as after destroy, the event is dropped.
            callback.onPoll(this, type, extra, null);
        }
    }

    private void invalidateLayout() {
        layoutValid = false;
        refresh();
    }

    public static String formatValue(Double value, int digits) {
        return formatValue(value, digits, false);
    }

    /**
     * An axis label: values of 1000 and more as kilo ("12k", "1.5k") unless plain is set; digits
     * is the number of decimals otherwise.
     */
    public static String formatValue(Double value, int digits, boolean plain) {
        if (value == null) return "";
        double v = value;
        // Example: 1500 gives "1.5k", 12000 gives "12k" and -2000 gives "-2k"; 999 stays plain.
        if (!plain && Math.abs(v) >= 1000) {
            double k = v / 1000;
            return (k == Math.rint(k) ? String.valueOf((long) k)
                    : String.format(Locale.US, "%.1f", k)) + "k";
        }
        // Locale.US keeps "." as the decimal mark on every device; a negative digits count acts as
        // 0.
        return String.format(Locale.US, "%." + Math.max(0, digits) + "f", v);
    }
}
