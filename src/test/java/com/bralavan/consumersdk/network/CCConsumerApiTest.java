/*
 * Exercises the CCConsumerApi client returned by CCConsumer.getInstance(): tokenizing cards and
 * raw reader tracks, fetching the server's public key, turning an encrypted wallet payload into a
 * token, and switching debug logging. Each test points the client at a TokenizerServer started on
 * a free local port, so requests go over real HTTP on the loopback address. Results arrive through
 * callbacks, so the helpers store each answer in an AtomicReference and await pumps the main
 * looper until it is filled. Failures are produced by swapping the endpoint to a malformed URL, to
 * a stopped server, or to small HttpServer instances that answer 503 or HTML.
 */
package com.bralavan.consumersdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerTokenCallback;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerCardInfo;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.domain.request.CCConsumerAndroidPayGetTokenRequest;
import com.bralavan.consumersdk.domain.response.CCConsumerApiAndroidPayTokenResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiPublicKeyResponse;
import com.bralavan.consumersdk.domain.response.CCConsumerApiResponse;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.enums.CCConsumerExpirationDateSeparator;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import tokenizer.TokenizerServer;
import tokenizer.WalletPayloadCipher;

/**
 * The API client's jobs as an app runs them: through CCConsumer, against the tokenizer stand-in
 * on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class CCConsumerApiTest {

    /**
     * This number passes the Luhn check, and card() builds most test cards around it; its last
     * four digits, 1111, are what tokens must keep.
     */
    private static final String VISA = "4111111111111111";

    private TokenizerServer mServer;
    private CCConsumerApi mApi;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back through getPort().
        mServer = TokenizerServer.start(0);
        // The client comes from the CCConsumer singleton, so its endpoint and debug flag persist
        // between tests; setUp sets the endpoint again each time.
        mApi = CCConsumer.getInstance().getApi();
        mApi.setEndPoint(endPoint(mServer.getPort()));
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Debug logging is switched off here so that a failed logging test cannot leave it on for
        // the next test.
        mApi.setDebugEnabled(false);
    }

    @Test
    public void generateAccountForCard_givesAccountWithToken() throws Exception {
        // tokenize returns either an account or an error, and this cast fails the test if the
        // server answered with an error.
        CCConsumerAccount account = (CCConsumerAccount) tokenize(card(VISA));

        // The token keeps the card's last four digits but must differ from the number itself.
        assertTrue(account.getToken().endsWith("1111"));
        assertNotEquals(VISA, account.getToken());
        assertEquals(CCConsumerCardIssuer.ISSUER_VISA, account.getAccountType());
        assertEquals("19406", account.getPostalCode());
        // The expiry was given as 12/2030 with a slash separator and comes back as 122030, month
        // then four-digit year with no separator.
        assertEquals("122030", account.getExpirationDate());
    }

    @Test(expected = IllegalArgumentException.class)
    public void generateAccountForCard_throwsOnNullCard() {
        // The test passes only if the call throws IllegalArgumentException rather than reporting
        // the null card through the callback.
        mApi.generateAccountForCard(null, tokenCallback(new AtomicReference<>()));
    }

    @Test
    public void generateAccountForCard_reportsEachFailure() throws Exception {
        // Changing the last digit to 2 breaks the Luhn check, and the server's reason comes back
        // prefixed with "Card Secure response error: ".
        CCConsumerError rejected = (CCConsumerError) tokenize(card("4111111111111112"));
        assertEquals("Card Secure response error: Card number fails the Luhn check", rejected.getResponseMessage());

        // An endpoint without a scheme must be reported through the error callback as an invalid
        // URL, not thrown.
        mApi.setEndPoint("127.0.0.1/cardsecure/cs");
        assertEquals("Invalid url.", ((CCConsumerError) tokenize(card(VISA))).getResponseMessage());

        // This server answers every path with 503 and no body (length -1), showing that the HTTP
        // status code and its standard reason phrase end up in the error.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        mApi.setEndPoint(endPoint(failing.getAddress().getPort()));
        CCConsumerError unavailable = (CCConsumerError) tokenize(card(VISA));
        failing.stop(0);
        assertEquals(503, unavailable.getResponseCode());
        assertEquals("Service Unavailable", unavailable.getResponseMessage());

        // A 200 answer whose body is HTML rather than the expected JSON must still end in an error
        // that carries a message, not in an account.
        HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] body = "<html>Server busy</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        mApi.setEndPoint(endPoint(garbled.getAddress().getPort()));
        CCConsumerError unreadable = (CCConsumerError) tokenize(card(VISA));
        garbled.stop(0);
        assertNotNull(unreadable.getResponseMessage());

        // Once the tokenizer server is stopped its port no longer answers, so the connection
        // failure itself must reach the error callback with a message.
        mServer.stop();
        mApi.setEndPoint(endPoint(mServer.getPort()));
        assertNotNull(((CCConsumerError) tokenize(card(VISA))).getResponseMessage());
    }

    @Test
    public void tokenizeRawData_givesAccountWithTheCardsToken() throws Exception {
        // Each track is sent as uppercase hex of its ASCII text, so "%" becomes 25 and ";" becomes
        // 3B, and is embedded in a key=value string using single quotes.
        String track1 = hex("%B" + VISA + "^DOE/JANE^3012101000000000000?");
        String track2 = hex(";" + VISA + "=30121010000000000000?");
        AtomicReference<Object> result = new AtomicReference<>();
        ((CardDataTokenizer) CCConsumer.getInstance().getApi()).tokenizeRawData("gwz;type='bbpos-cpm2';t1='" + track1
                + "';t2='" + track2 + "';ksn='FFFF9876543210E00001';hsn='FFFF9876543210';", tokenCallback(result));
        CCConsumerAccount account = (CCConsumerAccount) await(result);

        // The raw tracks carry the same number as VISA, so the swipe path and the typed-card path
        // must yield the same token for it.
        assertEquals(((CCConsumerAccount) tokenize(card(VISA))).getToken(), account.getToken());
        assertEquals("1111", account.getLast4());
    }

    @Test
    public void getPublicKey_givesServerKey() throws Exception {
        // The key arrives Base64 encoded; generatePublic throws unless the bytes are an
        // X.509-encoded EC public key, which would fail the test.
        CCConsumerApiPublicKeyResponse response = (CCConsumerApiPublicKeyResponse) publicKey();

        assertNull(response.getCCConsumerError());
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(response.getPublicKey())));
    }

    @Test
    public void getPublicKey_errorReachesCallback() throws Exception {
        // With the server stopped the request fails, and the error must be set on the response
        // handed to the callback rather than thrown.
        mServer.stop();

        CCConsumerApiResponse response = publicKey();

        assertNotNull(response.getCCConsumerError());
        assertNotNull(response.getCCConsumerError().getResponseMessage());
    }

    @Test
    public void generateTokenFromAndroidPayload_givesToken() throws Exception {
        String key = ((CCConsumerApiPublicKeyResponse) publicKey()).getPublicKey();
        // The payload is encrypted for the key just fetched and then read into the request type by
        // Gson, which maps JSON fields to that class by name.
        String payload = WalletPayloadCipher.encrypt(key, "{\"pan\":\"5454545454545454\"}");

        CCConsumerApiAndroidPayTokenResponse response = (CCConsumerApiAndroidPayTokenResponse) walletToken(
                new Gson().fromJson(payload, CCConsumerAndroidPayGetTokenRequest.class));

        assertNull(response.getCCConsumerError());
        // The token must keep the last four digits, 5454, but not be the number itself.
        assertTrue(response.getToken().endsWith("5454"));
        assertNotEquals("5454545454545454", response.getToken());
    }

    @Test
    public void generateTokenFromAndroidPayload_reportsPayloadItCantVerify() throws Exception {
        String key = ((CCConsumerApiPublicKeyResponse) publicKey()).getPublicKey();
        CCConsumerAndroidPayGetTokenRequest request = new Gson().fromJson(
                WalletPayloadCipher.encrypt(key, "{\"pan\":\"5454545454545454\"}"), CCConsumerAndroidPayGetTokenRequest.class);
        // A tag of 32 zero bytes no longer matches the encrypted data, so the server must refuse
        // an otherwise intact payload.
        request.setTag(Base64.getEncoder().encodeToString(new byte[32]));

        CCConsumerApiResponse response = walletToken(request);

        // A refused payload yields no token, plus an error whose message starts with the server's
        // prefixed reason.
        assertNull(((CCConsumerApiAndroidPayTokenResponse) response).getToken());
        assertTrue(response.getCCConsumerError().getResponseMessage().startsWith("Card Secure response error: Wallet payload can't be verified"));
    }

    @Test
    public void setDebugEnabled_logsMaskedCardOnlyWhenEnabled() throws Exception {
        assertEquals("3.0.1", mApi.getVersion());

        mApi.setDebugEnabled(true);
        tokenize(card(VISA));
        // Messages under the CCConsumerApiImpl tag are joined into one string so each check can
        // search all of them. The card must appear only masked, as twelve asterisks then 1111, and
        // never in full.
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CCConsumerApiImpl")) {
            logged += item.msg;
        }
        assertTrue(logged.contains("[Card Object created]::") && logged.contains("************1111"));
        assertTrue(logged.contains("[Account created]::"));
        assertTrue(!logged.contains(VISA));

        mApi.setDebugEnabled(false);
        // reset clears earlier entries, so an empty list afterwards proves that nothing was logged
        // while debug was off.
        ShadowLog.reset();
        tokenize(card(VISA));
        assertTrue(ShadowLog.getLogsForTag("CCConsumerApiImpl").isEmpty());
    }

    private static String endPoint(int port) {
        return "http://127.0.0.1:" + port + "/cardsecure/cs";
    }

    private static String hex(String ascii) {
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            // Each char becomes two uppercase hex digits of its code, for example "B" gives 42;
            // this width holds only for chars below 256.
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    private static CCConsumerCardInfo card(String number) {
        CCConsumerCardInfo card = new CCConsumerCardInfo();
        card.setCardNumber(number);
        card.setExpirationDate("12/2030");
        // The separator enum must match the "/" used in the date string above.
        card.setCCConsumerExpirationDateSeparator(CCConsumerExpirationDateSeparator.SLASH);
        card.setCvv("123");
        card.setPostalCode("19406");
        return card;
    }

    /**
     * Starts tokenizing and blocks in await until either callback fires; the caller casts the
     * result to an account or an error.
     */
    private Object tokenize(CCConsumerCardInfo card) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        mApi.generateAccountForCard(card, tokenCallback(result));
        return await(result);
    }

    private CCConsumerApiResponse publicKey() throws InterruptedException {
        AtomicReference<CCConsumerApiResponse> result = new AtomicReference<>();
        // The callback takes a single response, so a method reference to set fits it.
        mApi.getPublicKey(result::set);
        return await(result);
    }

    private CCConsumerApiResponse walletToken(CCConsumerAndroidPayGetTokenRequest request) throws InterruptedException {
        AtomicReference<CCConsumerApiResponse> result = new AtomicReference<>();
        mApi.generateTokenFromAndroidPayload(request, result::set);
        return await(result);
    }

    /**
     * Both branches write to the same reference, so await stops on success and failure alike, and
     * the caller tells the two apart by type.
     */
    private static CCConsumerTokenCallback tokenCallback(final AtomicReference<Object> result) {
        return new CCConsumerTokenCallback() {
            @Override
            public void onCCConsumerTokenResponse(CCConsumerAccount account) {
                result.set(account);
            }

            @Override
            public void onCCConsumerTokenResponseError(CCConsumerError error) {
                result.set(error);
            }
        };
    }

    /**
     * Runs the main looper until the callback has set the result, for at most 10 seconds.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Each round runs the tasks queued on the main looper and then sleeps 10 ms so the HTTP
        // thread can post its answer. A callback that sets null would never end the loop, leaving
        // the deadline assert to fail the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            assertTrue("no callback within 10 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }
}
