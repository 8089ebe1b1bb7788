package common.util.encoding;

import android.util.Base64;

/**
 * Turns bytes into text that can stand in a URI and back: Base64 on one line, in the URL-safe
 * alphabet ('-' and '_', no padding) when urlSafe is set.
 */
public class StringCodec {

    public static String encode(byte[] data, boolean urlSafe) {
        int flags = urlSafe ? (Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) : Base64.NO_WRAP;
        return Base64.encodeToString(data, flags);
    }

    // Reads either alphabet, with or without padding; throws IllegalArgumentException on bad input.
    public static byte[] decode(String text) {
        return Base64.decode(text.replace('+', '-').replace('/', '_'), Base64.URL_SAFE);
    }
}
