/*
 * Reverses byte arrays and decodes text produced by two rounds of byte reversal and Base64,
 * returning the result as a String. A shared instance can be kept in the static field, and each
 * instance holds only a context.
 */
package app.settings.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

public class TextDecoder {

    public static TextDecoder shared;
    public final Context context;

    public TextDecoder(Context context) {
        this.context = context;
    }

    public final byte[] reverse(final byte[] bytes) {
        // Null gives an empty array instead of failing; for example {1,2,3} becomes {3,2,1}.
        if (bytes == null) return new byte[0];

        final byte[] revBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            revBytes[i] = bytes[bytes.length - i - 1];
        }

        return revBytes;
    }

    // Reverses the text, Base64-decodes it, reverses the result and Base64-decodes it again.
    @SneakyThrows
    public final String decode(String dod) {
        if (dod == null) return "";

        try {
            byte[] decoded = Base64.decode(
                    reverse(Base64.decode(reverse(dod.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)),
                    Base64.NO_WRAP
            );

            return new String(decoded);
        } catch (Exception e) {
            // Any failure is rethrown through SneakyThrows as a plain Exception with a fixed
            // message and no cause attached.
            throw new Exception("Failed to handle sod");
        }
    }
}
