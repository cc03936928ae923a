/*
 * Starts the dashboard once under Robolectric with a user's name and number taken from -D options.
 * It waits about two seconds of real time while idling the main looper so server answers can land,
 * then prints the screen's visible text, and any dialog still open, as a depth-first list of
 * lines.
 */
package com.app.win67onlinelottery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.GameBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// The start (see README): opens DashboardActivity under Robolectric as the full app's login does, with the
// first_name and mobile_number given as -D options, the backend stand-in serving it; lets the screen load
// and prints what it shows.
@RunWith(RobolectricTestRunner.class)
public class StartDashboard {
    @Test
    public void start() throws Exception {
        GameBackend.start();
        // An option that was not given leaves its extra null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra("first_name", System.getProperty("first_name"))
                .putExtra("mobile_number", System.getProperty("mobile_number"));
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // 100 rounds of 20 ms give the Volley threads time to answer, and each idle delivers
        // whatever has arrived.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== DashboardActivity ==");
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is printed, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== open dialog ==");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty text is printed as it is. A view without text shows its content description in
        // brackets, and a view with neither prints nothing but its children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
