/*
 * Part of the tokenizer stand-in (see TokenizerServer): the one place where the wallet payload
 * scheme is written in code. The wallet stand-in encrypts a card with encrypt(); the server
 * checks and opens it with decrypt().
 *
 * Scheme: the server's key is an EC P-256 (secp256r1) pair; its public key travels as Base64
 * (standard alphabet) of its X.509 encoding. The sender makes an ephemeral P-256 pair,
 * Z = ECDH(ephemeral private, server public); 32 bytes = HKDF-SHA256 (RFC 5869) over Z with a salt
 * of 32 zero bytes and info "CCConsumer wallet"; the first 16 bytes are the AES-128 key, the last
 * 16 the MAC key. encryptedMessage = AES/CTR/NoPadding (IV 16 zero bytes) over the UTF-8 plaintext,
 * tag = HmacSHA256(MAC key, encryptedMessage), ephemeralPublicKey = the ephemeral public key's
 * X.509 encoding; all three Base64.
 */
package tokenizer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WalletPayloadCipher {

    private static final byte[] HKDF_INFO = "CCConsumer wallet".getBytes(StandardCharsets.US_ASCII);

    private WalletPayloadCipher() {}

    /**
     * A new P-256 key pair, as the server makes at start and the sender for each payload.
     */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Encrypts plaintext for the public key that KG hands out.
     *
     * @return {"encryptedMessage":..,"ephemeralPublicKey":..,"tag":..}
     */
    public static String encrypt(String publicKeyBase64, String plaintext) throws GeneralSecurityException {
        PublicKey recipient = decodePublicKey(publicKeyBase64);
        KeyPair ephemeral = generateKeyPair();
        byte[][] keys = deriveKeys(ephemeral.getPrivate(), recipient);
        byte[] message = aesCtr(Cipher.ENCRYPT_MODE, keys[0], plaintext.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getEncoder();
        // Base64 holds no character that JSON would escape.
        return "{\"encryptedMessage\":\"" + base64.encodeToString(message)
                + "\",\"ephemeralPublicKey\":\"" + base64.encodeToString(ephemeral.getPublic().getEncoded())
                + "\",\"tag\":\"" + base64.encodeToString(hmac(keys[1], message)) + "\"}";
    }

    /**
     * Verifies the tag and gives back the plaintext.
     *
     * @throws GeneralSecurityException when a field is missing or not Base64, the key is not a
     *                                  P-256 key, or the tag does not match
     */
    public static String decrypt(PrivateKey privateKey, String encryptedMessage, String ephemeralPublicKey, String tag)
            throws GeneralSecurityException {
        try {
            byte[] message = Base64.getDecoder().decode(encryptedMessage);
            byte[][] keys = deriveKeys(privateKey, decodePublicKey(ephemeralPublicKey));
            if (!MessageDigest.isEqual(hmac(keys[1], message), Base64.getDecoder().decode(tag))) {
                throw new GeneralSecurityException("tag does not match");
            }
            return new String(aesCtr(Cipher.DECRYPT_MODE, keys[0], message), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new GeneralSecurityException("malformed payload", e);
        }
    }

    private static PublicKey decodePublicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * ECDH, then HKDF-SHA256 (extract and one expand block): {AES key, MAC key}.
     */
    private static byte[][] deriveKeys(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        byte[] prk = hmac(new byte[32], agreement.generateSecret());
        byte[] okm = hmac(prk, concat(HKDF_INFO, new byte[] {1}));
        return new byte[][] {Arrays.copyOfRange(okm, 0, 16), Arrays.copyOfRange(okm, 16, 32)};
    }

    private static byte[] aesCtr(int mode, byte[] key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input);
    }

    private static byte[] hmac(byte[] key, byte[] input) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(input);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
