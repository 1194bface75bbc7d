/*
 * Opens FineActivity as the band tab does: it runs ActivityTest's open, load and band-tab steps,
 * then builds the screen from the intent started for result. It then drags fine bars and reads the
 * aid's per-point EQ lists back with fromAid. The held ActivityTest instance supplies setup,
 * teardown, helpers and the transport, and its tearDown runs only after this screen is destroyed.
 * Bar progress maps to gain as progress minus 16, so 24 is 8, 20 is 4 and 10 is -6.
 */
package com.beldero.hear.app.aid.func;

import static com.beldero.hear.app.aid.func.ActivityTest.drag;
import static com.beldero.hear.app.aid.func.ActivityTest.fromAid;
import static com.beldero.hear.app.aid.func.ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import app.audio.AudioParamsSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * The fine EQ screen as the band tab opens it, with the Service bound to the stand-in aid.
 */
@RunWith(RobolectricTestRunner.class)
public class FineActivityTest {
    /**
     * JUnit does not run the lifecycle of this instance, so setUp and tearDown call its methods by
     * hand.
     */
    private final ActivityTest func = new ActivityTest();
    private ShadowActivity.IntentForResult opened;
    private ActivityController<FineActivity> screen;
    private FineActivity fine;

    @Before
    public void setUp() {
        func.setUp();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        func.tearDown();
    }

    private void open(boolean dual) throws InterruptedException {
        func.open(dual);
        func.load();
        func.click(R.id.func_tab_band);
        func.click(R.id.fine_bands);
        // The intent taken here carries isDual and request code 4, and it is kept so the result
        // can be handed back later.
        opened = shadowOf(func.activity).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(FineActivity.class, opened.intent).setup();
        fine = screen.get();
        idle(10);
    }

    private View bar(int n, int id) {
        // Bar rows are named fine_band_1 onward and looked up by name at run time; n counts from 1
        // on the page being shown.
        return fine.findViewById(fine.getResources().getIdentifier("fine_band_" + n, "id", fine.getPackageName())).findViewById(id);
    }

    private boolean checked(int id) {
        return ((RadioButton) fine.findViewById(id)).isChecked();
    }

    private ArrayList<AudioParamsSpec> aidEq(String ear) throws InterruptedException {
        return fromAid(func.transport, -32, "haUserEqAndPreGain").getParcelableArrayList(ear);
    }

    @Test
    public void fineBarsSetTheAidsPointsAndComeBackToTheBandTab() throws Exception {
        open(true);
        // Bars 2 and 3 on the first page drive points 1 and 2; 24 gives gain 8 on both, while
        // point 0 stays 0.
        drag((SeekBar) bar(2, R.id.seek_bar), 24);
        drag((SeekBar) bar(3, R.id.seek_bar), 24);
        ArrayList<AudioParamsSpec> left = aidEq("eqLeft");
        assertEquals(0.0, left.get(0).getGain(), 0);
        assertEquals(8.0, left.get(1).getGain(), 0);
        assertEquals(8.0, left.get(2).getGain(), 0);
        assertEquals(24, ((SeekBar) bar(2, R.id.seek_bar)).getProgress());
        assertEquals("8", ((TextView) bar(2, R.id.text_top)).getText().toString());
        // Bar 2's bottom label reads "345", the frequency of that point.
        assertEquals("345", ((TextView) bar(2, R.id.text_bottom)).getText().toString());

        fine.findViewById(R.id.fine_confirm).performClick();
        assertTrue(fine.isFinishing());
        // Robolectric does not link the two screens, so the result reaches the settings screen
        // only through receiveResult; the band tab must then show what the aid now keeps.
        shadowOf(func.activity).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
        idle(10);
        // Points 1 and 2 raised by 8 lift the first reduced band above 1, and band_1 shows 16 plus
        // that gain rounded.
        double band1 = BluetoothActivity.getConverter().reduceToBands(left).get(0).getGain();
        assertTrue(band1 > 1);
        int shown = func.band(R.id.band_1).getProgress();
        assertEquals(16 + Math.round(band1), shown);
        // an ear switch there and back shows the same position as the refresh
        func.click(R.id.band_right);
        func.click(R.id.band_left);
        // Switching ears and back must give the same progress the refresh gave.
        assertEquals(shown, func.band(R.id.band_1).getProgress());
    }

    @Test
    public void nextPageEditsTheUpperSixteenPoints() throws Exception {
        open(true);
        assertTrue(checked(R.id.fine_prev) && !checked(R.id.fine_next));
        // fine_next turns to the second page, where bar 1 drives point 16 and is labelled "5513".
        fine.findViewById(R.id.fine_next).performClick();
        idle(10);
        // the selector shows the page now shown
        assertTrue(checked(R.id.fine_next) && !checked(R.id.fine_prev));
        assertEquals("5513", ((TextView) bar(1, R.id.text_bottom)).getText().toString());
        // 20 gives gain 4 on point 16, and point 0 stays 0.
        drag((SeekBar) bar(1, R.id.seek_bar), 20);
        ArrayList<AudioParamsSpec> left = aidEq("eqLeft");
        assertEquals(4.0, left.get(16).getGain(), 0);
        assertEquals(0.0, left.get(0).getGain(), 0);
    }

    @Test
    public void rightEarEditsOnlyTheRightList() throws Exception {
        open(true);
        // The right-ear choice sets "ear" to 2, so bar 3 at 10 writes -6 into point 2 of eqRight
        // only.
        fine.findViewById(R.id.fine_right).performClick();
        idle(10);
        assertEquals(2, (int) BluetoothActivity.getPropertyOr("ear", 0));
        drag((SeekBar) bar(3, R.id.seek_bar), 10);
        assertEquals(-6.0, aidEq("eqRight").get(2).getGain(), 0);
        assertEquals(0.0, aidEq("eqLeft").get(2).getGain(), 0);
    }

    @Test
    public void singleEarHidesTheEarChoiceAndGivesBothEarsTheLeftEdit() throws Exception {
        open(false);
        assertEquals(View.GONE, fine.findViewById(R.id.fine_ear).getVisibility());
        // Without isDual, the -6 from this edit lands in point 2 of both eqLeft and eqRight.
        drag((SeekBar) bar(3, R.id.seek_bar), 10);
        Bundle eq = fromAid(func.transport, -32, "haUserEqAndPreGain");
        assertEquals(-6.0, ((AudioParamsSpec) eq.getParcelableArrayList("eqLeft").get(2)).getGain(), 0);
        assertEquals(-6.0, ((AudioParamsSpec) eq.getParcelableArrayList("eqRight").get(2)).getGain(), 0);
    }
}
