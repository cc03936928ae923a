/*
 * Tests VirtualCardAct, the scratch-card screen: buying cards against the wallet, playing them in
 * the scratch dialog, prizes from served or built-in tables, saving and restoring unplayed cards,
 * and navigation. The helpers chain into one flow. openWithWallet waits for the balance, buy picks
 * a type and quantity and waits for the purchase toast, play opens a card and waits for its grid,
 * and scratchAll uncovers the whole surface so the result is announced. GameBackend's data is
 * edited in place to steer what the server answers.
 */
package com.app.win67onlinelottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import backend.GameBackend;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VirtualCardActTest extends AppScreens {

    private static VirtualCardAct openWithWallet(String mobile, String wallet) throws Exception {
        // Purchases are checked against the balance shown, so tests wait for it before buying.
        VirtualCardAct screen = open(VirtualCardAct.class, mobile);
        assertShows(screen, R.id.tvWalletBalance, wallet);
        return screen;
    }

    // Scratch, then a card type (0 Smalltown, 1 Island Style) and a quantity, then Buy; waits for the toast that
    // tells how the purchase went
    private static LinearLayout buy(VirtualCardAct screen, int type, int quantity) throws Exception {
        // The type list is the latest dialog after this click, and clicking position type picks
        // Smalltown or Island Style.
        screen.findViewById(R.id.btnScratch).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, type, type);
        Dialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerQuantity)).setSelection(quantity - 1);
        // Counting the toasts before confirming lets the wait notice any new toast, whether the
        // purchase succeeded or failed.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.btnConfirm).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        // A final idle lets the bought cards' views be added before the container is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.scratchCardContainer);
    }

    // Taps a card and waits until the dialog holds the column titles and the six prizes
    private static Dialog play(View card) throws Exception {
        card.performClick();
        // The card's dialog opens on the click, but its grid fills only once the prizes are ready.
        Dialog dialog = latestDialog();
        GridLayout grid = dialog.findViewById(R.id.scratch_card_container);
        assertTrue(await(() -> grid.getChildCount() >= 9));
        return dialog;
    }

    private static String[] prizes(Dialog dialog) {
        GridLayout grid = dialog.findViewById(R.id.scratch_card_container);
        String[] shown = new String[6];
        for (int i = 0; i < 6; i++) {
            // Children 0 to 2 are the column titles. Children 3 to 8 are two rows of three prizes,
            // so shown[c] and shown[c + 3] share a column. A hidden prize is returned as null.
            View prize = grid.getChildAt(i + 3);
            shown[i] = prize.getVisibility() == View.VISIBLE ? text(prize) : null;
        }
        return shown;
    }

    // A press of Back on the scratch dialog: one confirmation each time
    private static AlertDialog pressBack(Dialog dialog) {
        int shown = ShadowDialog.getShownDialogs().size();
        // Both halves of the key press are sent, since a dialog acts on Back only when the key
        // comes up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Exactly one new dialog, the confirmation, must follow each press.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        return (AlertDialog) latestDialog();
    }

    private static void scratchAll(Dialog dialog) {
        View surface = dialog.findViewById(R.id.scratch_view);
        // Strokes every 20 px down the full width put every point within 10 px of some stroke,
        // inside the 24 px reach, so every grid cell is marked.
        for (int y = 0; y <= surface.getHeight(); y += 20) {
            stroke(surface, 0, y, surface.getWidth(), y);
        }
    }

    @Test
    public void welcomesShowsTheWalletAndAlternatesTheCards() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        assertEquals("Welcome, Ana", text(screen.findViewById(R.id.tvWelcome)));
        // The card picture starts on smalltown1 and switches to islandstyle1 after three fake
        // seconds.
        ImageView card = screen.findViewById(R.id.ivScratchCard);
        assertEquals(R.drawable.smalltown1, shadowOf(card.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.islandstyle1, shadowOf(card.getDrawable()).getCreatedFromResId());
    }

    // Balance refreshes go through the screen's one request queue; its threads and the card images end with it
    @Test
    public void oneRequestQueueAndTheCardImagesEndWithTheScreen() throws Exception {
        long before = networkThreads();
        ActivityController<VirtualCardAct> screen = build(VirtualCardAct.class, MOBILE).setup();
        // Each Back refreshes the balance. Both refreshes have to go through the queue that
        // already exists, so the count rises by four only.
        screen.get().onBackPressed();
        screen.get().onBackPressed();
        assertShows(screen.get(), R.id.tvWalletBalance, "Wallet Balance: K50.00");
        assertEquals(before + 4, networkThreads());
        screen.destroy();
        assertTrue(await(() -> networkThreads() == before));
        ImageView card = screen.get().findViewById(R.id.ivScratchCard);
        // After destroy the picture must stop changing: two views three seconds apart show the
        // same image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int shown = shadowOf(card.getDrawable()).getCreatedFromResId();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, shadowOf(card.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rulesComeFormattedFromTheServer() throws Exception {
        VirtualCardAct screen = open(VirtualCardAct.class, MOBILE);
        screen.findViewById(R.id.infoImage).performClick();
        assertTrue(await(() -> latestDialog() != null));
        assertEquals("Scratch Card Rules", title(latestDialog()));
        // The served rules are joined into one message: a heading line followed by numbered rules.
        assertTrue(message(latestDialog()).startsWith("How to play\n1. Buy Smalltown (K3.00)"));
        assertTrue(message(latestDialog()).endsWith("\n3. Equal amounts in a column win that amount."));
    }

    @Test
    public void builtInRulesWhenTheServerSaysNo() throws Exception {
        // Without the rules key, the dialog falls back to the screen's own title and text.
        GameBackend.data().remove("rules");
        VirtualCardAct screen = open(VirtualCardAct.class, MOBILE);
        screen.findViewById(R.id.infoImage).performClick();
        assertTrue(await(() -> latestDialog() != null));
        assertEquals("Game Rules", title(latestDialog()));
        assertTrue(message(latestDialog()).startsWith("Virtual Scratch Card Rules:"));
    }

    @Test
    public void buyingCardsShowsThemAndDebitsTheWallet() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        assertEquals(2, buy(screen, 0, 2).getChildCount());
        // Two Smalltown cards take K6, so one costs K3.
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K44.00");
    }

    @Test
    public void tooLittleMoneyBuysNothing() throws Exception {
        VirtualCardAct screen = openWithWallet("70000002", "Wallet Balance: K4.00");
        // Two cards at K3 exceed the K4 shown, so the purchase is refused and the server's wallet
        // is left untouched.
        assertEquals(0, buy(screen, 0, 2).getChildCount());
        assertEquals("Insufficient balance! Please top up your wallet.", ShadowToast.getTextOfLatestToast());
        assertEquals(4.0, GameBackend.data().getJSONObject("wallets").getDouble("70000002"), 0);

        // The server refuses a debit that the shown balance allows (the money went elsewhere meanwhile)
        GameBackend.data().getJSONObject("wallets").put("70000002", 2.0);
        assertEquals(0, buy(screen, 0, 1).getChildCount());
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
    }

    // Five Island Style cards, each on a fresh screen (a win reloads it), drawn from two served values of equal
    // weight (500 weighs nothing) and shown with served symbols that the built-in table lacks
    @Test
    public void scratchingRevealsWeightedPrizesAndPaysEachMatchingColumn() throws Exception {
        GameBackend.data().getJSONObject("cards").getJSONObject("Island Style")
                .put("configs", new JSONArray().put(new JSONObject().put("prize_value", 5).put("weight", 1))
                        .put(new JSONObject().put("prize_value", 50).put("weight", 1))
                        .put(new JSONObject().put("prize_value", 500).put("weight", 0)))
                .put("symbols", new JSONObject().put("5", "Five").put("50", "Fifty").put("500", "Jackpot"));
        List<String> drawn = List.of("Five", "Fifty");
        double wallet = 50;
        for (int card = 0; card < 5; card++) {
            VirtualCardAct screen = openWithWallet(MOBILE, String.format("Wallet Balance: K%.2f", wallet));
            LinearLayout cards = buy(screen, 1, 1);
            // An Island Style card costs K5.
            wallet -= 5;
            assertShows(screen, R.id.tvWalletBalance, String.format("Wallet Balance: K%.2f", wallet));
            Dialog dialog = play(cards.getChildAt(0));
            // Opening a card removes it from the list of unplayed cards.
            assertEquals(0, cards.getChildCount());

            stroke(dialog.findViewById(R.id.scratch_view), 0, 0, 10, 10);
            // A small stroke near the corner does not yet reveal the prizes.
            assertNull(prizes(dialog)[0]);
            scratchAll(dialog);
            String[] shown = prizes(dialog);
            int wins = 0;
            for (int column = 0; column < 3; column++) {
                // Both cells of every column must be one of the two weighted values. The
                // zero-weight value must never be drawn.
                assertTrue(String.join(",", shown), drawn.contains(shown[column]) && drawn.contains(shown[column + 3]));
                if (shown[column].equals(shown[column + 3])) {
                    // Example: Five twice in column 0 and Fifty twice in column 2 win 55,
                    // announced as 55 Kina.
                    wins += shown[column].equals("Five") ? 5 : 50;
                }
            }
            if (wins == 0) {
                assertEquals("No match! Try Again Next Time.", ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals("You win! Total amount: " + wins + " Kina", ShadowToast.getTextOfLatestToast());
                // A win restarts the screen for the same user, so the next round opens a fresh
                // one.
                assertTrue(await(() -> shadowOf(screen).peekNextStartedActivity() != null));
                Intent reload = shadowOf(screen).getNextStartedActivity();
                assertEquals(VirtualCardAct.class.getName(), reload.getComponent().getClassName());
                assertEquals(MOBILE, reload.getStringExtra("mobile_number"));
            }
            wallet += wins;
            // The server's wallet must match the running total: the card's price taken off, the
            // column wins added.
            assertEquals(wallet, GameBackend.data().getJSONObject("wallets").getDouble(MOBILE), 0);
        }
    }

    // The first card while the server says no, the second while it has no prize with a weight: the built-in prizes,
    // laid out once, told once however long the scratching goes on
    @Test
    public void builtInPrizesAndSymbolsWhenTheServerSaysNoGiveNoMatch() throws Exception {
        // The Smalltown entry is missing while the first card is played, so the built-in table is
        // used.
        JSONObject smalltown = (JSONObject) GameBackend.data().getJSONObject("cards").remove("Smalltown");
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        LinearLayout cards = buy(screen, 0, 2);
        for (int card = 0; card < 2; card++) {
            if (card == 1) {
                // For the second card the entry is back but has no prize configs, and the built-in
                // table must still be used.
                GameBackend.data().getJSONObject("cards").put("Smalltown", smalltown.put("configs", new JSONArray()));
            }
            Dialog dialog = play(cards.getChildAt(0));
            // Half a second of real time gives any late answer a chance to add a second layout.
            // The grid must still hold exactly nine children.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(9, ((GridLayout) dialog.findViewById(R.id.scratch_card_container)).getChildCount());
            int toasts = ShadowToast.shownToastCount();
            scratchAll(dialog);
            String[] shown = prizes(dialog);
            assertEquals("K0", shown[0]);
            assertEquals("K10", shown[3]);
            assertEquals("K300", shown[5]);
            assertEquals("No match! Try Again Next Time.", ShadowToast.getTextOfLatestToast());
            // The many strokes of scratchAll must produce a single result toast.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            dialog.dismiss();
        }
        // The built-in prizes give no match, so only the K6 for two cards is gone.
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K44.00");
    }

    // Every cell K3, so each column wins
    @Test
    public void aWinSavesTheUnplayedCardsAndUsesUpTheSavedCardItWasOn() throws Exception {
        GameBackend.data().getJSONObject("cards").getJSONObject("Smalltown")
                .put("configs", new JSONArray().put(new JSONObject().put("prize_value", 3).put("weight", 1)));
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        // Three cards cost K9, leaving K41. Every cell is K3, so each card's three columns win K9.
        scratchAll(play(buy(screen, 0, 3).getChildAt(0)));
        assertTrue(await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(VirtualCardAct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The win saves the two unplayed cards before the screen reloads.
        assertTrue(ShadowToast.showedToast("Cards saved"));

        VirtualCardAct reloaded = open(VirtualCardAct.class, MOBILE);
        reloaded.findViewById(R.id.saveGame).performClick();
        LinearLayout saved = reloaded.findViewById(R.id.scratchCardContainer);
        assertTrue(await(() -> saved.getChildCount() == 2));
        scratchAll(play(saved.getChildAt(0)));
        assertTrue(await(() -> shadowOf(reloaded).peekNextStartedActivity() != null));
        // 41 plus two wins of 9 makes 59.
        assertEquals(59.0, GameBackend.data().getJSONObject("wallets").getDouble(MOBILE), 0);

        VirtualCardAct last = open(VirtualCardAct.class, MOBILE);
        last.findViewById(R.id.saveGame).performClick();
        LinearLayout left = last.findViewById(R.id.scratchCardContainer);
        // The saved card that was played is used up, leaving one.
        assertTrue(await(() -> left.getChildCount() == 1));
    }

    @Test
    public void closingAnUnplayedCardForfeitsIt() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        LinearLayout cards = buy(screen, 1, 2);
        Dialog dialog = play(cards.getChildAt(0));
        // Declining the confirmation keeps the scratch dialog open.
        pressBack(dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_close).performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals("Confirm Exit", title(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The card that was opened is gone without a refund: two K5 cards leave K40, and one card
        // remains.
        assertEquals(1, cards.getChildCount());
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K40.00");
    }

    @Test
    public void leavingSavesUnplayedCardsAndSaveGameBringsThemBack() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        // Dismissing the dialog of a card that was opened still removes it, so two unplayed cards
        // are saved.
        play(buy(screen, 0, 3).getChildAt(0)).dismiss();
        screen.findViewById(R.id.btnHome).performClick();
        assertTrue(await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Cards saved", ShadowToast.getTextOfLatestToast());

        VirtualCardAct again = open(VirtualCardAct.class, MOBILE);
        again.findViewById(R.id.saveGame).performClick();
        LinearLayout cards = again.findViewById(R.id.scratchCardContainer);
        assertTrue(await(() -> cards.getChildCount() == 2));
        Dialog dialog = play(cards.getChildAt(0));
        pressBack(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the exit from a saved card lowers the saved count from two to one.
        assertTrue(await(() -> "New Card Quantity: 1".equals(ShadowToast.getTextOfLatestToast())));

        again.findViewById(R.id.btnProfile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingStillLeavesWhenTheCardsCannotBeSaved() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        buy(screen, 0, 2);
        // With the backend stopped, saving the cards fails.
        GameBackend.stop();
        screen.findViewById(R.id.btnHome).performClick();
        // The error is shown, but the next screen still starts.
        assertTrue(await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals("Network error occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithEveryCardPlayedSavesNothing() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        // No unplayed card is left, so Contact is checked straight after the click without waiting
        // for a save.
        play(buy(screen, 0, 1).getChildAt(0)).dismiss();
        screen.findViewById(R.id.btnContact).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(InAppSupport.class.getName(), next.getComponent().getClassName());
        assertEquals("Ana", next.getStringExtra("first_name"));
    }

    @Test
    public void topUpAndCashOutOpenTheirScreens() {
        VirtualCardAct screen = open(VirtualCardAct.class, MOBILE);
        screen.findViewById(R.id.btnTopUp).performClick();
        assertEquals(TopUpWallet.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btnCashOut).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CashOut.class.getName(), next.getComponent().getClassName());
        assertEquals(MOBILE, next.getStringExtra("mobile_number"));
    }

    @Test
    public void logoutAsksFirstAndBackOnlyRefreshesTheWallet() throws Exception {
        VirtualCardAct screen = open(VirtualCardAct.class, MOBILE);
        screen.onBackPressed();
        // Back neither leaves nor asks about logout: it shows a toast and refreshes the balance.
        assertEquals("Back button is disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K50.00");

        screen.findViewById(R.id.btnLogout).performClick();
        latestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
