/*
 * Static helper that prefixes a string with fill characters.
 */
package unnamed;

/**
 * Left-pads strings to a fixed length.
 */
public class StringPadder {

    /** Pads s on the left with c up to length; a longer s is returned as it is. */
    public static String pad(String s, int length, char c) {
        StringBuilder sb = new StringBuilder();
        // Appends length minus s.length() copies of c, so pad("7", 3, '0') gives "007"; a null s
        // throws.
        for (int i = s.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }
}
