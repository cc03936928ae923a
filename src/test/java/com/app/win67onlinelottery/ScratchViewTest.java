/*
 * Checks the share ScratchView reports after each stroke on a 400 px square. Robolectric's default
 * density of 1 makes the brush reach 24 px.
 */
package com.app.win67onlinelottery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchViewTest {
    @Test
    public void reportsTheShareThatTheStrokesScratchedOff() {
        ScratchView view = new ScratchView(RuntimeEnvironment.getApplication(), null);
        // 400 px over 20 cells gives 20 px cells with centres at 10, 30 and so on.
        view.layout(0, 0, 400, 400);
        List<Float> shares = new ArrayList<>();
        view.setOnScratchProgressListener((scratched, share) -> shares.add(share));
        AppScreens.stroke(view, 0, 200, 400, 200); // the brush's 24 px either side of the middle: 2 of 20 rows
        AppScreens.stroke(view, 0, 200, 400, 200); // the same band again adds nothing
        AppScreens.stroke(view, 10, 10, 10, 10); // a tap in the corner: that cell and its 2 nearest
        assertEquals(3, shares.size());
        assertEquals(0.1f, shares.get(0), 1e-6);
        assertEquals(0.1f, shares.get(1), 1e-6);
        // The corner tap reaches cell (0,0) and its two neighbours 20 px away, but not the
        // diagonal cell 28 px away: 43 of 400 cells is 0.1075.
        assertEquals(0.1075f, shares.get(2), 1e-6);
    }
}
