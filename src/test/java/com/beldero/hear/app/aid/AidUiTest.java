/*
 * Checks AidUi.helper.formatFrequency: 1500 becomes "1.5k" and 2000 gives "2k" with no ".0", while
 * 750, being below 1000, stays a plain number.
 */
package com.beldero.hear.app.aid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidUiTest {

    @Test
    public void frequencyLabelShowsKilohertzToOneDecimal() {
        assertEquals("1.5k", AidUi.helper.formatFrequency(1500));
        assertEquals("2k", AidUi.helper.formatFrequency(2000));
        assertEquals("750", AidUi.helper.formatFrequency(750));
    }
}
