/*
 * Every decode call throws PushException whatever the input, so it never returns bytes.
 */
package unnamed;

/**
 * Decodes the app's stored field keys. No decoding is available in this build, so every call
 * ends in the caller's error path.
 */
public class StringDecoder {

    public static byte[] decode(String encoded) throws PushException {
        throw new PushException("No decoder for stored keys");
    }
}
