/*
 * Stand-in for the token server that CCConsumerApiImpl calls, which can't be had here: a small
 * HTTP server on 127.0.0.1 that does the tokenizing for real, with its own vault and key pair.
 * Start it with `main` (the port as its argument, 0 for a free one) or from a test with start(port).
 *
 * Requests: GET <any path>?action=..&data=..&type=json (as CCConsumerApiImpl builds them).
 * Answer: HTTP 200 with the body processToken({"action":"<action>","data":"<result>"})\n, or
 * action "ER" with the reason in data when the request can't be served.
 *
 * - CE: data is the card number: digits only, 12 to 19 of them, Luhn check. The vault gives the
 *   same card the same token and different cards different tokens; a token has the card's length,
 *   starts with 9 and ends in the card's last four digits.
 * - CZ: data is the reader's raw data as swiper/format/SwiperCommandFormatter builds it:
 *   gwz;type='...';t1='...';t2='...';ksn='...';hsn='...'; (empty fields left out). t1 and t2 are
 *   the reader's encTrack1/encTrack2. The reader stand-in (com.bbpos.reader.CardReader) puts
 *   plain ISO track data there, hex-encoded (upper-case hex of the ASCII bytes):
 *     track 1  %B<PAN>^<NAME>^<YYMM><service code><discretionary>?
 *     track 2  ;<PAN>=<YYMM><service code><discretionary>?
 *   The card number is taken from t2, else from t1, and tokenized as for CE.
 * - KG (encryptionHandler=EC_ANDROID_PAY): data is the server's public key, Base64 of its X.509
 *   encoding (an EC P-256 pair made at start).
 * - CR (ectype=android): data is the wallet payload's encryptedMessage, eckey its
 *   ephemeralPublicKey, echash its tag. The scheme is written in WalletPayloadCipher. The payload
 *   is verified and decrypted with the KG private key; its plaintext is {"pan":"<card number>"},
 *   and that card is tokenized as for CE. A payload that can't be verified or read gets ER.
 */
package tokenizer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TokenizerServer {

    private static final Pattern RAW_FIELD = Pattern.compile("(\\w+)='([^']*)';");
    private static final Pattern TRACK1 = Pattern.compile("%B(\\d+)\\^[^^]*\\^\\d{4}.*\\?");
    private static final Pattern TRACK2 = Pattern.compile(";(\\d+)=\\d{4}.*\\?");

    private final HttpServer mServer;
    private final KeyPair mKeyPair;
    private final SecureRandom mRandom = new SecureRandom();
    /** Card number to token, and the tokens already given out. */
    private final Map<String, String> mVault = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();

    private TokenizerServer(int port) throws IOException, GeneralSecurityException {
        mKeyPair = WalletPayloadCipher.generateKeyPair();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port (see getPort).
     */
    public static TokenizerServer start(int port) throws IOException, GeneralSecurityException {
        TokenizerServer server = new TokenizerServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TokenizerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Tokenizer stand-in listening on http://127.0.0.1:" + server.getPort() + "/cardsecure/cs");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = params.getOrDefault("action", "");
        String data = params.get("data");
        String[] answer;
        switch (action) {
            case "CE":
                answer = tokenize(action, data);
                break;
            case "CZ":
                answer = tokenizeRawData(data);
                break;
            case "KG":
                answer = "EC_ANDROID_PAY".equals(params.get("encryptionHandler"))
                        ? new String[] {action, Base64.getEncoder().encodeToString(mKeyPair.getPublic().getEncoded())}
                        : error("Unsupported encryption handler");
                break;
            case "CR":
                answer = "android".equals(params.get("ectype"))
                        ? tokenizeWalletPayload(data, params.get("eckey"), params.get("echash"))
                        : error("Unsupported payload type");
                break;
            default:
                answer = error("Unknown action");
        }
        JsonObject json = new JsonObject();
        json.addProperty("action", answer[0]);
        json.addProperty("data", answer[1]);
        byte[] body = ("processToken(" + json + ")\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    // An undecodable pair is left out, as if it had not been sent.
                }
            }
        }
        return params;
    }

    private static String[] error(String reason) {
        return new String[] {"ER", reason};
    }

    /**
     * Checks the card number and gives its token from the vault, making one for a new card.
     */
    private synchronized String[] tokenize(String action, String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) {
            return error("Missing card number");
        }
        if (!cardNumber.matches("[0-9]+")) {
            return error("Card number must hold digits only");
        }
        if (cardNumber.length() < 12 || cardNumber.length() > 19) {
            return error("Card number must be 12 to 19 digits long");
        }
        if (!passesLuhn(cardNumber)) {
            return error("Card number fails the Luhn check");
        }
        String token = mVault.get(cardNumber);
        while (token == null || (mTokens.containsKey(token) && !cardNumber.equals(mTokens.get(token)))) {
            StringBuilder digits = new StringBuilder("9");
            while (digits.length() < cardNumber.length() - 4) {
                digits.append(mRandom.nextInt(10));
            }
            token = digits.append(cardNumber.substring(cardNumber.length() - 4)).toString();
        }
        mVault.put(cardNumber, token);
        mTokens.put(token, cardNumber);
        return new String[] {action, token};
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private String[] tokenizeRawData(String rawData) {
        if (rawData == null || !rawData.startsWith("gwz;")) {
            return error("Raw data must start with gwz;");
        }
        Map<String, String> fields = new HashMap<>();
        Matcher field = RAW_FIELD.matcher(rawData);
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        String track2 = hexToAscii(fields.get("t2"));
        String track1 = hexToAscii(fields.get("t1"));
        Matcher card = track2 != null ? TRACK2.matcher(track2) : null;
        if (card == null || !card.matches()) {
            card = track1 != null ? TRACK1.matcher(track1) : null;
        }
        if (card == null || !card.matches()) {
            return error("No card number in the track data");
        }
        return tokenize("CZ", card.group(1));
    }

    /**
     * Null for a missing field or one that is not hex.
     */
    private static String hexToAscii(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private String[] tokenizeWalletPayload(String encryptedMessage, String ephemeralPublicKey, String tag) {
        String plaintext;
        try {
            plaintext = WalletPayloadCipher.decrypt(mKeyPair.getPrivate(), encryptedMessage, ephemeralPublicKey, tag);
        } catch (GeneralSecurityException e) {
            return error("Wallet payload can't be verified: " + e.getMessage());
        }
        WalletCard card;
        try {
            card = new Gson().fromJson(plaintext, WalletCard.class);
        } catch (JsonParseException e) {
            return error("Wallet payload can't be read");
        }
        return tokenize("CR", card != null ? card.pan : null);
    }

    /** The wallet payload's plaintext. */
    private static final class WalletCard {
        String pan;
    }
}
