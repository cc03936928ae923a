// A plain stand-in for the app's PHP game backend (a game's server, which is not rebuilt): an in-process
// HTTPS server on 127.0.0.1:443 that answers the app's calls at scratch-games.example and
// games-backend.example, computing from what the app sends and from the data in game-backend.json beside it.
// stubs/hosts points both names at this machine; its key pair is the trust store that android-build.sh makes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameBackend {
    private static HttpsServer server;
    private static JSONObject data;
    private static JSONObject wallets;
    private static final JSONArray savedCards = new JSONArray();
    private static int nextCardId;

    private GameBackend() {}

    // Starts the server once and (re)loads its data, so that each caller begins from the data file.
    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/game-backend.json")),
                StandardCharsets.UTF_8));
        wallets = data.getJSONObject("wallets");
        while (savedCards.length() > 0) {
            savedCards.remove(0);
        }
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", GameBackend::handle);
        server.start();
    }

    // Stops the server, as when the backend is down; the next start() brings it back. Unsynchronized, as stopping
    // waits for the request in hand, which needs the lock to be answered.
    public static void stop() {
        server.stop(0);
        server = null;
    }

    // The live data, which a caller may change: a call whose entry is missing is answered with a failure
    public static JSONObject data() {
        return data;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                form.putAll(parseForm(query));
            }
            body = answer(exchange.getRequestURI().getPath(), form);
        } catch (JSONException | RuntimeException e) {
            body = "{\"success\":false,\"status\":\"error\",\"message\":"
                    + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String answer(String path, Map<String, String> form) throws JSONException {
        String mobile = form.get("mobile_number");
        switch (path) {
            case "/api/fetchWalletBalance.php":
            case "/app/fetchWalletBalance.php":
                if (!wallets.has(mobile)) {
                    return failure("success", "No wallet found for this mobile number");
                }
                return new JSONObject().put("success", true).put("wallet_balance", wallets.getDouble(mobile)).toString();
            case "/api/insert_game_credits.php": {
                if (!wallets.has(mobile)) {
                    return failure("status", "No wallet found for this mobile number");
                }
                double amount = Double.parseDouble(form.get("debit_amount"));
                if (amount > wallets.getDouble(mobile)) {
                    return failure("status", "Insufficient balance");
                }
                wallets.put(mobile, wallets.getDouble(mobile) - amount);
                return new JSONObject().put("status", "success").put("message", "K" + amount + " debited").toString();
            }
            case "/api/insert_card_winnings.php":
                if (!wallets.has(mobile)) {
                    return failure("success", "No wallet found for this mobile number");
                }
                wallets.put(mobile, wallets.getDouble(mobile) + Double.parseDouble(form.get("totalWins")));
                return new JSONObject().put("success", true).put("message", "Winnings credited").toString();
            case "/app/insert_prize.php":
                if (!wallets.has(mobile)) {
                    return failure("status", "No wallet found for this mobile number");
                }
                wallets.put(mobile, wallets.getDouble(mobile) + Double.parseDouble(form.get("prize_amount")));
                return new JSONObject().put("status", "success").put("message", "Prize credited").toString();
            case "/api/saveCardData.php":
                savedCards.put(new JSONObject().put("id", ++nextCardId).put("mobile_number", mobile)
                        .put("quantity", Integer.parseInt(form.get("quantity"))).put("card_type", form.get("cardType"))
                        .put("save_date", form.get("saveDate")));
                return new JSONObject().put("status", "success").put("message", "Cards saved").toString();
            case "/api/fetchCardData.php": {
                JSONArray games = new JSONArray();
                for (int i = 0; i < savedCards.length(); i++) {
                    if (savedCards.getJSONObject(i).getString("mobile_number").equals(mobile)) {
                        games.put(savedCards.getJSONObject(i));
                    }
                }
                return new JSONObject().put("status", "success").put("games", games).toString();
            }
            case "/api/deleteCardQuantity.php":
                for (int i = 0; i < savedCards.length(); i++) {
                    JSONObject card = savedCards.getJSONObject(i);
                    if (String.valueOf(card.getInt("id")).equals(form.get("id"))) {
                        int left = card.getInt("quantity") - 1;
                        if (left > 0) {
                            card.put("quantity", left);
                        } else {
                            savedCards.remove(i);
                        }
                        return new JSONObject().put("status", "success").put("new_quantity", left).toString();
                    }
                }
                return failure("status", "No saved card with this id");
            case "/api/get_scratch_card_configs.php":
            case "/api/fetch_config.php": {
                JSONObject card = data.getJSONObject("cards").optJSONObject(String.valueOf(form.get("card_type")));
                if (card == null) {
                    return failure("success", "Unknown card type");
                }
                return path.endsWith("fetch_config.php")
                        ? new JSONObject().put("success", true).put("symbol_mapping", card.getJSONObject("symbols")).toString()
                        : new JSONObject().put("success", true).put("configs", card.getJSONArray("configs")).toString();
            }
            case "/api/game_rules.php":
                return new JSONObject().put("success", true).put("data", data.getJSONObject("rules")).toString();
            case "/get_game_urls.php":
                return data.getJSONArray("game_urls").toString();
            default:
                return failure("success", "Unknown call " + path);
        }
    }

    private static String failure(String flag, String message) throws JSONException {
        JSONObject answer = new JSONObject().put("message", message);
        return ("status".equals(flag) ? answer.put("status", "error") : answer.put("success", false)).toString();
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
