/*
 * Builds a fingerprint of the installed app and writes it to the current Parse installation when
 * the stored value differs. The fingerprint joins a CRC32 of the package file with a SHA-1 hex
 * digest of the first signing certificate. Each part is cached in a static field once it has been
 * computed. Repeated syncs therefore read the package file and the certificate only once per
 * process. A failed checksum leaves its cache null, so it is tried again on the next call.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.synebex.us.App;
import com.parse.ParseInstallation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class AppSignatureHelper {

  /**
   * Both caches start null; a non-null value is returned as is by its getter.
   */
  private static String appCrc = null;
  private static String certificateHash = null;

  private static String getApkChecksum() {
    if (appCrc != null) {
      return appCrc;
    }

    // The whole file at the package code path is drained through the CheckedInputStream; the empty
    // loop exists only so the CRC covers every byte.
    String sourceDir = App.getAppContext().getPackageCodePath();
    String returnVal;
    try {
      FileInputStream fis = new FileInputStream(new File(sourceDir));
      CRC32 crc = new CRC32();
      CheckedInputStream cis = new CheckedInputStream(fis, crc);
      byte[] buf = new byte[80];
      while (cis.read(buf) >= 0) {
      }
      long checkSum = crc.getValue(); // it is CRC32 checksum for the apk file
      // The CRC is kept as its unsigned decimal value, so a checksum of 305419896 becomes the
      // string "305419896".
      returnVal = checkSum + "";
      appCrc = returnVal;
      return returnVal;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only after an exception; the stack trace is printed and the cache stays null.
    return null;
  }

  private static String getCertificateHash() {
    if (certificateHash != null) {
      return certificateHash;
    }

    PackageManager pm = App.getAppContext().getPackageManager();
    String packageName = App.getAppContext().getPackageName();
    int flags = PackageManager.GET_SIGNATURES;
    PackageInfo packageInfo = null;
    try {
      packageInfo = pm.getPackageInfo(packageName, flags);
    } catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
    }
    // Only the first signature is used, and the digest covers the certificate's full encoded form.
    Signature[] signatures = packageInfo.signatures;
    byte[] cert = signatures[0].toByteArray();
    InputStream input = new ByteArrayInputStream(cert);
    CertificateFactory cf = null;
    try {
      cf = CertificateFactory.getInstance("X509");
    } catch (CertificateException e) {
      e.printStackTrace();
    }
    X509Certificate c = null;
    try {
      c = (X509Certificate) cf.generateCertificate(input);
    } catch (CertificateException e) {
      e.printStackTrace();
    }
    try {
      // The SHA-1 digest is 20 bytes, which toHexString renders as 40 uppercase hex characters.
      MessageDigest md = MessageDigest.getInstance("SHA1");
      byte[] publicKey = md.digest(c.getEncoded());
      certificateHash = toHexString(publicKey);
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    } catch (CertificateEncodingException e) {
      e.printStackTrace();
    }
    return certificateHash;
  }

  /**
   * Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the last two
   * characters, "FF", are kept; a byte of 10 gives "a", padded to "0A".
   */
  private static String toHexString(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (int i = 0; i <= bytes.length - 1; i++) {
      String temp = Integer.toHexString((int) bytes[i]);
      int tempLen = temp.length();
      if (tempLen == 1) {
        temp = "0" + temp;
      }
      if (tempLen > 2) {
        temp = temp.substring(tempLen - 2, tempLen);
      }
      hex.append(temp.toUpperCase());

      if (i < (bytes.length - 1)) {
      }
    }
    return hex.toString();
  }

  public static void syncInstallationFingerprint() {
    // Returns early when either part is missing, so a fingerprint with a missing part is never
    // stored.
    if (getApkChecksum() == null || getCertificateHash() == null) {
      return;
    }

    // The format is the checksum, a pipe, then the hex hash; both getters return cached values by
    // this point.
    String fingerprint = getApkChecksum() + "|" + getCertificateHash();
    try {
      // The field name comes from StringDecoder.decode applied to an encoded literal; the decoded
      // bytes become the key string.
      String fieldKey = new String(StringDecoder.decode("c2lnbmF0dXJl"));
      // Store the value on the installation when it changed
      if (!fingerprint.equals(ParseInstallation.getCurrentInstallation().get(fieldKey))) {
        // Because the values are compared first, the put and the background save happen only on a
        // change, not on every call.
        ParseInstallation.getCurrentInstallation().put(fieldKey, fingerprint);
        ParseInstallation.getCurrentInstallation().saveInBackground();
      }
    } catch (PushException e) {
      e.printStackTrace();
    }
  }
}
