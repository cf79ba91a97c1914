/*
 * Turns a count of seconds into a localized phrase. It walks thresholds in ascending order and
 * picks a string resource, inserting a whole count where the resource takes one. A month counts as
 * 30 days and a year as 12 such months, 360 days. Any exception during lookup or formatting leaves
 * the result as an empty string.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.synebex.us.R;

public class HumanDateFormatter {
  /**
   * Each threshold is exclusive: exactly 60 seconds reads as one minute, and 7500 seconds falls
   * under a day, so the hours phrase gets 7500 / 3600 = 2.
   */
  public static String formatElapsedTime(Context context, long seconds){
    Resources res = context.getResources();
    String result = "";
    try {

      if (seconds < 60) {
        result = res.getString(R.string.humandate_LessThanAMinute);
      } else if (seconds < 2 * 60) {
        result = res.getString(R.string.humandate_1Minute);
      } else if (seconds < 60 * 60) {
        result = String.format(res.getString(R.string.humandate_XMinutes), seconds / 60);
      } else if (seconds < 2 * 60 * 60) {
        result = res.getString(R.string.humandate_About1Hour);
      } else if (seconds < 24 * 60 * 60) {
        result = String.format(res.getString(R.string.humandate_AboutXHours), seconds / (3600));
      } else if (seconds < 2 * 24 * 60 * 60) {
        result = res.getString(R.string.humandate_1Day);
      } else if (seconds < 30 * 24 * 60 * 60) {
        result = String.format(res.getString(R.string.humandate_XDays), seconds / (24 * 3600));
      } else if (seconds < 2 * 30 * 24 * 60 * 60) {
        result = res.getString(R.string.humandate_About1Month);
      } else if (seconds < 12 * 30 * 24 * 60 * 60) {
        result = String.format(res.getString(R.string.humandate_XMonths), seconds / (30 * 24 * 3600));
      } else if (seconds < 2 * 12 * 30 * 24 * 60 * 60) {
        result = res.getString(R.string.humandate_About1Year);
      } else {
        result = String.format(res.getString(R.string.humandate_OverXYears), seconds / (12 * 30 * 24 * 3600));
      }
    } catch (Exception ex) {}
    return result;
  }
  
  /**
   * Works like formatElapsedTime, except that anything under a day reads as today; 200000 seconds
   * is past two days, so the days phrase gets 200000 / 86400 = 2.
   */
  public static String formatRelativeDate(Context context, long seconds){
    Resources res = context.getResources();
    String result = "";
    try {
    if (seconds < 24 * 60 * 60) {
        result = res.getString(R.string.humandate_today);
      } else if (seconds < 2 * 24 * 60 * 60) {
        result = res.getString(R.string.humandate_1Day);
      } else if (seconds < 30 * 24 * 60 * 60) {
        result = String.format(res.getString(R.string.humandate_XDays), seconds / (24 * 3600));
      } else if (seconds < 2 * 30 * 24 * 60 * 60) {
        result = res.getString(R.string.humandate_About1Month);
      } else if (seconds < 12 * 30 * 24 * 60 * 60) {
        result = String.format(res.getString(R.string.humandate_XMonths), seconds / (30 * 24 * 3600));
      } else if (seconds < 2 * 12 * 30 * 24 * 60 * 60) {
        result = res.getString(R.string.humandate_About1Year);
      } else {
        result = String.format(res.getString(R.string.humandate_OverXYears), seconds / (12 * 30 * 24 * 3600));
      }
    } catch (Exception ex) {}
    return result;
  }
}
