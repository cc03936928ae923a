/*
 * Base for the screen tests. It starts GameBackend before every test, opens a screen with the
 * extras a logged-in user brings, and gives the polling and touch helpers the tests share. Answers
 * arrive on Volley's threads and are delivered on the main looper. Waiting therefore means idling
 * that looper repeatedly in real time, not only advancing its fake clock.
 */
package com.app.win67onlinelottery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.GameBackend;

import com.android.volley.NetworkDispatcher;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Opens the app's screens as its login does and waits for the backend stand-in's answers.
abstract class AppScreens {
    /**
     * The number the tests expect GameBackend to hold a K50.00 wallet for.
     */
    static final String MOBILE = "70000001";

    @Before
    public void startBackend() throws Exception {
        GameBackend.start();
    }

    /**
     * Always sends the first name "Ana", which is what the welcome and forwarded-extra checks
     * compare against. The screen is only built, not yet created.
     */
    static <T extends Activity> ActivityController<T> build(Class<T> screen, String mobile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("first_name", "Ana").putExtra("mobile_number", mobile);
        return Robolectric.buildActivity(screen, intent);
    }

    static <T extends Activity> T open(Class<T> screen, String mobile) {
        // setup runs the screen through create, start, resume and visible, so its first requests
        // are already sent when this returns.
        return build(screen, mobile).setup().get();
    }

    // Volley's network threads that are running, four to each request queue
    static long networkThreads() {
        // Counts live threads that are NetworkDispatcher instances. Comparing the count before and
        // after a screen's life shows whether its queues were stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(NetworkDispatcher.class::isInstance).count();
    }

    // Idles the main looper, where Volley delivers the answers, until done holds
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Tries for up to 10 s of wall time, sleeping 10 ms between tries. It returns false on
        // timeout rather than failing, so callers assert the result or follow it with their own
        // check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    static void assertShows(Activity screen, int id, String expected) throws InterruptedException {
        // The result of await is ignored on purpose here: if the text never arrives, the
        // assertEquals that follows fails and shows what was actually displayed.
        await(() -> expected.equals(text(screen.findViewById(id))));
        assertEquals(expected, text(screen.findViewById(id)));
    }

    // A finger's stroke: down at (x0, y0), a move to (x1, y1), up there
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        // All three events share one down time and event time, and UP repeats the end point, so
        // the view sees a single segment and then a lift.
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] points = {{x0, y0}, {x1, y1}, {x1, y1}};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], points[i][0], points[i][1], 0));
        }
    }

    static String text(Object view) {
        // Throws ClassCastException if the view found is not a TextView.
        return ((TextView) view).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        // Uses AppCompat's title id, so it reads titles of androidx AlertDialogs and of dialogs
        // that use that layout.
        return text(dialog.findViewById(androidx.appcompat.R.id.alertTitle));
    }

    static String message(Dialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }
}
