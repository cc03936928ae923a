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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VirtualCardActTest extends AppScreens {

    private static VirtualCardAct openWithWallet(String mobile, String wallet) throws Exception {
        VirtualCardAct screen = open(VirtualCardAct.class, mobile);
        assertShows(screen, R.id.tvWalletBalance, wallet);
        return screen;
    }

    // Scratch, then a card type (0 Smalltown, 1 Island Style) and a quantity, then Buy
    private static LinearLayout buy(VirtualCardAct screen, int type, int quantity) {
        screen.findViewById(R.id.btnScratch).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, type, type);
        Dialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerQuantity)).setSelection(quantity - 1);
        dialog.findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.scratchCardContainer);
    }

    // Taps a card and waits until the dialog holds the column titles and the six prizes
    private static Dialog play(View card) throws Exception {
        card.performClick();
        Dialog dialog = latestDialog();
        GridLayout grid = dialog.findViewById(R.id.scratch_card_container);
        assertTrue(await(() -> grid.getChildCount() >= 9));
        return dialog;
    }

    private static String[] prizes(Dialog dialog) {
        GridLayout grid = dialog.findViewById(R.id.scratch_card_container);
        String[] shown = new String[6];
        for (int i = 0; i < 6; i++) {
            View prize = grid.getChildAt(i + 3);
            shown[i] = prize.getVisibility() == View.VISIBLE ? text(prize) : null;
        }
        return shown;
    }

    private static void scratchAll(Dialog dialog) {
        View surface = dialog.findViewById(R.id.scratch_view);
        for (int y = 0; y <= surface.getHeight(); y += 20) {
            stroke(surface, 0, y, surface.getWidth(), y);
        }
    }

    @Test
    public void welcomesShowsTheWalletAndAlternatesTheCards() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        assertEquals("Welcome, Ana", text(screen.findViewById(R.id.tvWelcome)));
        ImageView card = screen.findViewById(R.id.ivScratchCard);
        assertEquals(R.drawable.smalltown1, shadowOf(card.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.islandstyle1, shadowOf(card.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rulesComeFormattedFromTheServer() throws Exception {
        VirtualCardAct screen = open(VirtualCardAct.class, MOBILE);
        screen.findViewById(R.id.infoImage).performClick();
        assertTrue(await(() -> latestDialog() != null));
        assertEquals("Scratch Card Rules", title(latestDialog()));
        assertTrue(message(latestDialog()).startsWith("How to play\n1. Buy Smalltown (K3.00)"));
        assertTrue(message(latestDialog()).endsWith("\n3. Equal amounts in a column win that amount."));
    }

    @Test
    public void builtInRulesWhenTheServerSaysNo() throws Exception {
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
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K44.00");
    }

    @Test
    public void tooLittleMoneyBuysNothing() throws Exception {
        VirtualCardAct screen = openWithWallet("70000002", "Wallet Balance: K4.00");
        assertEquals(0, buy(screen, 0, 2).getChildCount());
        assertEquals("Insufficient balance! Please top up your wallet.", ShadowToast.getTextOfLatestToast());
        assertEquals(4.0, GameBackend.data().getJSONObject("wallets").getDouble("70000002"), 0);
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
            wallet -= 5;
            assertShows(screen, R.id.tvWalletBalance, String.format("Wallet Balance: K%.2f", wallet));
            Dialog dialog = play(cards.getChildAt(0));
            assertEquals(0, cards.getChildCount());

            stroke(dialog.findViewById(R.id.scratch_view), 0, 0, 10, 10);
            assertNull(prizes(dialog)[0]);
            scratchAll(dialog);
            String[] shown = prizes(dialog);
            int wins = 0;
            for (int column = 0; column < 3; column++) {
                assertTrue(String.join(",", shown), drawn.contains(shown[column]) && drawn.contains(shown[column + 3]));
                if (shown[column].equals(shown[column + 3])) {
                    wins += shown[column].equals("Five") ? 5 : 50;
                }
            }
            if (wins == 0) {
                assertEquals("No match! Try Again Next Time.", ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals("You win! Total amount: " + wins + " Kina", ShadowToast.getTextOfLatestToast());
                assertTrue(await(() -> shadowOf(screen).peekNextStartedActivity() != null));
                Intent reload = shadowOf(screen).getNextStartedActivity();
                assertEquals(VirtualCardAct.class.getName(), reload.getComponent().getClassName());
                assertEquals(MOBILE, reload.getStringExtra("mobile_number"));
            }
            wallet += wins;
            assertEquals(wallet, GameBackend.data().getJSONObject("wallets").getDouble(MOBILE), 0);
        }
    }

    @Test
    public void builtInPrizesAndSymbolsWhenTheServerSaysNoGiveNoMatch() throws Exception {
        GameBackend.data().getJSONObject("cards").remove("Smalltown");
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        Dialog dialog = play(buy(screen, 0, 1).getChildAt(0));
        scratchAll(dialog);
        String[] shown = prizes(dialog);
        assertEquals("K0", shown[0]);
        assertEquals("K10", shown[3]);
        assertEquals("K300", shown[5]);
        assertEquals("No match! Try Again Next Time.", ShadowToast.getTextOfLatestToast());
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K47.00");
    }

    @Test
    public void closingAnUnplayedCardForfeitsIt() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
        LinearLayout cards = buy(screen, 1, 2);
        Dialog dialog = play(cards.getChildAt(0));
        dialog.findViewById(R.id.btn_close).performClick();
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals("Confirm Exit", title(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, cards.getChildCount());
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K40.00");
    }

    @Test
    public void leavingSavesUnplayedCardsAndSaveGameBringsThemBack() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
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
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "New Card Quantity: 1".equals(ShadowToast.getTextOfLatestToast())));

        again.findViewById(R.id.btnProfile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWithEveryCardPlayedSavesNothing() throws Exception {
        VirtualCardAct screen = openWithWallet(MOBILE, "Wallet Balance: K50.00");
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
        assertEquals("Back button is disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertShows(screen, R.id.tvWalletBalance, "Wallet Balance: K50.00");

        screen.findViewById(R.id.btnLogout).performClick();
        latestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
