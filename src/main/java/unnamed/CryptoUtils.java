/*
 * Provides AES encryption with hex encoding, HMAC-SHA256 signing and SharedPreferences storage for
 * two kinds of tokens. generateAndStoreKeys builds a 208-hex-character plaintext that contains a
 * state byte. It encrypts that plaintext with an AES key persisted under "wtf", creating the key
 * on first use, appends an HMAC and stores the result under "xxx". isValidStoredKey later reloads
 * that value, checks its HMAC, decrypts it and accepts it only if the state byte is below 8.
 * createDeviceToken and verifySignature form a second, unencrypted pair that appends and checks an
 * HMAC keyed with getHmacKey.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.synebex.us.App;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {

    private static Logger2 logger;

    static {
        // Registers SpongyCastle as the preferred security provider
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // The logger is loaded here, so the first use of any CryptoUtils method also creates the
        // CrashlyticsLogger instance.
        logger = CrashlyticsLogger.getInstance();
    }

    /**
     * Returns the ciphertext as uppercase hex. Any failure returns null and is only logged as a
     * warning, for example a key that is not 16, 24 or 32 bytes long, or a null input.
     */
    public static String encrypt(String str, byte[] secretKey) {
        String result = null;
        try {
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, secretKey, str.getBytes("UTF-8"));
            result = bytesToHex(encrypted);
        } catch (Exception ex) {
            logger.warn("CryptoUtils", "Failed to encrypt the message : " + ex.getMessage());
        }
        return result;
    }

    /**
     * Inverse of encrypt: it takes the hex produced by encrypt and the same key. A wrong key,
     * non-hex text or bad padding yields null rather than an exception.
     */
    public static String decrypt(String str, byte[] secretKey) {
        String result = null;
        try {
            byte[] desEncBytes = CryptoUtils.hexToBytes(str);
            byte[] desDecBytes = CryptoUtils.crypt(Cipher.DECRYPT_MODE, secretKey, desEncBytes);
            result = new String(desDecBytes, "UTF-8");
        } catch (Exception ex) {
            logger.warn("CryptoUtils", "Failed to decrypt: " + ex.getMessage());
        }
        return result;
    }

    private static byte[] crypt(int encryptOrDecrypt, byte[] secretKey, byte[] srcBytes)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        // Generating AES engine
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
        // The plain "AES" name lets the provider inserted at position 1 choose its default mode
        // and padding, so encrypt and decrypt must run with the same provider setup.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(encryptOrDecrypt, secretKeySpec);

        // Doing the job
        return cipher.doFinal(srcBytes);
    }

    /**
     * Reads two characters per byte, so an odd trailing character is dropped and an empty string
     * gives an empty array. For example, "0AFF" becomes {10, -1}, because 0xFF (255) is narrowed
     * to a signed byte. Non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] raw = new byte[hexString.length() / 2];
        for (int i = 0; i < raw.length; i++) {
            int index = i * 2;
            int v = Integer.valueOf(hexString.substring(index, index + 2), 16);
            raw[i] = (byte) v;
        }
        return raw;
    }

    /**
     * A null array gives ""; otherwise the output has exactly two uppercase characters per byte.
     */
    public static String bytesToHex(byte[] data) {
        String result;
        if (data == null) {
            result = "";
        } else {
            StringBuffer buf = new StringBuffer(data.length * 2);
            for (int i = 0; i < data.length; ++i) {
                // The shift sign-extends negative bytes, so the & 0xF mask is what keeps the index
                // in 0..15. For byte -1, (-1 >> 4) & 0xF = 15 and -1 & 0xF = 15, which produces
                // "FF".
                buf.append("0123456789ABCDEF".charAt(data[i] >> 4 & 0xF)).append("0123456789ABCDEF"
                        .charAt(data[i] & 0xF));
            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * Generate a secret key for AES encryption
     *
     * @return the generated 256-bit secret key
     * @throws NoSuchAlgorithmException if the required algorithm not supported
     */
    public static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        final SecureRandom secureRandom = SecureRandom
                .getInstance("SHA1PRNG");
        // A 256-bit key is 32 bytes, which saveSecretKey stores as 64 hex characters.
        keyGenerator.init(256, secureRandom);
        return keyGenerator.generateKey();
    }

    /**
     * Builds the encrypted state token, signs it and stores it.
     *
     * @param isMainGwidScheme false to add 8 to the state byte
     */
    public static void generateAndStoreKeys(boolean isMainGwidScheme) {
        String original = "";
        String obfuscate = "";
        Random rand = new Random();

        // Init containers
        final byte[] originalBytes = new byte[71];
        final byte[] obfuscateBytes = new byte[32];
        final byte[] processStateBytes = new byte[1];

        // Random characters
        rand.nextBytes(originalBytes);
        rand.nextBytes(obfuscateBytes);
        rand.nextBytes(processStateBytes);

        // Convert to reasonable size: 0-7
        processStateBytes[0] = (byte) Math.abs(processStateBytes[0] % 8);

        int offset = isMainGwidScheme ? 0 : 8;

        // Increment with 8 when not the main scheme
        processStateBytes[0] += offset;

        // Combine all together into one
        original = bytesToHex(originalBytes) + bytesToHex(processStateBytes) +
                bytesToHex(obfuscateBytes);

        String secretKey = loadSecretKey();

        // On the first run no key is stored, so one is generated, persisted and read back as hex.
        // Later calls reuse that key, which keeps older tokens decryptable.
        if (TextUtils.isEmpty(secretKey)) {
            try {
                SecretKey key = generateAesKey();
                saveSecretKey(key);
                secretKey = loadSecretKey();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        obfuscate = CryptoUtils.encrypt(original, CryptoUtils.hexToBytes(secretKey));
        String hmacStr = "";
        try {
            // The HMAC is taken over the hex ciphertext string, not the raw bytes, using the fixed
            // key material from getSecretKeyMaterial.
            hmacStr = hmacSha256(getSecretKeyMaterial(), obfuscate);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The stored layout is the ciphertext hex followed by exactly 64 HMAC hex characters,
        // which is the split isValidStoredKey relies on.
        obfuscate += hmacStr;

        saveEncryptedData(obfuscate);
    }

    public static void saveEncryptedData(String encrypted) {

        Context ctx = App.getAppContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("xxx", encrypted);
        // commit writes synchronously, so the token is on disk before this method returns.
        editor.commit();
    }

    private static String loadEncryptedData() {

        Context ctx = App.getAppContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        String result = sharedPref.getString("xxx", "");

        return result;
    }

    public static void saveSecretKey(SecretKey key) {

        Context ctx = App.getAppContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The key is stored as the hex of its encoded bytes; callers turn the loaded hex back into
        // bytes with hexToBytes.
        editor.putString("wtf", bytesToHex(key.getEncoded()));
        editor.commit();
    }

    public static String loadSecretKey() {

        Context ctx = App.getAppContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Returns an empty string when no key has been saved; callers test this with
        // TextUtils.isEmpty to decide whether to generate a key.
        String result = sharedPref.getString("wtf", "");

        return result;
    }

    public static String hmacSha256(String secret, String data) throws NoSuchAlgorithmException, InvalidKeyException {
        final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

        Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
        // getBytes() uses the platform default charset for both the key and the data. The result
        // is always 64 uppercase hex characters (32 bytes).
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), HMAC_SHA256_ALGORITHM);
        mac.init(secretKey);
        byte[] rawHmac = mac.doFinal(data.getBytes());
        return bytesToHex(rawHmac);
    }

    // Return true if hmac check not passed
    private static boolean isHmacInvalid(String hmmmKey, String data, String hmac) throws InvalidKeyException, NoSuchAlgorithmException {
        String hmacStr = hmacSha256(hmmmKey, data);
        // The comparison is exact and case-sensitive, so the expected value must be uppercase hex
        // as produced by bytesToHex.
        if (!hmac.equals(hmacStr)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidStoredKey() {

        String original = "";
        String obfuscate = "";

        Random rand = new Random();

        // Init containers
        final byte[] originalBytes = new byte[71];
        final byte[] obfuscateBytes = new byte[32];
        final byte[] processStateBytes = new byte[1];

        // Random characters
        rand.nextBytes(originalBytes);
        rand.nextBytes(obfuscateBytes);
        rand.nextBytes(processStateBytes);

        // Convert to reasonable size: 0-7
        processStateBytes[0] = (byte) Math.abs(processStateBytes[0] % 8);

        // Combine all together into one
        original = bytesToHex(originalBytes) + bytesToHex(processStateBytes) +
                bytesToHex(obfuscateBytes);

        // Get secrete key from storage
        String secretKey = loadSecretKey();

        if (TextUtils.isEmpty(secretKey)) {
            try {
                SecretKey key = generateAesKey();
                secretKey = loadSecretKey();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        String testKey = "D9B0EF3F1E8E02A850314805AF285F03A310953B226424D39C577B522105EF44";

        obfuscate = CryptoUtils.encrypt(original, CryptoUtils.hexToBytes(testKey));

        String hmacStr = "";
        try {
            hmacStr = hmacSha256(CryptoUtils.getSecretKeyMaterial(), obfuscate);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            logger.logException(e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logger.logException(e);
        } catch (Exception ex) {
            logger.logException(ex);
            return false;
        }

        // Only the stored token decides the result; when nothing is stored, the method falls
        // through and returns false.
        final String encrypted = loadEncryptedData();

        if (!TextUtils.isEmpty(encrypted)) {
            // The last 64 hex characters are the HMAC
            hmacStr = encrypted.substring(encrypted.length() - 64);
            // Assumes the stored value is at least 64 characters long; a shorter one makes
            // substring throw.
            String encryptedMsg = encrypted.substring(0, encrypted.length() - 64);

            try {
                // An HMAC mismatch rejects the token with a warning before any decryption is
                // tried.
                if (isHmacInvalid(CryptoUtils.getSecretKeyMaterial(), encryptedMsg, hmacStr)) {
                    logger.warn("CryptoUtils", "Decrypt phase - Invalid HMAC!!!");
                    return false;
                }
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Decrypts with the AES key currently saved under "wtf". If that key has changed since
            // the token was stored, decrypt returns null and the method returns false.
            String decrypted = CryptoUtils.decrypt(encryptedMsg, CryptoUtils.hexToBytes(CryptoUtils.loadSecretKey()));

            // The state byte follows the first 71 random bytes (142 hex characters)
            int index = 142;
            if (decrypted != null) {
                String test = decrypted.substring(index, index + 2);
                byte[] firstHexToByte = CryptoUtils.hexToBytes(test);

                // State 0..7, the main scheme, passes and 8..15 fails. For example, "0D" parses to
                // 13 and the method returns false.
                if (firstHexToByte[0] >= 8) {
                    return false;
                }

                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * HMAC key for the stored state token. Changing either part makes every previously stored
     * token fail the HMAC check.
     */
    public static String getSecretKeyMaterial() {
        return getKeyPrefix() + DebugHelper.getKeyA();
    }

    private static String getKeyPrefix() {
        return "AB1ABED59754F4E819";
    }

    private static final String getHmacKeyPrefix() {
        return "8AE80575A2573541468D8436";
    }

    /**
     * HMAC key for device tokens, built the same way from a different prefix and
     * DebugHelper.getKeyB().
     */
    private static String getHmacKey() {
        return getHmacKeyPrefix() + DebugHelper.getKeyB();
    }


    /**
     * Returns the source string with its 64-character HMAC appended, so a random UUID of 36
     * characters gives a 100-character token. If the HMAC cannot be computed, the bare source
     * string is returned.
     */
    public static String createDeviceToken(boolean useDeviceIdBased) {

        String original = "";

        if (useDeviceIdBased) {
            original = StorageUtils.getDeviceId2(App.getAppContext());
        } else {
            // Random value
            UUID uuid = UUID.randomUUID();
            original = uuid.toString();
        }

        String hmacStr = "";
        try {
            hmacStr = hmacSha256(getHmacKey(), original);
        } catch (Exception ex) {
        }

        original += hmacStr;

        return original;
    }

    /**
     * Splits off the last 64 characters as the HMAC and recomputes it over the rest with
     * getHmacKey; a mismatch is logged and returns false. The input must be at least 64 characters
     * long.
     */
    public static boolean verifySignature(String data) {

        String encrypted = data;

        String hmacStr = encrypted.substring(encrypted.length() - 64);
        String encryptedMsg = encrypted.substring(0, encrypted.length() - 64);

        try {
            if (isHmacInvalid(getHmacKey(), encryptedMsg, hmacStr)) {
                logger.warn("CryptoUtils", "Decrypt phase - Invalid HMAC!!!");
                return false;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return true;
    }
}
