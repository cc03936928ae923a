/*
 * Runs the signed-in user's home screen. It reads first_name and mobile_number from the launching
 * intent, shows the wallet balance, a once-a-day prize wheel, a paged strip of mini-game tiles and
 * ten game tiles, and hands the same two extras to every screen it opens. A Handler loop refetches
 * the game URL list every three seconds, and after each good response it rebinds the ten tiles to
 * open WebViewActivity or a coming-soon dialog. A wheel win goes through insertWalletEntry, whose
 * success triggers fetchWalletBalance, so both use the one Volley queue and the mobile number as
 * the account key. onDestroy ends the loop and stops the queue.
 */
package com.app.win67onlinelottery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    TextView responsible_gaming,tvScrollingText;
    LinearLayout g1,g2,g3,g4,g5,g6,g7,g8,g9,g10,g11,g12,g13,g14,g15;
    ImageView lotteryCard, scratchCard;
    Button btnHome, btnProfile,btnLogout,btnContact,btnTopUp,btnCashOut;
    private TextView tvWelcome;
    private TextView tvWalletBalance;
    /**
     * Wheel segments in order. The index picked by a spin is also the index into this array, and
     * its length of six sets each segment to 60 degrees. "Try Again" entries pay nothing; the
     * others become amounts once non-numeric characters are stripped.
     */
    private String[] prizes = {".01", ".05", "Try Again",".01", ".05", "Try Again"};
    private double[] prizeAmounts = {0.01, 0.05, 0.0,0.01, 0.05, 0.0};

    double currentWalletBalance;
    /**
     * Endpoint used by fetchWalletBalance, which posts mobile_number and expects a JSON object
     * holding success plus either wallet_balance or message.
     */
    String apiURL = "https://games-backend.example/app/fetchWalletBalance.php";

    /**
     * Filled by position from the server's JSON array, so slot i belongs to tile g1 through g10 in
     * order. Slots stay null until a response fills them, and a null or empty slot makes its tile
     * show the coming-soon dialog.
     */
    String[] urls = new String[10]; // Game URLs fetched from the server
    String[] descriptions = {
            "Predict if the next card will be higher or lower than the current one. Win multipliers increase with each correct guess!",
            "A card game where you aim to land a 7. Strategic and lucky!",
            "Match juicy fruit symbols in a 3-reel slot. Watch out for wilds!",
            "Bet on red or black in this simplified roulette game.",
            "Quick 3-reel slot with fun symbols and fast-paced wins.",
            "Roll dice and bet on outcomes. Riskier bets = higher rewards.",
            "Mini roulette with 1-12 numbers. Fast, fun, and rewarding.",
            "Spin a colorful wheel for a chance to win big instantly.",
            "Slot with scatter symbols – win from anywhere on the reels!",
            "Similar to Baccarat – get as close as possible to 9!"
    };

    /**
     * Read by the tile listeners that setClickListeners installs. onCreate declares a local array
     * with the same text, and its own first-round listeners use that local array instead of this
     * field.
     */
    String[] messages = {
            "Predict if the next card will be higher or lower than the current one. Win multipliers increase with each correct guess in a row! Simple to play but thrilling to master.",
            "A card game where you bet on hitting the magic number 7. Get special bonuses for exact matches and build your winnings through strategic decisions.",
            "Classic 3-reel slot machine with juicy fruit symbols. Match fruits across paylines to win, with wild symbols and free spin bonuses for bigger payouts!",
            "Simplified roulette where you just bet on red or black. Nearly 50/50 odds make this perfect for quick, exciting betting sessions.",
            "A streamlined 3-reel slot experience with classic symbols. Quick spins and frequent small wins keep the action fast and fun.",
            "Roll virtual dice and bet on numbers or combinations. Features multiple betting options with instant results and increasing payouts for riskier bets.",
            "A compact version of roulette with numbers 1-12. Bet on colors, numbers or ranges - all the excitement of roulette in faster-paced gameplay.",
            "Spin the colorful wheel for instant cash prizes! Different segments offer varying rewards, with special multiplier zones for bonus winnings.",
            "Unique slots where matching symbols anywhere on the reels wins! Scatter symbols trigger free spins with multiplied payouts - no paylines needed.",
            "Card game similar to Baccarat where you aim to get closest to 9. Beat the dealer's hand with strategic hits and stands for big rewards."
    };
    /**
     * Created during field initialisation on the main thread, so its posts run on the main looper;
     * fetchRunnable reschedules itself through it.
     */
    private final Handler handler = new Handler();
    private RequestQueue requestQueue; // One queue for all of this screen's requests
    /**
     * Milliseconds between one run of fetchRunnable and the next. The next run does not wait for
     * the previous request to finish, so slow responses can arrive out of step with the polls.
     */
    private final int FETCH_INTERVAL = 3000; // 3 seconds
    /**
     * Builds the screen and wires every listener. Order matters: the window feature and fullscreen
     * flag come before setContentView, views are looked up before use, and the queue exists before
     * the first fetch is posted. The tile listeners set here only describe each game; the first
     * good URL response replaces them through setClickListeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the framework throws
        // because content was already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_dashboard);
        // Pads the root view by the system bar insets, so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        tvScrollingText = findViewById(R.id.tvScrollingText);

        tvWelcome =findViewById(R.id.tvWelcome);
        tvWalletBalance =findViewById(R.id.tvWalletBalance);
        btnHome = findViewById(R.id.btnHome);
        btnProfile = findViewById(R.id.btnProfile);
        btnContact = findViewById(R.id.btnContact);
        btnLogout = findViewById(R.id.btnLogout);
        btnTopUp = findViewById(R.id.btnTopUp);
        btnCashOut = findViewById(R.id.btnCashOut);
        lotteryCard = findViewById(R.id.lotteryCard);
        scratchCard = findViewById(R.id.scratchCard);
        g1 = findViewById(R.id.g1);
        g2 = findViewById(R.id.g2);
        g4 = findViewById(R.id.g4);
        g5 = findViewById(R.id.g5);
        g6 = findViewById(R.id.g6);
        g7 = findViewById(R.id.g7);
        g8 = findViewById(R.id.g8);
        g9 = findViewById(R.id.g9);
        g10 = findViewById(R.id.g10);
        g3 = findViewById(R.id.g3);
        responsible_gaming = findViewById(R.id.responsible_gambling);
        // A TextView only runs a marquee while it is selected or focused, so selecting both lets
        // their text scroll if the layout sets marquee ellipsizing.
        responsible_gaming.setSelected(true);
        tvScrollingText.setSelected(true);
        requestQueue = Volley.newRequestQueue(this);
        // Runs the first URL fetch on the next main-loop turn. The runnable then repeats every
        // FETCH_INTERVAL until onDestroy removes it.
        handler.post(fetchRunnable);
        Intent intent = getIntent();

        // Either extra is null when the intent lacks it. firstName is checked before use, but
        // mobNum is passed on as it is to the wheel, the balance request and every screen opened
        // below.
        String firstName = intent.getStringExtra("first_name");
        String mobNum = intent.getStringExtra("mobile_number");
        // Shows at most once per calendar day, decided by the date saved in SpinWheelPrefs.
        showSpinWheelDialog(mobNum);

        // First balance load; after this the balance is reloaded only after a prize insert gets a
        // reply.
        fetchWalletBalance(mobNum);
        setupGameFlipper();

        if (firstName != null) {
            tvWelcome.setText("Welcome, " + firstName);
        }
        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Home is the current screen, so this button only shows a toast and opens nothing.
                Toast.makeText(DashboardActivity.this,"You're viewing this page.",Toast.LENGTH_SHORT).show();
            }
        });
        lotteryCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each navigation button starts its screen with the same two extras and then calls
                // finish, so this dashboard is no longer on the back stack once another screen
                // opens.
                Intent intent = new Intent(DashboardActivity.this, LotteryAct.class);
                    // Pass the user data as extras
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                    startActivity(intent);
                    finish();
            }
        });
        scratchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, VirtualCardAct.class);
                // Pass the user data as extras
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                startActivity(intent);
                finish();
            }
        });
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, ProfileActivity.class);
                // Pass the user data as extras
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                startActivity(intent);
                finish();
            }
        });
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, InAppSupport.class);
                // Pass the user data as extras
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                startActivity(intent);
                finish();
            }
        });
        btnTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, TopUpWallet.class);
                // Pass the user data as extras
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                startActivity(intent);
                finish();
            }
        });
        btnCashOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, CashOut.class);
                // Pass the user data as extras
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                startActivity(intent);
                finish();
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same confirmation dialog as onBackPressed. It is not cancelable, so only its Yes
                // and No buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_custom, null);
                builder.setView(dialogView);

                // Initialize buttons
                Button btnYes = dialogView.findViewById(R.id.btn_yes);
                Button btnNo = dialogView.findViewById(R.id.btn_no);

                builder.setCancelable(false);
                // Create the dialog
                AlertDialog dialog = builder.create();

                // Set up button listeners
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Handle logout action
                        Intent intent = new Intent(DashboardActivity.this, LoginActivity.class);
                        // Logout opens LoginActivity without extras and finishes this screen; no
                        // stored data is cleared here.
                        startActivity(intent);
                        finish();
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss(); // Close the dialog if "No" is clicked
                    }
                });

                // Show the dialog
                dialog.show();
            }
        });
        // Ten tiles matched by index to titles and messages below. These listeners last only until
        // setClickListeners replaces them after the first successful URL fetch.
        LinearLayout[] layouts = new LinearLayout[] {
                findViewById(R.id.g1),  // LinearLayout containing game images/tiles
                findViewById(R.id.g2),
                findViewById(R.id.g3),
                findViewById(R.id.g4),
                findViewById(R.id.g5),
                findViewById(R.id.g6),
                findViewById(R.id.g7),
                findViewById(R.id.g8),
                findViewById(R.id.g9),
                findViewById(R.id.g10)
        };

        String[] titles = new String[] {
                "High or Low",
                "Lucky 7",
                "Fruit Slots",
                "Color Roulette",
                "Mini Slots",
                "Dice",
                "Mini Roulette",
                "Spin and Win",
                "Scatter",
                "Lucky 9"
        };

        String[] messages = new String[] {
                "Predict if the next card will be higher or lower than the current one. Win multipliers increase with each correct guess in a row! Simple to play but thrilling to master.",
                "A card game where you bet on hitting the magic number 7. Get special bonuses for exact matches and build your winnings through strategic decisions.",
                "Classic 3-reel slot machine with juicy fruit symbols. Match fruits across paylines to win, with wild symbols and free spin bonuses for bigger payouts!",
                "Simplified roulette where you just bet on red or black. Nearly 50/50 odds make this perfect for quick, exciting betting sessions.",
                "A streamlined 3-reel slot experience with classic symbols. Quick spins and frequent small wins keep the action fast and fun.",
                "Roll virtual dice and bet on numbers or combinations. Features multiple betting options with instant results and increasing payouts for riskier bets.",
                "A compact version of roulette with numbers 1-12. Bet on colors, numbers or ranges - all the excitement of roulette in faster-paced gameplay.",
                "Spin the colorful wheel for instant cash prizes! Different segments offer varying rewards, with special multiplier zones for bonus winnings.",
                "Unique slots where matching symbols anywhere on the reels wins! Scatter symbols trigger free spins with multiplied payouts - no paylines needed.",
                "Card game similar to Baccarat where you aim to get closest to 9. Beat the dealer's hand with strategic hits and stands for big rewards."
        };

        for (int i = 0; i < layouts.length; i++) {
            int index = i;

            // index is a per-iteration copy of i, because the anonymous listener can only capture
            // an effectively final local.
            layouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create an AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    // OK and Cancel both just dismiss; neither one starts a game.
                    builder.setTitle(titles[index])
                            .setMessage(messages[index])  // Corresponding message
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss(); // Dismiss dialog when "OK" is clicked
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss(); // Dismiss dialog when "Cancel" is clicked
                                }
                            });

                    // Create and show the dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }


    /**
     * Each run only queues a request and schedules the next run. The network work happens on
     * Volley's threads, and the response callback comes back on the main thread.
     */
    private final Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            fetchGameUrls();
            handler.postDelayed(this, FETCH_INTERVAL); // Schedule the next fetch
        }
    };


    /**
     * GETs a JSON array of strings, stores entry i in urls[i], then rebuilds all ten tile
     * listeners, so every successful poll reinstalls them. A parse failure and a network error
     * each show a toast, and because polling repeats, a lasting failure shows it again each
     * interval.
     */
    private void fetchGameUrls(){
        String url = "https://games-backend.example/get_game_urls.php";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONArray jsonArray = new JSONArray(response);  // Parse JSON array
                        // Server positions map straight to tiles. A two-element array fills
                        // urls[0] and urls[1] only, and the later slots keep whatever earlier
                        // responses left in them.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            urls[i] = jsonArray.getString(i);  // Store URLs in the array
                        }
                        // The new listeners read urls when clicked, not when bound, so a later
                        // poll also changes where an existing listener leads.
                        setClickListeners();  // Set click listeners after fetching URLs
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Invalid response format", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), "Failed to load URLs", Toast.LENGTH_SHORT).show());
        requestQueue.add(stringRequest);
    }
    /**
     * Replaces each tile's listener. On click it reads urls[index]: a non-empty string opens
     * WebViewActivity with it as the url extra, and null or empty shows a Game Coming Soon dialog
     * with that tile's text from the messages field.
     */
    private void setClickListeners() {
        LinearLayout[] layouts = new LinearLayout[]{
                findViewById(R.id.g1),  // LinearLayout containing game images/tiles
                findViewById(R.id.g2),
                findViewById(R.id.g3),
                findViewById(R.id.g4),
                findViewById(R.id.g5),
                findViewById(R.id.g6),
                findViewById(R.id.g7),
                findViewById(R.id.g8),
                findViewById(R.id.g9),
                findViewById(R.id.g10)
        };

        // Set click listeners for each game
        for (int i = 0; i < layouts.length; i++) {
            // Per-iteration copy of i for the lambda, which can only capture effectively final
            // locals.
            int index = i;
            layouts[i].setOnClickListener(v -> {
                // For example, after a response of two URLs, tile g1 opens the first one, while
                // tile g3 shows Game Coming Soon.
                if (urls[index] != null && !urls[index].isEmpty()) {
                    Intent intent = new Intent(v.getContext(), WebViewActivity.class);
                    intent.putExtra("url", urls[index]);  // Pass URL to WebViewActivity
                    v.getContext().startActivity(intent);
                } else {
                    // Show "Game Coming Soon" dialog if the URL is null or empty
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle("Game Coming Soon")
                            .setMessage(messages[index])  // Corresponding message
                            .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Fills the ViewFlipper with pages of four inflated game_item views. gameIcons and gameNames
     * are read with the same index, so they have to keep the same length and order. A click on an
     * item shows that game's details through showGameInfo.
     */
    private void setupGameFlipper() {
        ViewFlipper flipper = findViewById(R.id.miniGameFlipper);
        LayoutInflater inflater = LayoutInflater.from(this);

        int[] gameIcons = {
                R.drawable.highlow, R.drawable.lucky7, R.drawable.war, R.drawable.redblack,
                R.drawable.cardmatch, R.drawable.dice, R.drawable.highlow, R.drawable.lucky7,
                R.drawable.dice,R.drawable.war, R.drawable.redblack, R.drawable.highlow,R.drawable.cardmatch,R.drawable.dice,
                R.drawable.redblack,R.drawable.war, R.drawable.highlow, R.drawable.lucky7,
                R.drawable.cardmatch, R.drawable.dice
        };
        String[] gameNames = {
                "High or Low", "Lucky 7", "War", "Red or Black", "Card Match",
                "Roll the Dice", "Sic Bo Mini", "Lucky Number", "Even or Odd",
                "Mini Roulette", "Spin & Win", "Lucky Wheel", "Color Roulette",
                "Number Spin", "Mini Slots", "Fruit Slots", "Coin Flip",
                "Lucky Draw", "Tic Tac Toe", "Rock Paper Scissors"
        };

        // With twenty names the loop runs for i = 0, 4, 8, 12 and 16, giving five full pages. The
        // inner bound i + j < length would shorten a last page if the count were not a multiple of
        // four.
        for (int i = 0; i < gameNames.length; i += 4) {
            LinearLayout gamePage = new LinearLayout(this);
            gamePage.setOrientation(LinearLayout.HORIZONTAL);
            gamePage.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            gamePage.setGravity(Gravity.CENTER_HORIZONTAL);



            for (int j = 0; j < 4 && i + j < gameNames.length; j++) {
                // Inflating with a null parent means the item's root layout_ attributes are not
                // applied until addView gives it a LinearLayout's default params.
                View gameItem = inflater.inflate(R.layout.game_item, null);

                ImageView gameIcon = gameItem.findViewById(R.id.gameIcon);
                TextView gameTitle = gameItem.findViewById(R.id.gameTitle);

                gameIcon.setImageResource(gameIcons[i + j]);
                gameTitle.setText(gameNames[i + j]);

                // Set onClick listener for each game item
                int finalI = i;
                // Copies of the loop counters for the lambda. An item on page two, slot three, has
                // finalI 4 and finalJ 2 and shows gameNames[6], "Sic Bo Mini".
                int finalJ = j;
                gameItem.setOnClickListener(view -> {
                    showGameInfo(gameNames[finalI + finalJ]);
                });

                gamePage.addView(gameItem);
            }
            // One child per page; the flipper displays one page at a time.
            flipper.addView(gamePage);
        }
    }
    /**
     * Looks up the text by exact name and shows it. The null listener on OK still closes the
     * dialog, because AlertDialog buttons dismiss when clicked.
     */
    private void showGameInfo(String gameName) {
        String gameDetails = getGameDetails(gameName);

        // Show an AlertDialog with game info
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(gameName)
                .setMessage(gameDetails)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Matches exact strings, case and punctuation included. Flipper names without a case, such as
     * "War" or "Coin Flip", get the default text.
     */
    private String getGameDetails(String gameName) {
        switch (gameName) {
            case "High or Low":
                return "A classic prediction game with simple rules and big wins!\n" +
                        "Predict whether the next card will be higher or lower than the current one. With straightforward gameplay and increasing multipliers for consecutive correct guesses, this game offers exciting risk-reward decisions that keep players on the edge of their seats.";

            case "Lucky 7":
                return "A game where you select a number between 1 and 6. If the drawn number matches your selection, you win.";

            case "Fruit Slots":
                return "Spin the reels for fruity jackpots!\n" +
                        "Traditional slot machine excitement with vibrant fruit symbols. Match 3 or more identical fruits across the paylines to win instant prizes, with special bonus symbols that unlock free spins and multiplier rewards.";

            case "Color Roulette":
                return "A variation of roulette where you bet on a color rather than a number.";

            case "Mini Slots":
                return "A small-scale slot machine game where you spin the reels and win based on the combination of symbols.";

            case "Roll the Dice":
                return "You place a bet on the outcome of a dice roll. If your chosen number matches, you win.";

            case "Mini Roulette":
                return "A smaller version of roulette where you bet on a number, color, or range of numbers.";

            case "Spin & Win":
                return "A wheel of fortune game where you spin the wheel and win based on the section it lands on.";

            case "Scatter":
                return "Match symbols anywhere to win big!\n" +
                        "Unlike traditional slots, this game pays out when matching symbols appear anywhere on the reels - no paylines needed! Special scatter symbols trigger free spins and bonus rounds with multiplied payouts.";

            case "Lucky 9":
                return "Beat the dealer in this card-based challenge!\n" +
                        "Players receive cards aiming to get closest to 9 without going over. With simple rules similar to Baccarat but faster gameplay, it's perfect for those who enjoy strategic card comparisons.";

            default:
                return "No details available.";
        }
    }


    /**
     * Shows the prize wheel once per calendar day on this device, keyed on a date string in
     * SpinWheelPrefs. The date is saved as soon as the dialog is shown, before any spin, so
     * closing it with the dismiss icon still uses up the day. A spin picks a segment, animates the
     * wheel, shows the prize dialog, credits a win through insertWalletEntry and closes the wheel
     * dialog.
     */
    private void showSpinWheelDialog(String mobNum) {
        // Get today's date as a string (format: YYYY-MM-DD)
        SharedPreferences sharedPreferences = getSharedPreferences("SpinWheelPrefs", MODE_PRIVATE);
        String lastShownDate = sharedPreferences.getString("lastShownDate", "");
        // The date follows the device's default time zone, so the day rolls over at local
        // midnight. A stored date from another day, or no stored date on first run, lets the
        // dialog show.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Check if the dialog has already been shown today
        if (todayDate.equals(lastShownDate)) {
            return; // Exit the method if the dialog has already been shown today
        }

        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_spin_wheel, null);
        builder.setView(view);

        ImageView imgWheel = view.findViewById(R.id.imgWheel);
        Button btnSpin = view.findViewById(R.id.btnSpin);
        ImageView btnDismiss = view.findViewById(R.id.btnDismiss);

        // The dialog is not cancelable, so a touch outside or the back key leaves it open; only
        // btnDismiss or a finished spin closes it.
        AlertDialog dialog = builder.create();

        // Disable dismissal by clicking outside or pressing back
        dialog.setCancelable(false);
        dialog.show();

        // Dismiss button logic
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Spin button logic
        btnSpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for the spin so a second tap cannot start another animation or a second
                // credit.
                btnSpin.setEnabled(false);

                // Uniform pick from 0 to 5, since Math.random returns values below 1.
                int randomIndex = (int) (Math.random() * prizes.length);
                int spins = 10;
                // Ten full turns plus the picked segment's offset: index 4 gives 3600 + 60 * 4 =
                // 3840 degrees. The prize comes from randomIndex, so the wheel image's segments
                // have to follow the order of prizes at 60-degree steps for the stop position to
                // match it.
                float angle = 360 * spins + (360f / prizes.length) * randomIndex;

                ObjectAnimator animator = ObjectAnimator.ofFloat(imgWheel, "rotation", 0f, angle);
                // Five seconds with a decelerate interpolator, so the wheel slows down into its
                // final angle.
                animator.setDuration(5000);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Read only after the animation ends, so the result is shown once the
                        // wheel has stopped.
                        String prize = prizes[randomIndex];

                        // Show custom dialog with prize details
                        AlertDialog.Builder prizeDialogBuilder = new AlertDialog.Builder(DashboardActivity.this);
                        View prizeDialogView = getLayoutInflater().inflate(R.layout.dialog_prize, null);

                        TextView tvPrize = prizeDialogView.findViewById(R.id.tvPrize);
                        Button btnClose = prizeDialogView.findViewById(R.id.btnClose);

                        AlertDialog prizeDialog = prizeDialogBuilder.setView(prizeDialogView).create();
                        // The dialog is shown before its text is set below. The fade starts at
                        // alpha 0, so the text appears during the one-second fade.
                        prizeDialog.show();

                        // Fade in the prize text
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tvPrize, "alpha", 0f, 1f);
                        fadeIn.setDuration(1000);
                        fadeIn.start();

                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                prizeDialog.dismiss();
                                btnSpin.setEnabled(true); // Re-enable spin button
                            }
                        });

                        // A "Try Again" result pays nothing and sends no request.
                        if (prize.equals("Try Again")) {
                            tvPrize.setText("Try Again Next Time!");
                        } else {
                            // Handle valid prizes
                            tvPrize.setText("Congratulations! You won " + prize);

                            double prizeAmount;
                            try {
                                // Sanitize prize string before parsing
                                String cleanedPrize = prize.replaceAll("[^0-9.]", "");  // This will remove all non-numeric characters
                                // The filter keeps digits and dots: ".05" stays ".05", parses to
                                // 0.05 and is sent as the string "0.05".
                                prizeAmount = Double.parseDouble(cleanedPrize);  // Parse the cleaned string
                            } catch (NumberFormatException e) {
                                Toast.makeText(DashboardActivity.this, "Invalid prize format!", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                                // On a parse failure nothing is sent, and the method returns
                                // before it dismisses the wheel dialog.
                                return;
                            }

                            // Insert a wallet entry only if it's a valid prize
                            String agent = "spinawheel";
                            String reference = "N/A";
                            // The agent and reference values are fixed for every wheel win.
                            insertWalletEntry(mobNum, String.valueOf(prizeAmount), agent, reference);
                        }

                        // Closes the wheel dialog once the prize dialog is up. The date was
                        // already saved, so the wheel does not come back today.
                        dialog.dismiss();
                    }
                });
                animator.start();
            }
        });

        // Save today's date to SharedPreferences after showing the dialog
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // the value is read the next time this method runs.
        editor.putString("lastShownDate", todayDate);
        editor.apply();
    }


    /**
     * Posts the win as the form fields mobile_number, prize_amount, agent and reference_number.
     * The reply has to be a JSON object with status and message. Its message is shown as a toast,
     * and a status of "success" refetches the balance so the header shows the credit.
     */
    private void insertWalletEntry(String mobNum, String prizeAmount, String agent, String referenceNumber) {
        String url = "https://games-backend.example/app/insert_prize.php";

        // Send data to the PHP API using Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parse the response
                            JSONObject jsonResponse = new JSONObject(response);
                            String status = jsonResponse.getString("status");
                            String message = jsonResponse.getString("message");

                            // Show message to the user
                            Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_SHORT).show();

                            if ("success".equals(status)) {
                                fetchWalletBalance(mobNum);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DashboardActivity.this, "Invalid response format", Toast.LENGTH_SHORT).show();
                            // The balance is reread here too, because an unparseable reply gives
                            // no status to show whether the entry was applied. Network errors only
                            // show a toast.
                            fetchWalletBalance(mobNum);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(DashboardActivity.this, "Wallet insert failed!", Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }) {
            // Volley calls this while building the POST body and form-encodes the map. The values
            // are the arguments captured from the enclosing call.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobNum);
                params.put("prize_amount", prizeAmount);
                params.put("agent", agent);
                params.put("reference_number", referenceNumber);
                return params;
            }
        };

        // Add the request to the request queue
        requestQueue.add(stringRequest);
    }

    /**
     * Posts mobile_number to apiURL and writes the outcome into tvWalletBalance. The header shows
     * a formatted balance, the server's message, or a fixed error text for a bad reply or a
     * network failure.
     */
    private void fetchWalletBalance(String mobile) {
        // Create a POST request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parse the JSON response
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {
                                double walletBalance = jsonObject.getDouble("wallet_balance");
                                // Two decimals: 12.5 shows as "Wallet Balance: K12.50".
                                // String.format uses the default locale, so some locales show a
                                // comma as the separator.
                                tvWalletBalance.setText("Wallet Balance: K" + String.format("%.2f", walletBalance));
                            } else {
                                // When success is false, the server's message replaces the balance
                                // text.
                                tvWalletBalance.setText(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvWalletBalance.setText("Invalid response");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tvWalletBalance.setText("Failed to fetch wallet balance");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobile);
                return params;
            }
        };

        // Add the request to the RequestQueue
        requestQueue.add(stringRequest);
    }

    /**
     * Replaces the default back action with the logout confirmation. super is never called, so
     * back never simply closes this screen.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);

        // Initialize buttons
        Button btnYes = dialogView.findViewById(R.id.btn_yes);
        Button btnNo = dialogView.findViewById(R.id.btn_no);

        builder.setCancelable(false);
        // Create the dialog
        AlertDialog dialog = builder.create();

        // Set up button listeners
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handle logout action
                Intent intent = new Intent(DashboardActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss(); // Close the dialog if "No" is clicked
            }
        });

        // Show the dialog
        dialog.show();
    }

    /**
     * Removes pending fetchRunnable posts so the polling loop stops with the screen, and stopping
     * the queue halts its dispatch threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(fetchRunnable); // Stop the periodic URL fetch
        requestQueue.stop(); // Release the queue's threads
    }
}
