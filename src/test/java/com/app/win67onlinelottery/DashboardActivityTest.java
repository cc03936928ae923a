/*
 * Tests DashboardActivity under Robolectric with GameBackend answering its requests. It covers the
 * welcome and wallet lines, the spin wheel and its prize, the game tiles and flipper, navigation
 * and logout. Checks that depend on server answers wait through await or assertShows. Timed
 * behaviour, such as the wheel's animation and the polling, is moved along by idling the main
 * looper over a span of its fake clock.
 */
package com.app.win67onlinelottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import backend.GameBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest extends AppScreens {

    @Test
    public void welcomesAndShowsTheWallet() throws Exception {
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        // The welcome comes from the intent extra, so it is checked at once. The balance comes
        // from the server and has to be waited for.
        assertEquals("Welcome, Ana", text(screen.findViewById(R.id.tvWelcome)));
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K50.00");
    }

    @Test
    public void unknownMobileNumberShowsTheServersMessage() throws Exception {
        DashboardActivity screen = open(DashboardActivity.class, "79999999");
        // An unknown number gets no balance: the server's error text takes the balance line's
        // place.
        assertShows(screen, R.id.tvWalletBalance, "No wallet found for this mobile number");
    }

    @Test
    public void dailySpinCreditsTheMoneyPrizeOnly() throws Exception {
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K50.00");
        // Once the balance is shown, the latest dialog is the wheel that opens on entry.
        Dialog wheel = latestDialog();
        wheel.findViewById(R.id.btnSpin).performClick();
        // Six fake seconds are enough for the spin to finish, the wheel to close and the result
        // dialog to open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(wheel.isShowing());
        String prize = text(latestDialog().findViewById(R.id.tvPrize));
        if (prize.equals("Try Again Next Time!")) {
            assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K50.00");
        } else {
            // A prize is either nothing or .01 or .05. The text from the dot onward parses to 0.01
            // or 0.05, so the expected line is K50.01 or K50.05.
            assertTrue(prize, prize.matches("Congratulations! You won \\.0[15]"));
            double won = Double.parseDouble(prize.substring(prize.indexOf('.')));
            assertShows(screen, R.id.tvWalletBalance, String.format("Wallet Balance: K%.2f", 50 + won));
            assertEquals("Prize credited", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void spinWheelShowsOnceADayAndItsImageClosesIt() {
        open(DashboardActivity.class, MOBILE);
        Dialog wheel = latestDialog();
        assertTrue(wheel.isShowing());
        wheel.findViewById(R.id.btnDismiss).performClick();
        assertFalse(wheel.isShowing());
        open(DashboardActivity.class, MOBILE);
        // Opening the screen a second time shows no new dialog, so the latest is still the first
        // wheel.
        assertSame(wheel, latestDialog());
    }

    @Test
    public void gameTilesOpenTheirGamesOnceTheUrlsArrive() throws Exception {
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        // Clicking again on each try is needed, because until the URL list arrives a tap only
        // shows the game's info and starts nothing. peek leaves the intent queued for the get that
        // follows.
        assertTrue(await(() -> {
            screen.findViewById(R.id.g1).performClick();
            return shadowOf(screen).peekNextStartedActivity() != null;
        }));
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("https://games-backend.example/games/high-or-low/", game.getStringExtra("url"));
        // Building the game screen from the very intent checks that the WebView loads exactly the
        // address it was handed.
        WebView page = Robolectric.buildActivity(WebViewActivity.class, game).setup().get().findViewById(R.id.webView);
        assertEquals(game.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());

        // Even with the URLs loaded, this tile only shows a coming-soon dialog.
        screen.findViewById(R.id.g4).performClick();
        assertEquals("Game Coming Soon", title(latestDialog()));
        assertTrue(message(latestDialog()).startsWith("Simplified roulette"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // The wallet and the URL list, polled every 3 s, go through one request queue whose threads end with the screen
    @Test
    public void pollingKeepsToOneRequestQueueThatEndsWithTheScreen() throws Exception {
        // Threads left by earlier tests' screens are counted first, so only this screen's share is
        // compared.
        long before = networkThreads();
        ActivityController<DashboardActivity> screen = build(DashboardActivity.class, MOBILE).setup();
        assertShows(screen.get(), R.id.tvWalletBalance, "Wallet Balance: K50.00");
        // Nine fake seconds cover three polling rounds. If each round made its own queue, the
        // thread count would grow by more than one queue's four.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(before + 4, networkThreads());
        screen.destroy();
        // Destroying the screen has to stop its queue. Otherwise its four threads would outlive
        // it.
        assertTrue(await(() -> networkThreads() == before));
    }

    @Test
    public void gameTilesShowTheirInfoWhileNoUrlsHaveArrived() throws Exception {
        // Without the game_urls key the answer is rejected as malformed, and every tile falls back
        // to showing its info.
        GameBackend.data().remove("game_urls");
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        assertTrue(await(() -> "Invalid response format".equals(ShadowToast.getTextOfLatestToast())));
        screen.findViewById(R.id.g2).performClick();
        assertEquals("Lucky 7", title(latestDialog()));
        assertTrue(message(latestDialog()).startsWith("A card game where you bet"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void flipperShowsTwentyGamesFourAPageWithTheirDetails() {
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        ViewFlipper flipper = screen.findViewById(R.id.miniGameFlipper);
        // Twenty games at four to a page give five pages.
        assertEquals(5, flipper.getChildCount());
        ViewGroup page = (ViewGroup) flipper.getChildAt(4);
        assertEquals(4, page.getChildCount());
        assertEquals("Rock Paper Scissors", text(page.getChildAt(3).findViewById(R.id.gameTitle)));
        ViewGroup first = (ViewGroup) flipper.getChildAt(0);
        first.getChildAt(0).performClick();
        assertEquals("High or Low", title(latestDialog()));
        assertTrue(message(latestDialog()).startsWith("A classic prediction game"));
        // A game without a description gets the placeholder message.
        first.getChildAt(2).performClick();
        assertEquals("War", title(latestDialog()));
        assertEquals("No details available.", message(latestDialog()));
    }

    @Test
    public void navigationOpensEachScreenWithTheUser() {
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        screen.findViewById(R.id.btnHome).performClick();
        assertEquals("You're viewing this page.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        int[] buttons = {R.id.lotteryCard, R.id.scratchCard, R.id.btnProfile, R.id.btnContact, R.id.btnTopUp, R.id.btnCashOut};
        Class<?>[] screens = {LotteryAct.class, VirtualCardAct.class, ProfileActivity.class, InAppSupport.class,
                TopUpWallet.class, CashOut.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("Ana", next.getStringExtra("first_name"));
            assertEquals(MOBILE, next.getStringExtra("mobile_number"));
            // Each target screen is also built from the forwarded intent, to check that it starts
            // with those extras.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
        }
        // Leaving for another screen finishes the dashboard.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutAsksFirstThenOpensLogin() {
        DashboardActivity screen = open(DashboardActivity.class, MOBILE);
        screen.findViewById(R.id.btnLogout).performClick();
        Dialog confirm = latestDialog();
        // Declining only closes the dialog, and nothing is started.
        confirm.findViewById(R.id.btn_no).performClick();
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Back shows the same logout confirmation as the button.
        screen.onBackPressed();
        latestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
