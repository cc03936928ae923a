/*
 * Sells and plays scratch cards: the player picks a type and count, the price is debited by a
 * server call, and thumbnails appear that each open a popup hiding six server-weighted prizes
 * under a ScratchView. Scratching 70% reveals them, scores matching columns and posts winnings,
 * after which a successful reply reopens the screen. All requests share one Volley queue, whose
 * callbacks run on the main thread. quantity, cardType and isCardSaved decide whether
 * navigateWithSave stores unplayed cards before leaving; the Save button reloads stored cards,
 * whose plays reduce a server-side count. The wallet label's text doubles as the spending limit.
 */
package com.app.win67onlinelottery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualCardAct extends AppCompatActivity {

    /**
     * Shows the two-image slideshow driven from onCreate.
     */
    private ImageView ivScratchCard;
    private Button btnScratch, saveGame;
    /**
     * Its text is parsed back as a number by showCardQuantityDialog, so an error message written
     * here without digits reads as a balance of 0.
     */
    private TextView tvWalletBalance, tvScrollingText; // TextView to display the wallet balance
    Button btnCashOut;
    TextView responsible_gaming;
    private boolean isCardPlayed = false;

    Button btnTopUp;
    private ImageView infoImage;
    private Button btnHome, btnProfile, btnContact, btnLogout;
    private TextView tvWelcome;
    /**
     * Index of the slideshow image shown next; with two images it cycles 0, 1, 0, 1.
     */
    private int currentImageIndex = 0;
    /**
     * Set while a winnings request is queued; sendWinToServer returns early while it is true, and
     * both response paths clear it.
     */
    private boolean isRequestInProgress = false;
    /**
     * When false, navigateWithSave stores the current quantity and cardType on the server before
     * navigating; displayScratchCards resets it, while the Save button and confirmed exits from
     * stored cards set it.
     */
    private boolean isCardSaved = false;  // Flag to track if the card has been saved
    private boolean isDialogShowing = false;
    /**
     * Created in onCreate before the first request and stopped in onDestroy; every request in this
     * class goes through it.
     */
    private RequestQueue requestQueue; // One queue for all of this screen's requests
    /**
     * Slideshow frames shown in ivScratchCard, one every 3 seconds.
     */
    private int[] images = {
            R.drawable.smalltown1,  // Image 1
            R.drawable.islandstyle1    // Image 2
    };
    /**
     * Wallet balance endpoint, sent the mobile number by fetchWalletBalance.
     */
    String apiURL = "https://scratch-games.example/api/fetchWalletBalance.php";
    /**
     * Cards of the current batch not yet opened; set when cards are displayed, lowered per tap in
     * displayScratchCards and read by navigateWithSave.
     */
    private int quantity;
    /**
     * Expected to be "Smalltown" or "Island Style"; any other value falls into the else branches
     * of the image, symbol and prize choices.
     */
    private String cardType;  // Field to hold card type
    private Map<String, ScratchCardConfig> cardConfigs = new HashMap<>();

    /**
     * Endpoint for the value-to-symbol mapping, queried with the card type by fetchSymbolMapping.
     */
    private static final String API_URL = "https://scratch-games.example/api/fetch_config.php";

    public class ScratchCardConfig {
        private String cardType;
        private List<PrizeConfig> prizeConfigs;

        public ScratchCardConfig(String cardType) {
            this.cardType = cardType;
            this.prizeConfigs = new ArrayList<>();
        }

        public void addPrizeConfig(PrizeConfig config) {
            prizeConfigs.add(config);
        }

        public List<PrizeConfig> getPrizeConfigs() {
            return prizeConfigs;
        }
    }

    public class PrizeConfig {
        private int prizeValue;
        private String symbol;
        private int weight;

        public PrizeConfig(int prizeValue, String symbol, int weight) {
            this.prizeValue = prizeValue;
            this.symbol = symbol;
            this.weight = weight;
        }

        public int getPrizeValue() { return prizeValue; }
        public String getSymbol() { return symbol; }
        public int getWeight() { return weight; }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this and the fullscreen flag
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_virtual_card);

        // Pads the root view by the system bar insets so content is not drawn under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize views
        tvScrollingText = findViewById(R.id.tvScrollingText); // Marquee text view
        tvWalletBalance = findViewById(R.id.tvWalletBalance); // Wallet balance text view
        tvWelcome = findViewById(R.id.tvWelcome);
        ivScratchCard = findViewById(R.id.ivScratchCard);
        btnScratch = findViewById(R.id.btnScratch);
        saveGame = findViewById(R.id.saveGame);
        btnHome = findViewById(R.id.btnHome);
        btnProfile = findViewById(R.id.btnProfile);
        btnContact = findViewById(R.id.btnContact);
        btnLogout = findViewById(R.id.btnLogout);
        infoImage = findViewById(R.id.infoImage);
        btnTopUp = findViewById(R.id.btnTopUp);
        btnCashOut = findViewById(R.id.btnCashOut);
        responsible_gaming = findViewById(R.id.responsible_gambling);

        // Marquee scrolling of a TextView only runs while the view is selected, so both scrolling
        // labels are selected here.
        responsible_gaming.setSelected(true);
        tvScrollingText.setSelected(true);

        // Get user data from intent
        Intent intent = getIntent();
        // The mobile number identifies the player on every server call; the listeners below
        // capture these locals, and later methods reread it from getIntent().
        String firstName = intent.getStringExtra("first_name");
        String mobNum = intent.getStringExtra("mobile_number");
        double walletBalance = intent.getDoubleExtra("wallet_balance", 0.00); // Default value is 0

        // The queue must exist before fetchWalletBalance adds its request to it.
        requestQueue = Volley.newRequestQueue(this);
        // Runs asynchronously; its reply later overwrites the label set below.
        fetchWalletBalance(mobNum);
        // Set up slideshow for the card image
        Handler handler = new Handler();
        // Each run shows the current frame and reposts itself after 3000 ms, so the slideshow
        // keeps going from this single post.
        Runnable imageChanger = new Runnable() {
            @Override
            public void run() {
                ivScratchCard.setImageResource(images[currentImageIndex]);
                currentImageIndex = (currentImageIndex + 1) % images.length;
                // Stops rescheduling once the activity is destroyed, so no further posts of this
                // runnable are queued.
                if (!isDestroyed()) handler.postDelayed(this, 3000); // Change image every 3 seconds
            }
        };
        handler.post(imageChanger);

        // Set welcome message if user data exists
        if (firstName != null) {
            tvWelcome.setText("Welcome, " + firstName);
        }
        // Shows the intent's balance, or K0.00 when the extra is missing, until the server value
        // arrives.
        tvWalletBalance.setText("Wallet Balance: K" + String.format("%.2f", walletBalance)); // Display wallet balance

        // Top-up and cash-out finish this screen directly, without navigateWithSave, so unopened
        // cards are not stored on this path.
        btnTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualCardAct.this, TopUpWallet.class);
                intent.putExtra("first_name", firstName);  // Pass the first name
                intent.putExtra("mobile_number", mobNum);  // Pass the mobile number
                startActivity(intent);
                finish();
            }
        });

        btnCashOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualCardAct.this, CashOut.class);
                intent.putExtra("first_name", firstName);  // Pass the first name
                intent.putExtra("mobile_number", mobNum);  // Pass the mobile number
                startActivity(intent);
                finish();
            }
        });

        // Set up click for the information image
        infoImage.setOnClickListener(v -> showGameRules());

        // Handle scratch card click event
        btnScratch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new purchase; displayScratchCards resets this flag again when the cards
                // appear.
                isCardSaved = false;
                showCardTypeDialog();
            }
        });

        saveGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the batch as saved so navigating away will not store it again, then
                // reloads stored cards from the server.
                isCardSaved = true;
                fetchCardDataFromServer(mobNum);
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualCardAct.this, DashboardActivity.class);
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                // Stores unopened cards first when needed, then starts the target and finishes
                // this screen.
                navigateWithSave(intent);
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualCardAct.this, ProfileActivity.class);
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                navigateWithSave(intent);
            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VirtualCardAct.this, InAppSupport.class);
                intent.putExtra("first_name", firstName);
                intent.putExtra("mobile_number", mobNum);
                navigateWithSave(intent);
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualCardAct.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_custom, null);
                builder.setView(dialogView);

                Button btnYes = dialogView.findViewById(R.id.btn_yes);
                Button btnNo = dialogView.findViewById(R.id.btn_no);

                // Not cancelable, so only the Yes or No buttons close the dialog.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();

                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigate to LoginActivity
                        Intent loginIntent = new Intent(VirtualCardAct.this, LoginActivity.class);
                        // Logout goes straight to login without navigateWithSave, so unopened
                        // cards are not stored.
                        startActivity(loginIntent);
                        finish();
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * fetchGameRulesFromApi opens the dialog itself when the server answers success; this callback
     * supplies the built-in rules whenever the request, the success flag or the parse fails.
     */
    private void showGameRules() {
        fetchGameRulesFromApi(new GameRulesCallback() {
            @Override
            public void onRulesLoaded(String rules) {
                showRulesDialog("Game Rules", rules);
            }

            @Override
            public void onError() {
                showRulesDialog("Game Rules", getDefaultGameRules());
            }
        });
    }

    /**
     * GET request; the reply must be JSON with a boolean success and, when true, a data object
     * holding title and rules strings.
     */
    private void fetchGameRulesFromApi(GameRulesCallback callback) {
        String url = "https://scratch-games.example/api/game_rules.php";

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean success = json.getBoolean("success");

                        if (success) {
                            // A missing data, title or rules key throws JSONException, which the
                            // catch below routes to onError.
                            JSONObject data = json.getJSONObject("data");
                            String title = data.getString("title");
                            String rules = data.getString("rules");
                            showRulesDialog(title, formatGameRules(rules));
                        } else {
                            String message = json.getString("message");
                            Log.e("GameRules", "API Error: " + message);
                            callback.onError();
                        }
                    } catch (Exception e) {
                        Log.e("GameRules", "Parsing Error", e);
                        callback.onError();
                    }
                },
                error -> {
                    Log.e("GameRules", "Network Error", error);
                    callback.onError();
                });

        // 15 s timeout, one retry, no growth of the timeout between attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    interface GameRulesCallback {
        void onRulesLoaded(String rules);
        void onError();
    }

    private String getDefaultGameRules() {
        return "Virtual Scratch Card Rules:\n\n" +
                "1. Choose your scratch card type:\n" +
                "   - Smalltown: K3.00 per card\n" +
                "   - Island Style: K5.00 per card\n\n" +
                "2. Scratch to reveal symbols\n" +
                "3. Match amounts in a column to win\n" +
                "4. K0 means no win\n" +
                "5. Winnings credited automatically";
    }

    /**
     * Turns a literal backslash followed by n, and each <br>, into real line breaks and strips
     * bold tags, so A, backslash, n, B<br><b>C</b> becomes the three lines A, B and C.
     */
    private String formatGameRules(String rawRules) {
        return rawRules.replace("\\n", "\n")
                .replace("<br>", "\n")
                .replace("<b>", "")
                .replace("</b>", "")
                .trim();
    }

    /**
     * Plain dialog whose OK button only dismisses it; back also closes it because it is
     * cancelable.
     */
    private void showRulesDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setCancelable(true)
                .show();
    }
    /**
     * POSTs mobile_number and writes the outcome into tvWalletBalance: the formatted balance, the
     * server's message, or a fixed error text. Called after every debit, win and card exit to
     * refresh the label.
     */
    private void fetchWalletBalance(final String mobile) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {
                                // Parse the wallet balance as a double and display it
                                double walletBalance = jsonObject.getDouble("wallet_balance");
                                // Formatted to two decimals, e.g. 12.5 shows as K12.50;
                                // showCardQuantityDialog parses this text back.
                                tvWalletBalance.setText("Wallet Balance: K" + String.format("%.2f", walletBalance));
                            } else {
                                // Display error message from the response
                                String message = jsonObject.getString("message");
                                // The failure message replaces the balance in the same label, so
                                // the next purchase dialog may read it as 0.
                                tvWalletBalance.setText(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvWalletBalance.setText("Invalid response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle errors
                        tvWalletBalance.setText("Failed to fetch wallet balance");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Pass the mobile number as POST data
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobile);
                return params;
            }
        };

        // Add the request to the RequestQueue
        requestQueue.add(stringRequest);
    }

    /**
     * First step of a purchase: choosing an item opens showCardQuantityDialog with its price and
     * type name.
     */
    private void showCardTypeDialog() {
        // Show a dialog to choose the card type first
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Card Type");

        // Set up options for card type selection
        String[] cardTypes = {"Smalltown - K3.00", "Island Style - K5.00"};

        builder.setItems(cardTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                double price;
                String cardType;
                // Index 0 is Smalltown at K3.00; any other index is Island Style at K5.00. These
                // type strings are the ones compared throughout this class and sent to the server.
                if (which == 0) {
                    price = 3.00;
                    cardType = "Smalltown";
                } else {
                    price = 5.00;
                    cardType = "Island Style";
                }

                // Now that the card type is selected, show the card quantity dialog
                showCardQuantityDialog(price, cardType);
            }
        });

        // Show the dialog to select the card type
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * POSTs mobile_number and, on status success, shows the stored cards listed under games; any
     * other status or a parse failure only shows a toast.
     */
    private void fetchCardDataFromServer(String mobNum) {
        String serverUrl = "https://scratch-games.example/api/fetchCardData.php";

        // Create a parameters map to send in the POST request
        Map<String, String> params = new HashMap<>();
        params.put("mobile_number", mobNum); // Pass mobile number as parameter

        // Create a String request for fetching card data (POST method)
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parse the JSON response
                            JSONObject jsonResponse = new JSONObject(response);

                            if (jsonResponse.getString("status").equals("success")) {
                                // Get the array of games from the response
                                JSONArray cardDataArray = jsonResponse.getJSONArray("games");

                                // Loop through each game and extract data
                                for (int i = 0; i < cardDataArray.length(); i++) {
                                    // Each element holds id, quantity, card_type and save_date;
                                    // displaySavedScratchCards clears the container on every call,
                                    // so only the last element's cards stay on screen.
                                    JSONObject cardData = cardDataArray.getJSONObject(i);

                                    // Extract data from each card object
                                    int id = cardData.getInt("id");
                                    int quantity = cardData.getInt("quantity");
                                    String cardType = cardData.getString("card_type");
                                    String saveDate = cardData.getString("save_date");

                                    // Display the saved cards
                                    displaySavedScratchCards(id, quantity, cardType);

                                    Log.d("Card Data", "ID: " + id + ", Quantity: " + quantity + ", Card Type: " + cardType + ", Save Date: " + saveDate);
                                }

                            } else {
                                // Handle the failure
                                Toast.makeText(VirtualCardAct.this, "Failed to fetch card data.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(VirtualCardAct.this, "Error parsing response.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        error.printStackTrace();
                        Toast.makeText(VirtualCardAct.this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Return the mobile number to be sent in the POST request
                return params;
            }
        };

        // Add the request to the Volley request queue
        requestQueue.add(stringRequest);
    }

    // Method to handle dialog for selecting card quantity
    private void showCardCountDialog(double price, String cardType) {
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_card_count, null);
        TextView tvCardType = customView.findViewById(R.id.tvCardType);
        EditText etCardQuantity = customView.findViewById(R.id.etCardQuantity);
        Button btnSubmit = customView.findViewById(R.id.btnSubmit);

        // Set the card type display
        tvCardType.setText("You selected " + cardType + " (K" + price + ")");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(customView);
        AlertDialog dialog = builder.create();

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantityText = etCardQuantity.getText().toString();
                if (!quantityText.isEmpty()) {
                    int quantity = Integer.parseInt(quantityText);
                    double totalPrice = price * quantity;
                    showToast("Total Price: K" + String.format("%.2f", totalPrice));

                    // Display the scratch cards with the quantity
                    displayScratchCards(quantity, cardType);

                    dialog.dismiss();
                } else {
                    showToast("Please enter a valid quantity");
                }
            }
        });

        dialog.show();
    }

    // Helper method to show a Toast
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Second purchase step: the player picks 1 to 5 cards, the total is checked against the
     * balance read from the wallet label, and the cards are shown only after the server confirms
     * the debit.
     */
    private void showCardQuantityDialog(double price, String cardType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_card_quantity, null);

        builder.setView(dialogView);

        Spinner spinnerQuantity = dialogView.findViewById(R.id.spinnerQuantity);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        TextView tvBalanceInfo = dialogView.findViewById(R.id.tvBalanceInfo);

        Integer[] quantities = {1, 2, 3, 4, 5}; // Define possible quantities
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, quantities);
        spinnerQuantity.setAdapter(adapter);

        // Read the balance from the displayed wallet text
        String numericPart = tvWalletBalance.getText().toString().replaceAll("[^0-9.]", "");
        double parsedBalance;
        // Everything but digits and dots is stripped, so Wallet Balance: K12.50 becomes 12.50; a
        // label holding an error text has no digits, leaves an empty string and falls back to 0.
        try {
            parsedBalance = Double.parseDouble(numericPart);
        } catch (NumberFormatException e) {
            // The text holds an error message instead of a balance
            parsedBalance = 0.0;
        }
        // A final copy is needed because the confirm lambda can only capture an effectively final
        // local, and parsedBalance is assigned in two places.
        double walletBalance = parsedBalance;
        tvBalanceInfo.setText(String.format("Wallet Balance: $%.2f", walletBalance));

        AlertDialog dialog = builder.create();

        btnConfirm.setOnClickListener(v -> {
            // The spinner always holds a selection from the fixed 1 to 5 list, so the cast gets
            // one of those values.
            int selectedQuantity = (Integer) spinnerQuantity.getSelectedItem();
            double totalCost = selectedQuantity * price;

            // Example: 3 Island Style cards cost 3 × 5.00 = 15.00, which is refused when the label
            // showed K12.50.
            if (totalCost > walletBalance) {
                Toast.makeText(this, "Insufficient balance! Please top up your wallet.", Toast.LENGTH_LONG).show();
            } else {
                String mobNum = getIntent().getStringExtra("mobile_number");
                // The debit amount is String.valueOf of a double, e.g. 15.0; displayScratchCards
                // runs only inside the success callback, so a failed debit shows no cards.
                insertGameCredits(mobNum, String.valueOf(totalCost), () -> { // Debit the amount, then show the cards
                    displayScratchCards(selectedQuantity, cardType);
                    Toast.makeText(this, "Purchase successful! K" + totalCost + " deducted from your wallet.", Toast.LENGTH_SHORT).show();
                });
            }

            // The dialog closes at once, before the debit reply arrives, and also after the
            // balance warning.
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private double getWalletBalance() {
        String mobNum = getIntent().getStringExtra("mobile_number");
        fetchWalletBalance(mobNum);  // Refreshes the displayed balance asynchronously
        return 0.00;
    }

    /**
     * POSTs mobile_number and debit_amount; always toasts the server message, and only on status
     * success refreshes the balance and runs onPaid. A parse error or network failure never runs
     * onPaid.
     */
    private void insertGameCredits(String mobileNumber, String debitAmount, Runnable onPaid) {
        String url = "https://scratch-games.example/api/insert_game_credits.php";

        // Create a StringRequest to send data to the API
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Parse the response JSON
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("status");
                        String message = jsonResponse.getString("message");

                        // Show success or failure message
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                        if (status.equals("success")) {
                            // Update the wallet balance in the UI
                            this.fetchWalletBalance(mobileNumber);
                            onPaid.run();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error processing response", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Handle network errors
                    Toast.makeText(this, "Failed to insert credits!", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Send POST parameters
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobileNumber);
                params.put("debit_amount", debitAmount);
                return params;
            }
        };

        // Add the request to the RequestQueue
        requestQueue.add(stringRequest);
    }

    /**
     * Replaces the container's contents with quantity card thumbnails of the chosen type and makes
     * them the current unsaved batch. Tapping one opens its popup, removes it and lowers quantity,
     * so navigateWithSave stores only the cards still unopened.
     */
    private void displayScratchCards(int quantity, String cardType) {
        // Access the LinearLayout container from the XML (via findViewById)
        LinearLayout scratchCardContainer = findViewById(R.id.scratchCardContainer);

        if (scratchCardContainer == null) {
            Log.e("ScratchCards", "scratchCardContainer not found.");
            return;
        }

        // Any earlier batch, including loaded stored cards, is dropped from view.
        scratchCardContainer.removeAllViews();
        this.quantity = quantity;
        this.cardType = cardType;
        // A fresh batch is unsaved and unplayed, so leaving now would store all quantity cards.
        this.isCardSaved = false;
        this.isCardPlayed = false;

        for (int i = 0; i < quantity; i++) {
            final int cardIndex = i;
            ImageView scratchCard = new ImageView(this);

            // Set image based on card type
            if (cardType.equals("Smalltown")) {
                scratchCard.setImageResource(R.drawable.smalltown1);
            } else if (cardType.equals("Island Style")) {
                scratchCard.setImageResource(R.drawable.islandstyle1);
            } else {
                scratchCard.setImageResource(R.drawable.btn_casino);
            }

            // Dynamically set size and margins for each scratch card image
            int size = (int) (150 * getResources().getDisplayMetrics().density);
            // 150 dp converted to pixels, e.g. 300 px at density 2.0; the margins are raw pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMargins(20, 10, 20, 10); // Add some margins for space between images
            scratchCard.setLayoutParams(layoutParams);

            // Set click listener to show the scratch card popup
            scratchCard.setOnClickListener(v -> {
                // The popup reads the card's parent and returns early without one, so it must run
                // before removeView.
                showScratchCardPopup(cardType, cardIndex, scratchCard);

                // Remove the clicked scratch card from the container
                scratchCardContainer.removeView(scratchCard);

                // One card fewer left to play
                this.quantity--;
            });

            // Post the view addition to the layout after measurement has been done
            scratchCardContainer.post(() -> {
                // Each add is posted to the container's queue and runs after this method returns,
                // in loop order.
                scratchCardContainer.addView(scratchCard);
            });
        }
    }

    /**
     * Shows quantity thumbnails for one stored game row, identified by id for later server
     * decrements. Unlike displayScratchCards it leaves isCardSaved as set by the Save button and
     * does not lower quantity on tap.
     */
    private void displaySavedScratchCards(int id, int quantity, String cardType) {
        LinearLayout scratchCardContainer = findViewById(R.id.scratchCardContainer);

        if (scratchCardContainer == null) {
            Log.e("ScratchCards", "scratchCardContainer not found. Check your XML layout ID.");
            return;
        }

        scratchCardContainer.removeAllViews();

        // Set the quantity and card type to the class-level variables
        this.quantity = quantity;
        this.cardType = cardType;

        for (int i = 0; i < quantity; i++) {
            ImageView scratchCard = new ImageView(this);

            // Set image based on card type
            if (cardType.equals("Smalltown")) {
                scratchCard.setImageResource(R.drawable.smalltown1);
            } else if (cardType.equals("Island Style")) {
                scratchCard.setImageResource(R.drawable.islandstyle1);
            } else {
                scratchCard.setImageResource(R.drawable.btn_casino);
            }

            // Set layout parameters for scratch card
            int size = (int) (150 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMargins(20, 10, 20, 10);
            scratchCard.setLayoutParams(layoutParams);

            // Click listener to show scratch card popup and remove the specific card from the UI
            final int cardIndex = i; // Capture the index of the card
            scratchCard.setOnClickListener(v -> {
                // Same order as for new cards: the popup needs the parent, so removal comes after
                // it.
                showSavedScratchCardPopup(id, cardType, cardIndex, scratchCard);
                scratchCardContainer.removeView(scratchCard); // Remove the clicked scratch card view
            });

            scratchCardContainer.post(() -> {
                scratchCardContainer.addView(scratchCard);
            });
        }
    }

    /**
     * Builds the play dialog for one new card: a 3-column grid with Game 1 to 3 titles in row 0,
     * then six prize cells filled once generatePrizes and fetchSymbolMapping have both answered.
     * Either generator outcome ends in the same reveal logic, with server or default prizes.
     */
    private void showScratchCardPopup(String cardType, int cardIndex, ImageView scratchCard) {
        if (scratchCard == null || scratchCard.getParent() == null) {
            Log.e("ScratchCard", "Invalid scratch card reference");
            return;
        }

        isCardPlayed = true;
        ViewGroup parentView = (ViewGroup) scratchCard.getParent();

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_scratch_card);

        // Full width and a transparent background so the dialog's own layout shapes the popup.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        isDialogShowing = true;

        // Initialize views
        ScratchView scratchView = dialog.findViewById(R.id.scratch_view);
        TextView title = dialog.findViewById(R.id.tv_scratch_card_title);
        ImageView btnClose = dialog.findViewById(R.id.btn_close);
        GridLayout scratchCardContainer = dialog.findViewById(R.id.scratch_card_container);

        // Set title based on card type
        title.setText(cardType.equals("Smalltown") ? "Smalltown Scratch & Win" : "Island Style Scratch & Win");
        scratchView.setBackgroundResource(cardType.equals("Smalltown") ? R.drawable.smalltown1 : R.drawable.islandstyle1);

        // Configure grid layout
        scratchCardContainer.setRowCount(3);
        // Row 0 holds the titles and rows 1 and 2 hold the six prizes, three per column.
        scratchCardContainer.setColumnCount(3);

        // Add column titles
        for (int i = 0; i < 3; i++) {
            TextView columnTitle = new TextView(this);
            columnTitle.setText("Game " + (i + 1));
            columnTitle.setTextColor(Color.BLACK);
            columnTitle.setTextSize(18);
            columnTitle.setGravity(Gravity.CENTER);
            columnTitle.setTypeface(null, Typeface.BOLD);
            columnTitle.setBackgroundResource(R.drawable.column_border);
            columnTitle.setPadding(20, 20, 20, 20);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.rowSpec = GridLayout.spec(0);
            params.columnSpec = GridLayout.spec(i);
            columnTitle.setLayoutParams(params);

            scratchCardContainer.addView(columnTitle);
        }

        // Generate prizes using API configuration
        generatePrizes(cardType, prizes -> {  // Success callback
            // Fetch symbol mapping
            fetchSymbolMapping(cardType, new OnSymbolsLoadedListener() {
                @Override
                public void onSymbolsLoaded(Map<Integer, String> valueToSymbol) {
                    // Add prize texts to the grid
                    for (int i = 0; i < prizes.length; i++) {
                        // Prize i goes to row i / 3 + 1 and column i % 3, e.g. i = 4 lands in row
                        // 2, column 1, so prizes i and i + 3 share a column.
                        TextView prizeText = new TextView(VirtualCardAct.this);
                        // A prize value with no entry in the mapping gets null text.
                        prizeText.setText(valueToSymbol.get(prizes[i]));
                        // Cells stay hidden until the scratch threshold is reached.
                        prizeText.setVisibility(View.INVISIBLE);
                        prizeText.setTextColor(Color.BLACK);
                        prizeText.setGravity(Gravity.CENTER);
                        prizeText.setTextSize(20);
                        prizeText.setTypeface(null, Typeface.BOLD);
                        prizeText.setPadding(20, 20, 20, 20);
                        prizeText.setBackgroundResource(R.drawable.column_border);

                        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                        params.rowSpec = GridLayout.spec(i / 3 + 1);
                        params.columnSpec = GridLayout.spec(i % 3);
                        prizeText.setLayoutParams(params);

                        scratchCardContainer.addView(prizeText);
                    }

                    // Set up scratch listener
                    scratchView.setOnScratchProgressListener(new ScratchView.OnScratchProgressListener() {
                        @Override
                        public void onScratchProgress(ScratchView view, float percent) {
                            // Fires once at 70% scratched; clearing the listener first stops later
                            // progress events from paying out again.
                            if (percent >= 0.7f) {
                                scratchView.setOnScratchProgressListener(null); // Reveal once
                                scratchView.setBackgroundResource(cardType.equals("Smalltown") ? R.drawable.is3 : R.drawable.sm3);
                                for (int i = 0; i < prizes.length; i++) {
                                    // Children 0 to 2 are the titles, so prize i is child i + 3.
                                    TextView prizeText = (TextView) scratchCardContainer.getChildAt(i + 3);
                                    if (prizeText != null) {
                                        prizeText.setVisibility(View.VISIBLE);
                                    }
                                }
                                int totalWins = calculateTotalWins(prizes);
                                if (totalWins > 0) {
                                    Toast.makeText(VirtualCardAct.this, "You win! Total amount: " + totalWins + " Kina", Toast.LENGTH_SHORT).show();
                                    // A successful win report reopens this screen through
                                    // navigateWithSave, which may store this batch's unopened
                                    // cards first.
                                    sendWinToServer(totalWins);
                                    fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                                } else {
                                    Toast.makeText(VirtualCardAct.this, "No match! Try Again Next Time.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            });
        }, error -> {  // Error callback
            // Network, parse and empty-pool failures all end here and play the fixed default
            // prizes instead.
            Log.e("PrizeGeneration", error);
            // Fallback to default prizes if generation fails
            int[] defaultPrizes = getDefaultPrizes(cardType);
            fetchSymbolMapping(cardType, new OnSymbolsLoadedListener() {
                @Override
                public void onSymbolsLoaded(Map<Integer, String> valueToSymbol) {
                    // Add prize texts to the grid
                    for (int i = 0; i < defaultPrizes.length; i++) {
                        TextView prizeText = new TextView(VirtualCardAct.this);
                        prizeText.setText(valueToSymbol.get(defaultPrizes[i]));
                        prizeText.setVisibility(View.INVISIBLE);
                        prizeText.setTextColor(Color.BLACK);
                        prizeText.setGravity(Gravity.CENTER);
                        prizeText.setTextSize(20);
                        prizeText.setTypeface(null, Typeface.BOLD);
                        prizeText.setPadding(20, 20, 20, 20);
                        prizeText.setBackgroundResource(R.drawable.column_border);

                        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                        params.rowSpec = GridLayout.spec(i / 3 + 1);
                        params.columnSpec = GridLayout.spec(i % 3);
                        prizeText.setLayoutParams(params);

                        scratchCardContainer.addView(prizeText);
                    }

                    // Set up scratch listener
                    scratchView.setOnScratchProgressListener(new ScratchView.OnScratchProgressListener() {
                        @Override
                        public void onScratchProgress(ScratchView view, float percent) {
                            if (percent >= 0.7f) {
                                scratchView.setOnScratchProgressListener(null); // Reveal once
                                scratchView.setBackgroundResource(cardType.equals("Smalltown") ? R.drawable.is3 : R.drawable.sm3);
                                for (int i = 0; i < defaultPrizes.length; i++) {
                                    TextView prizeText = (TextView) scratchCardContainer.getChildAt(i + 3);
                                    if (prizeText != null) {
                                        prizeText.setVisibility(View.VISIBLE);
                                    }
                                }
                                // With the fixed default arrays no column matches, so this path
                                // always ends in the no-match toast.
                                int totalWins = calculateTotalWins(defaultPrizes);
                                if (totalWins > 0) {
                                    Toast.makeText(VirtualCardAct.this, "You win! Total amount: " + totalWins + " Kina", Toast.LENGTH_SHORT).show();
                                    sendWinToServer(totalWins);
                                    fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                                } else {
                                    Toast.makeText(VirtualCardAct.this, "No match! Try Again Next Time.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            });
        });

        // Set up close button click listener
        btnClose.setOnClickListener(v -> {
            new AlertDialog.Builder(VirtualCardAct.this)
                    .setTitle("Confirm Exit")
                    .setMessage("Attention: Always play the card first before proceeding to avoid forfeit. Proceed?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialogInterface, which) -> {
                        // Confirming closes the play; the card view was already removed by its tap
                        // handler, and the balance label is refreshed.
                        dialog.dismiss();
                        if (parentView != null && scratchCard != null) {
                            try {
                                parentView.removeView(scratchCard);
                            } catch (Exception e) {
                                Log.e("ScratchCard", "Error removing view: " + e.getMessage());
                            }
                        }
                        fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                    })
                    .setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss())
                    .show();
        });
        // The back key is caught on key-up and routed to the same confirmation; consuming it keeps
        // the dialog from closing directly.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                new AlertDialog.Builder(VirtualCardAct.this)
                        .setTitle("Confirm Exit")
                        .setMessage("Attention: Always play the card first before proceeding to avoid forfeit. Proceed?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", (d, which) -> {
                            dialog.dismiss();
                            if (parentView != null && scratchCard != null) {
                                try {
                                    parentView.removeView(scratchCard);
                                } catch (Exception e) {
                                    Log.e("ScratchCard", "Error removing view: " + e.getMessage());
                                }
                            }
                            fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                        })
                        .setNegativeButton("Cancel", (d, which) -> d.dismiss())
                        .show();
                return true;
            }
            return false;
        });

        dialog.show();
    }

    /**
     * GETs the value-to-symbol mapping for a type and always calls the listener once: with the
     * server map on success, otherwise with getDefaultSymbols.
     */
    private void fetchSymbolMapping(String cardType, OnSymbolsLoadedListener listener) {
        // The type is URL-encoded because Island Style contains a space.
        String url = API_URL + "?card_type=" + android.net.Uri.encode(cardType);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Turning a false success into an exception sends it through the same
                        // default-symbols fallback as a parse error.
                        if (!json.getBoolean("success")) {
                            throw new JSONException(json.getString("message"));
                        }

                        JSONObject symbolsJson = json.getJSONObject("symbol_mapping");
                        Map<Integer, String> valueToSymbol = new HashMap<>();

                        Iterator<String> keys = symbolsJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Keys must be integer strings; a non-numeric key throws and the whole
                            // map falls back to the defaults.
                            valueToSymbol.put(Integer.parseInt(key), symbolsJson.getString(key));
                        }

                        listener.onSymbolsLoaded(valueToSymbol);
                    } catch (Exception e) {
                        Log.e("SymbolMapping", "Error parsing symbols", e);
                        // Fallback to default symbols
                        listener.onSymbolsLoaded(getDefaultSymbols(cardType));
                    }
                },
                error -> {
                    Log.e("SymbolMapping", "Error fetching symbols: " + error.getMessage());
                    // Fallback to default symbols
                    listener.onSymbolsLoaded(getDefaultSymbols(cardType));
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // 15 s timeout with two retries, one more than the other requests here.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Fallback labels keyed by prize value; Smalltown has its own set and any other type gets the
     * Island Style set.
     */
    private Map<Integer, String> getDefaultSymbols(String cardType) {
        Map<Integer, String> defaultSymbols = new HashMap<>();

        if (cardType.equals("Smalltown")) {
            defaultSymbols.put(0, "K0");
            defaultSymbols.put(3, "K3");
            defaultSymbols.put(10, "K10");
            defaultSymbols.put(30, "K30");
            defaultSymbols.put(50, "K50");
            defaultSymbols.put(100, "K100");
            defaultSymbols.put(300, "K300");
            defaultSymbols.put(3000, "K3000");
            defaultSymbols.put(30000, "K30000");
        } else {
            defaultSymbols.put(0, "K0");
            defaultSymbols.put(5, "K5");
            defaultSymbols.put(20, "K20");
            defaultSymbols.put(50, "K50");
            defaultSymbols.put(100, "K100");
            defaultSymbols.put(200, "K200");
            defaultSymbols.put(500, "K500");
            defaultSymbols.put(5000, "K5000");
            defaultSymbols.put(50000, "K50000");
        }

        return defaultSymbols;
    }


    interface OnSymbolsLoadedListener {
        void onSymbolsLoaded(Map<Integer, String> valueToSymbol);
    }
    /**
     * Play dialog for a card loaded from storage, identified by id; it works like
     * showScratchCardPopup, but each confirmed exit and each win asks the server to lower that
     * row's quantity through deleteCardQuantity.
     */
    private void showSavedScratchCardPopup(int id, String cardType, int cardIndex, ImageView scratchCard) {
        if (scratchCard == null) {
            Log.e("ScratchCard", "Scratch card view is null");
            return;
        }

        // The card must still be in the container; the tap handler removes it only after this
        // method returns.
        ViewGroup parentView = (ViewGroup) scratchCard.getParent();
        if (parentView == null) {
            Log.e("ScratchCard", "Scratch card has no parent view");
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_scratch_card);

// Set the custom key listener
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // Handle back button press
                new AlertDialog.Builder(this)
                        .setTitle("Confirm Exit")
                        .setMessage("Attention: Always play the card first before proceeding to avoid forfeit. Proceed?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", (d, which) -> {
                            dialog.dismiss();
                            // Marked saved so a later navigation does not store the loaded cards
                            // again.
                            isCardSaved = true;
                            if (parentView != null && scratchCard != null) {
                                try {
                                    parentView.removeView(scratchCard);
                                } catch (Exception e) {
                                    Log.e("ScratchCard", "Error removing view: " + e.getMessage());
                                }
                            }
                            fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                            // Leaving counts as using the card, so the stored count is lowered.
                            deleteCardQuantity(id);
                        })
                        .setNegativeButton("Cancel", (d, which) -> d.dismiss())
                        .show();
                return true; // Consume the event
            }
            return false; // Let other keys be handled normally
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        isDialogShowing = true;

        // Initialize views
        ScratchView scratchView = dialog.findViewById(R.id.scratch_view);
        TextView title = dialog.findViewById(R.id.tv_scratch_card_title);
        ImageView btnClose = dialog.findViewById(R.id.btn_close);
        GridLayout scratchCardContainer = dialog.findViewById(R.id.scratch_card_container);

        // Set title based on card type
        title.setText(cardType.equals("Smalltown") ? "Smalltown Scratch & Win" : "Island Style Scratch & Win");
        scratchView.setBackgroundResource(cardType.equals("Smalltown") ?
                R.drawable.smalltown1 : R.drawable.islandstyle1);

        // Configure grid layout
        scratchCardContainer.setRowCount(3);
        scratchCardContainer.setColumnCount(3);

        // Add column titles
        for (int i = 0; i < 3; i++) {
            TextView columnTitle = createColumnTitle("Game " + (i + 1));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.rowSpec = GridLayout.spec(0);
            params.columnSpec = GridLayout.spec(i);
            columnTitle.setLayoutParams(params);
            scratchCardContainer.addView(columnTitle);
        }

        // Generate prizes
        generatePrizes(
                cardType,
                (prizes) -> { // Success callback
                    fetchSymbolMapping(cardType, new OnSymbolsLoadedListener() {
                        @Override
                        public void onSymbolsLoaded(Map<Integer, String> valueToSymbol) {
                            // Add prize texts to the grid
                            for (int i = 0; i < prizes.length; i++) {
                                // Prize cells use the same row i / 3 + 1 and column i % 3 layout
                                // as the new-card popup.
                                TextView prizeText = createPrizeText(valueToSymbol.get(prizes[i]));
                                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                params.rowSpec = GridLayout.spec(i / 3 + 1);
                                params.columnSpec = GridLayout.spec(i % 3);
                                prizeText.setLayoutParams(params);
                                scratchCardContainer.addView(prizeText);
                            }
                            // Setup scratch listener after views are added
                            setupScratchListener(scratchView, scratchCardContainer, prizes, cardType, id);
                        }
                    });
                },
                (errorMessage) -> { // Error callback
                    Log.e("PrizeGeneration", "Error generating prizes: " + errorMessage);
                    // Fallback to default prizes
                    int[] defaultPrizes = getDefaultPrizes(cardType);

                    fetchSymbolMapping(cardType, new OnSymbolsLoadedListener() {
                        @Override
                        public void onSymbolsLoaded(Map<Integer, String> valueToSymbol) {
                            // Add prize texts to the grid
                            for (int i = 0; i < defaultPrizes.length; i++) {
                                TextView prizeText = createPrizeText(valueToSymbol.get(defaultPrizes[i]));
                                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                params.rowSpec = GridLayout.spec(i / 3 + 1);
                                params.columnSpec = GridLayout.spec(i % 3);
                                prizeText.setLayoutParams(params);
                                scratchCardContainer.addView(prizeText);
                            }
                            // Setup scratch listener after views are added
                            setupScratchListener(scratchView, scratchCardContainer, defaultPrizes, cardType, id);
                        }
                    });
                }
        );

        btnClose.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Exit")
                    .setMessage("Attention: Always play the card first before proceeding to avoid forfeit. Proceed?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialogInterface, which) -> {
                        dialog.dismiss();
                        isCardSaved = true;

                        if (parentView != null && scratchCard != null) {
                            try {
                                parentView.removeView(scratchCard); // Attempt to remove the scratch card view
                            } catch (Exception e) {
                                Log.e("ScratchCard", "Error removing view: " + e.getMessage());
                            }
                        }

                        fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                        deleteCardQuantity(id);
                    })
                    .setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss())
                    .show();
        });

        dialog.show();
    }

    /**
     * Same styling as the inline titles in showScratchCardPopup.
     */
    private TextView createColumnTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setBackgroundResource(R.drawable.column_border);
        tv.setPadding(20, 20, 20, 20);
        return tv;
    }

    /**
     * Hidden on creation; setupScratchListener reveals it.
     */
    private TextView createPrizeText(String symbol) {
        TextView tv = new TextView(this);
        tv.setText(symbol);
        tv.setVisibility(View.INVISIBLE);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(20, 20, 20, 20);
        tv.setBackgroundResource(R.drawable.column_border);
        return tv;
    }

    /**
     * Reveals the prizes of a stored card at 70% scratched, scores them and, on a win, lowers the
     * stored count, reports the win and refreshes the balance.
     */
    private void setupScratchListener(ScratchView scratchView,
                                      GridLayout container,
                                      int[] prizes,
                                      String cardType,
                                      int id) {
        scratchView.setOnScratchProgressListener((view, percent) -> {
            if (percent >= 0.7f) {
                scratchView.setOnScratchProgressListener(null); // Reveal once
                isCardPlayed = true;
                scratchView.setBackgroundResource(
                        cardType.equals("Smalltown") ? R.drawable.is3 : R.drawable.sm3);

                // Reveal all prize texts
                for (int i = 0; i < prizes.length; i++) {
                    TextView prizeText = (TextView) container.getChildAt(i + 3);
                    if (prizeText != null) prizeText.setVisibility(View.VISIBLE);
                }

                int totalWins = calculateTotalWins(prizes);
                if (totalWins > 0) {
                    Toast.makeText(this, "You win! Total amount: " + totalWins + " Kina",
                            Toast.LENGTH_SHORT).show();
                    // Only a win lowers the stored count here; a losing card is counted when the
                    // player closes the dialog.
                    deleteCardQuantity(id);
                    sendWinToServer(totalWins);
                    fetchWalletBalance(getIntent().getStringExtra("mobile_number"));
                } else {
                    Toast.makeText(this, "No match! Try Again Next Time.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * POSTs the stored row id; on status success the server's new_quantity is shown, otherwise its
     * message.
     */
    private void deleteCardQuantity(int cardId) {
        String url = "https://scratch-games.example/api/deleteCardQuantity.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getString("status").equals("success")) {
                            int newQuantity = jsonResponse.getInt("new_quantity");

                            // Show new quantity in Toast
                            Toast.makeText(this, "New Card Quantity: " + newQuantity, Toast.LENGTH_SHORT).show();
                        } else {
                            String message = jsonResponse.getString("message");
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error parsing response!", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network error! Try again.", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(cardId));
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }


    // Sends the win amount to the server and reloads the screen on success
    private void sendWinToServer(int totalWins) {
        // Only one winnings request may be outstanding; a win reported meanwhile is dropped.
        if (isRequestInProgress) {
            return; // Prevent duplicate requests
        }

        isRequestInProgress = true;
        String mobileNumber = getIntent().getStringExtra("mobile_number");
        String url = "https://scratch-games.example/api/insert_card_winnings.php";

        // Use Volley for HTTP request
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");
                    String message = jsonResponse.getString("message");

                    Toast.makeText(VirtualCardAct.this, message, Toast.LENGTH_SHORT).show();

                    // Success reopens this screen with the same name and number through
                    // navigateWithSave, so unopened new cards may be stored before it finishes.
                    if (success) {
                        String firstName = getIntent().getStringExtra("first_name");

                        Intent intent = new Intent(VirtualCardAct.this, VirtualCardAct.class);
                        intent.putExtra("first_name",firstName);
                        intent.putExtra("mobile_number",mobileNumber);
                        navigateWithSave(intent);
                    }
                    fetchWalletBalance(mobileNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so a parse error cannot leave later wins blocked.
                    isRequestInProgress = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(VirtualCardAct.this, "Error updating wallet balance: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                isRequestInProgress = false;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobileNumber);
                // The sum of matching columns from calculateTotalWins.
                params.put("totalWins", String.valueOf(totalWins));
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * POSTs card_type and draws six prizes from the returned configs, each prize_value entered
     * weight times into a pool and picked uniformly. Exactly one of onSuccess or onError runs.
     */
    private void generatePrizes(String cardType,
                                Consumer<int[]> onSuccess,
                                Consumer<String> onError) {
        String url = "https://scratch-games.example/api/get_scratch_card_configs.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            JSONArray configs = jsonResponse.getJSONArray("configs");
                            List<Integer> weightedPrizes = new ArrayList<>();

                            // Build weighted prize pool
                            for (int i = 0; i < configs.length(); i++) {
                                JSONObject config = configs.getJSONObject(i);
                                int prizeValue = config.getInt("prize_value");
                                int weight = config.getInt("weight");

                                // Example: value 0 with weight 7 and value 3 with weight 3 make a
                                // 10-entry pool, so each draw is 0 with probability 0.7. A weight
                                // of zero or less adds nothing.
                                for (int j = 0; j < weight; j++) {
                                    weightedPrizes.add(prizeValue);
                                }
                            }

                            // If every weight is zero or less there is nothing to draw, so this
                            // goes to the error callback and the defaults are used.
                            if (weightedPrizes.isEmpty()) {
                                throw new JSONException("No prize has a weight");
                            }

                            // Generate 6 random prizes
                            int[] prizes = new int[6];
                            Random random = new Random();
                            for (int i = 0; i < 6; i++) {
                                // Draws are independent, so the same value can appear in several
                                // cells.
                                prizes[i] = weightedPrizes.get(random.nextInt(weightedPrizes.size()));
                            }

                            onSuccess.accept(prizes);
                        } else {
                            onError.accept("Failed to fetch config: " + jsonResponse.getString("message"));
                        }
                    } catch (JSONException e) {
                        onError.accept("Error parsing response: " + e.getMessage()); // Falls back to default prizes
                    }
                },
                error -> {
                    onError.accept("Network error: " + error.getMessage()); // Falls back to default prizes
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("card_type", cardType);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Fixed prizes used when the config fetch fails; non-Smalltown types get the Island Style set.
     */
    private int[] getDefaultPrizes(String cardType) {
        if (cardType.equals("Smalltown")) {
            return new int[]{0, 3, 10, 10, 20, 300};
        } else {
            return new int[]{0, 5, 10, 20, 20, 500};
        }
    }

    /**
     * Scores the grid column by column: prizes i and i + 3 sit in the same column, and each
     * matching pair adds its value once. Example: {3, 10, 0, 3, 50, 0} matches in columns 0 and 2
     * for 3 + 0 = 3, while {0, 3, 10, 10, 20, 300} matches nowhere and scores 0. Expects at least
     * six entries.
     */
    private int calculateTotalWins(int[] prizes) {
        int totalWins = 0;
        for (int i = 0; i < 3; i++) {
            int prize1 = prizes[i];
            int prize2 = prizes[i + 3];
            if (prize1 == prize2) {
                totalWins += prize1;
            }
        }
        return totalWins;
    }

    // Helper method to format date to Port Moresby time
    private String formatDateToPortMoresbyTime() {
        // Save timestamp for sendDataToServer in Port Moresby local time, in the pattern
        // yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Pacific/Port_Moresby"));
        Date currentDate = new Date();
        return sdf.format(currentDate);
    }

    /**
     * Without the super call the back key never closes this screen; it only refreshes the balance
     * and shows a notice.
     */
    @Override
    public void onBackPressed() {
        String mobileNumber = getIntent().getStringExtra("mobile_number");
        fetchWalletBalance(mobileNumber);
        // Show a Toast message to notify the user
        Toast.makeText(this, "Back button is disabled", Toast.LENGTH_SHORT).show();
    }

    // Method to send data to the server
    private void sendDataToServer(int quantity, String cardType, String saveDate, String mobNum, Runnable onComplete) {
        // POSTs quantity, type, date and number to store unopened cards. onComplete runs after any
        // reply or network error, so the caller's navigation goes ahead even when storing fails.
        String serverUrl = "https://scratch-games.example/api/saveCardData.php";

        // Input validation
        if (mobNum == null || mobNum.trim().isEmpty()) {
            // Each failed check returns without calling onComplete, so navigateWithSave then does
            // not navigate.
            Log.e("ScratchCard", "Mobile number is empty");
            runOnUiThread(() -> Toast.makeText(this, "Mobile number is required", Toast.LENGTH_LONG).show());
            return;
        }

        if (cardType == null || cardType.trim().isEmpty()) {
            Log.e("ScratchCard", "Card type is empty");
            runOnUiThread(() -> Toast.makeText(this, "Card type is required", Toast.LENGTH_LONG).show());
            return;
        }

        if (saveDate == null || saveDate.trim().isEmpty()) {
            Log.e("ScratchCard", "Save date is empty");
            runOnUiThread(() -> Toast.makeText(this, "Save date is required", Toast.LENGTH_LONG).show());
            return;
        }

        if (quantity <= 0) {
            Log.e("ScratchCard", "Invalid quantity: " + quantity);
            runOnUiThread(() -> Toast.makeText(this, "Quantity must be positive", Toast.LENGTH_LONG).show());
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                response -> {
                    Log.d("ScratchCard", "Server response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // The reply must carry status and message; only the message is shown, and
                        // success is just logged.
                        String status = jsonResponse.getString("status");
                        String message = jsonResponse.getString("message");

                        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
                        if (status.equals("success")) {
                            Log.i("ScratchCard", "Successfully saved card data");
                        }
                    } catch (JSONException e) {
                        Log.e("ScratchCard", "JSON parsing error", e);
                        runOnUiThread(() -> Toast.makeText(this, "Error processing response", Toast.LENGTH_LONG).show());
                    } finally {
                        // In finally so a malformed reply still continues the navigation.
                        onComplete.run();
                    }
                },
                error -> {
                    Log.e("ScratchCard", "Volley error: " + error.toString());
                    runOnUiThread(() -> Toast.makeText(this, "Network error occurred", Toast.LENGTH_LONG).show());
                    onComplete.run();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile_number", mobNum.trim());
                params.put("cardType", cardType.trim());
                params.put("quantity", String.valueOf(quantity));
                params.put("saveDate", saveDate.trim());
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Form encoding matches the body built by getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    // Helper method to handle navigation with data saving
    private void navigateWithSave(Intent intent) {
        // Get the mobile number
        String mobNum = getIntent().getStringExtra("mobile_number");

        // Computed every time, but used only when cards are stored.
        String saveDate = formatDateToPortMoresbyTime();

        // Stores only an unsaved batch with cards left; e.g. after buying 3 and opening 1,
        // quantity is 2 and those 2 are stored before navigating. Otherwise it navigates at once.
        if ( quantity > 0 && cardType != null && !isCardSaved) {
            sendDataToServer(quantity, cardType, saveDate,mobNum, () -> {
                startActivity(intent);
                finish();
            });
        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Its dispatcher threads stop, so requests still queued are no longer processed.
        requestQueue.stop(); // Release the queue's threads
    }
}
