package app.auth;

import java.io.IOException;
import java.io.InputStream;

import kotlin.text.Charsets;

public final class StreamUtils {
    // Reads the whole stream as text, or returns null if it holds more than maxBytes bytes.
    // The stream is always closed.
    public static String readStringLimited(InputStream stream, int maxBytes) throws IOException {
        try (stream) {
            // One byte beyond maxBytes lets an oversized stream be told apart from one of exactly
            // maxBytes: with maxBytes 4, reading 5 bytes means too long.
            byte[] data = new byte[maxBytes + 1];
            int total = 0;
            while (total <= maxBytes) {
                int read = stream.read(data, total, data.length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            if (total > maxBytes) {
                return null;
            }
            return new String(data, 0, total, Charsets.UTF_8);
        }
    }
}
