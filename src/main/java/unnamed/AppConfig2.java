/*
 * Static getters for build settings. Most of them check whether a literal still contains its own
 * marker text: if it does, they fall back to fixed defaults; if not, they return the literal as
 * is. getVersionName asks the installed package for its version only in the marker case, and
 * otherwise uses isInternalBuild to choose a suffix. The other getters are independent of each
 * other and share no state.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppConfig2 {

  /**
   * The first comparison is between two equal literals, so this returns false.
   */
  public static boolean isInternalBuild() {
    if ("false".equals("false")) {
      return false;
    } else if ("true".equals("false")) {
      return true;
    } else {
      return true;
    }
  }

  public static String getVersionName(Context context) {
    // The version literal does not contain the marker text, so the else branch below supplies the
    // result.
    if ("1.9.7".contains("CONFIG.VERSION")) {
      // Version placeholder not substituted: use the installed package version
      String versionName = "Unknown";
      // With a null context, or when the package lookup throws NameNotFoundException, the name
      // stays "Unknown" and the result is "Unknown-eclipse".
      if (context != null) {
        try {
          PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
      }
      return versionName + "-eclipse";

    } else {
      String versionName;
      // isInternalBuild returns false, so the plain version string is returned without the
      // "-internal" suffix.
      if (AppConfig2.isInternalBuild()) {
        versionName = "1.9.7-internal";
      } else {
        versionName = "1.9.7";
      }
      return versionName;
    }
  }

  public static String getServerUrl() {
    // The literal lacks the marker, so it is returned directly and the fallback chain is skipped.
    if (!"http://api.catalog.example/queryv2/mrdodquery195us.php".contains("CONFIG.SERVER.URL")) {
      // Build placeholder already substituted
      return "http://api.catalog.example/queryv2/mrdodquery195us.php";
    } else {
      // Placeholder left in place: fall back to the server mode defaults
      String serverUrl;
      // In the fallback, each test compares fixed literals: the first pair differs and the second
      // is equal, so the live query URL is chosen.
      if ("dev".equals("live")) {
        serverUrl = "http://dev.studio.example/mr2crawler/queryv2/mrdodquery102_dev.php";
      } else if ("live".equals("live")) {
        serverUrl = "http://api.catalog.example/queryv2/mrdodquery180world.php";
      } else if ("dev".equals("live")) {
        serverUrl = "http://dev.studio.example/mr2crawler/queryv2/mrdodquery102_dev.php";
      } else if ("live".equals("live")) {
        serverUrl = "http://api.catalog.example/queryv2/mrdodquery180world.php";
      }else
        serverUrl="http://api.catalog.example/queryv2/mrdodquery180world.php";

      return serverUrl;
    }
  }

  public static String getSearchUrl() {
    // Same scheme as getServerUrl: the literal is returned because it does not contain its marker.
    if (!"http://api.catalog.example/queryv2/mrdodsearchus.php".contains("CONFIG.SERVER.SEARCH.URL")) {
      // Build placeholder already substituted
      return "http://api.catalog.example/queryv2/mrdodsearchus.php";
    } else {
      // Placeholder left in place: fall back to the server mode defaults
      String searchUrl;
      if ("dev".equals("live")) {
        searchUrl = "http://dev.studio.example/mr2crawler/queryv2/mrdodsearch.php";
      } else if ("live".equals("live")) {
        searchUrl = "http://api.catalog.example/queryv2/mrdodsearch.php";
      } else if ("dev".equals("live")) {
        searchUrl = "http://dev.studio.example/mr2crawler/queryv2/mrdodsearch.php";
      } else if ("live".equals("live")) {
        searchUrl = "http://api.catalog.example/queryv2/mrdodsearch.php";
      }else
        searchUrl="http://api.catalog.example/queryv2/mrdodsearch.php";

      return searchUrl;
    }
  }

  public static String getDiscoveryUrl() {
    // This literal does contain its marker, so contains is true and the fallback runs; serverMode
    // is "live", so the discovery URL from the first branch is returned.
    if (!"@CONFIG.SERVER.DISCOVERY.URL@".contains("CONFIG.SERVER.DISCOVERY.URL")) {
      // Build placeholder already substituted
      return "@CONFIG.SERVER.DISCOVERY.URL@";
    } else {
      // Placeholder left in place: fall back to the server mode defaults
      String discoveryUrl;
      String serverMode = "live";
      if (serverMode.equals("live")) {
        discoveryUrl = "http://discovery.catalog.example/1/";
      } else if (serverMode.equals("live")) {
        discoveryUrl = "http://discovery.catalog.example/1/";
      }
      else
        discoveryUrl="http://discovery.catalog.example/1/";

      return discoveryUrl;
    }
  }


  public static boolean isEnabled(){
    return true;
  }

  public static String getPaymentProvider() {
    // The literal lacks the marker, so "paypal" is returned; only the fallback would give
    // "google", because serverMode equals "live".
    if (!"paypal".contains("CONFIG.PAYMENT.PROVIDER")) {
      // Build placeholder already substituted
      return "paypal";
    } else {
      // Placeholder left in place: fall back to the server mode defaults
      String paymentProvider;
      String serverMode = "live";
      if (serverMode.equals("live")) {
        paymentProvider = "google";
      } else if (serverMode.equals("live")) {
        paymentProvider = "paypal";
      }
      else
        paymentProvider="paypal";

      return paymentProvider;
    }
  }

  public static String getPublicKey() {
    String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwllxvVoQB0SrZfqEAb8cYN1oVJdqrMJVHYGPWFSdUyaJ1xu93+XdtRMqAfjxM/qOfWWiYdYVIWLqEv0dm7Jy4vG1Ru9gUFocQFkqKCAdGPT0QxONwmJgVFzz3eBOII3aT9ryc0cpAfBa0xgReX+OaxgEsRzOcS9COhXjTExYj0PP6g+R5x89G53FXfdDdxBXcmwHtZPwiID5uaJRg6myLqRrfZNlHq2lMa2tXVCdoqorAx5goxRYYT5HapSLDkAOhbSrdefWxQTqnUs6bzJHkkftFzpHlAfP1bSvfXlcgbeobSchUTnqv52GrMiJoevu9VHDDbpl2PBj/uHpsF5wrQIDAQAB";
    // The key literal is returned unless it contains the marker text, in which case the second key
    // literal is returned instead.
    if (publicKey.contains("IAP.PUBLIC.KEY")) {
      // Placeholder left in place: fall back to the live key
      return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlcyvTMMca4ZrBlRSholQ/M5yNlQ8rqtlj3WJLaX6G6iHEzIjr5NvyCkk128AZqFJVaOXBaWFxHDwCvvnShUPwSfrctNca+Dtoe0y5qiiOQUCF25wQOD5sDuUpTBnF5449ui2bLeYEIFO/IgRS7Pt1GGF4Sn8tzUkZlpRMkRwc2EpznvMWt5B9MGWdfs6L1v1/JJpS5OKw/1IKzdRMwwuGcG0+S+9UOzORUEkCYQImY81FljQqRfoRU/F+haIXYfAhDdKdWXyJitCaqR2wMm5WruWrDK2gfOI68cR2cjV3tA7bSccTUKHgpvxieU6X9Y/sL6j/NZOnXWIrl2xQRCdRQIDAQAB";
    }
    return publicKey;
  }
}
