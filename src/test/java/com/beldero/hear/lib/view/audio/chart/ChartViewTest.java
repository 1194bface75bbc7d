/*
 * Tests ChartView's touch handling under Robolectric. Each test builds a list of Bundle points,
 * lays the view out at 800 by 600, and reads the private renderer by reflection to find where
 * points are drawn. It then feeds synthetic press, move and release events and checks the gains
 * written back into the caller's own Bundles. The renderer's ear must be set before touching,
 * because the tests expect only points of the selected ear to respond.
 */
package com.beldero.hear.lib.view.audio.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

    /**
     * Builds one chart point with keys ear (the tests use 1 and 2), freq in Hz and gain in dB.
     */
    private static Bundle point(int ear, int freq, double gain) {
        Bundle b = new Bundle();
        b.putInt("ear", ear);
        b.putInt("freq", freq);
        b.putDouble("gain", gain);
        return b;
    }

    /**
     * A full measure, layout and draw at a fixed 800 by 600 comes before any position lookup or
     * touch, so the positions the tests read come from a laid-out chart. The drawing goes into a
     * throwaway bitmap.
     */
    private static ChartView layOut(ArrayList<Bundle> data) {
        ChartView view = new ChartView(RuntimeEnvironment.getApplication());
        view.setData(data);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Down time and event time are the same moment, and the last argument is a meta state of 0, so
     * no modifier keys.
     */
    private static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Dragging a right-ear point moves its gain, snapped to the 20 dB scale, with events 0, 1, 2. */
    @Test
    public void dragSnapsGainAndReportsEvents() {
        ArrayList<Bundle> data = new ArrayList<>();
        data.add(point(2, 1000, 30));
        data.add(point(1, 1000, 53));
        ChartView view = layOut(data);
        ChartRenderer r = getRenderer(view);
        // Ear 2 is selected, so point 0 (ear 2) can be dragged and point 1 (ear 1) only marks a
        // height.
        r.setEar(2);
        final List<Integer> events = new ArrayList<>();
        // Only the event type is kept. The test expects 0 on press, 1 during the drag and 2 on
        // release.
        view.setCallback((src, type, b, tag) -> events.add(type));

        // Both points are at 1000 Hz, so point 0's x is also point 1's x and the drag is purely
        // vertical.
        float x = r.getPointX(0);
        // The left-ear point marks where 53 dB lies; 53 is within 10 of 50 and snaps to it.
        float y = r.getPointY(1);
        // The press lands on point 0 itself, so the view claims the gesture and returns true.
        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, r.getPointY(0))));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));

        // The gain is read from the caller's own Bundle, so the view must write into the list it
        // was given.
        assertEquals(50d, data.get(0).getDouble("gain"), 0.001);
        assertEquals(0, (int) events.get(0));
        assertTrue(events.contains(1));
        assertEquals(2, (int) events.get(events.size() - 1));
    }

    /** A touch away from every point, or on the ear not selected, changes nothing. */
    @Test
    public void missOrOtherEarLeavesData() {
        ArrayList<Bundle> data = new ArrayList<>();
        data.add(point(1, 1000, 30));
        ChartView view = layOut(data);
        ChartRenderer r = getRenderer(view);
        r.setEar(2);
        // The only point is ear 1 while ear 2 is selected, so a press right on it is not claimed.
        assertTrue(!view.onTouchEvent(event(MotionEvent.ACTION_DOWN, r.getPointX(0), r.getPointY(0))));
        r.setEar(1);
        // Pixel (1, 1) is a corner far from the point at 1000 Hz and 30 dB, so ear 1 being
        // selected still yields no hit.
        assertTrue(!view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1)));
        assertEquals(30d, data.get(0).getDouble("gain"), 0.001);
    }

    /** A drag beyond the scale is held at its ends (-10 .. 110). */
    @Test
    public void dragIsClampedToScale() {
        ArrayList<Bundle> data = new ArrayList<>();
        data.add(point(2, 500, 90));
        ChartView view = layOut(data);
        ChartRenderer r = getRenderer(view);
        r.setEar(2);
        float x = r.getPointX(0), y = r.getPointY(0);
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        // There is no move event, so the release position alone sets the gain. A point 5000 pixels
        // below the view ends at 110, the top of the scale, so larger y means more dB on this
        // chart.
        view.onTouchEvent(event(MotionEvent.ACTION_UP, x, y + 5000));
        assertEquals(110d, data.get(0).getDouble("gain"), 0.001);
    }

    /**
     * The renderer is reached through its field name, so renaming that field in ChartView fails
     * these tests with an AssertionError at run time, not at compile time.
     */
    private static ChartRenderer getRenderer(ChartView view) {
        try {
            java.lang.reflect.Field f = ChartView.class.getDeclaredField("renderer");
            f.setAccessible(true);
            return (ChartRenderer) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
