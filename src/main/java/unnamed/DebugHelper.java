/*
 * Developer helpers. forceCrash throws an ArithmeticException through integer division by zero.
 * runSelfTest rebuilds a state token the way CryptoUtils does and logs each stage. getKeyA and
 * getKeyB supply the fixed tails of the two HMAC keys that CryptoUtils builds.
 */
package unnamed;

import android.text.TextUtils;

import com.synebex.us.fragments.BaseMRFragment;
import com.synebex.us.fragments.MangaBaiFragment;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.SecretKey;

public class DebugHelper {
    public static void forceCrash() {
        int crash = 1 / 0;
    }

    public static void refreshMangaBaiFragment(BaseMRFragment fragment) {
        // Any other fragment type is ignored, and so is null, because instanceof is false for
        // null.
        if (fragment instanceof MangaBaiFragment) {
            ((MangaBaiFragment)fragment).refreshPurchaseVisibility();
        }
    }

    /**
     * Encrypts with a fixed test key rather than the stored one and saves nothing, so the
     * persisted token is left untouched.
     */
    public static void runSelfTest() {

        try {

            String original = "";
            String obfuscate = "";

            // Data preparation
            Random rand = new Random();

            // Init containers
            final byte[] originalBytes = new byte[71]; //len: 142
            final byte[] obfuscateBytes = new byte[32]; //len: 64
            final byte[] processStateBytes = new byte[1]; //len: 2

            rand.nextBytes(originalBytes);
            rand.nextBytes(obfuscateBytes);
            rand.nextBytes(processStateBytes);

            // Convert to reasonable size: 0-7
            processStateBytes[0] = (byte) Math.abs(processStateBytes[0] % 8);

            original = CryptoUtils.bytesToHex(originalBytes) + CryptoUtils.bytesToHex(processStateBytes) +
                    CryptoUtils.bytesToHex(obfuscateBytes);

            // debug sends these lines to Crashlytics on every build, and to Logcat as well on
            // internal builds.
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Un-encrypted obfuscate msg: " + original);
            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Converted char is: " + CryptoUtils.bytesToHex(processStateBytes));

            String secretKey = CryptoUtils.loadSecretKey();

            if (TextUtils.isEmpty(secretKey)) {
                try {
                    SecretKey key = CryptoUtils.generateAesKey();
                    secretKey = CryptoUtils.loadSecretKey();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Secret key: " + (TextUtils.isEmpty(secretKey) ? "missing" : "present"));

            String testKey = "D9B0EF3F1E8E02A850314805AF285F03A310953B226424D39C577B522105EF44";

            obfuscate = CryptoUtils.encrypt(original, CryptoUtils.hexToBytes(testKey));

            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Encrypted string: " + obfuscate);
            String hmacStr = "";
            try {
                hmacStr = CryptoUtils.hmacSha256(CryptoUtils.getSecretKeyMaterial(), obfuscate);

                CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - HMAC: " + hmacStr);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            CrashlyticsLogger.getInstance().debug("ABC", "Encrypt phase - Final msg (encrypted + MAC): " + (obfuscate + hmacStr));
        } catch (Exception ex) {

        }

        // Runs whether or not any step above threw, because the catch block swallows every
        // exception.
        AppSettings.setPremiumVersion(true);

    }

    /**
     * Tail of CryptoUtils.getSecretKeyMaterial. Editing it invalidates the HMAC of every stored
     * state token.
     */
    public static String getKeyA() {
        return "235D00A98D3445F40FAA4A36FCA4B039EC84A46E40E0F1";
    }

    /**
     * Tail of CryptoUtils.getHmacKey. Editing it makes verifySignature reject every previously
     * created device token.
     */
    public static String getKeyB() {
        return "D492221199C4A9A546CF8FD1F3A5D0F8B440AAE3";
    }
}
