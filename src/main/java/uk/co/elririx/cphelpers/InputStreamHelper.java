/*
 * Reads the whole stream into memory in 8 KB chunks, then turns the bytes into one string.
 */
package uk.co.elririx.cphelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InputStreamHelper {

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String toString(InputStream inputStream) throws IOException {
        // Declaring the caller's stream as the resource closes it even when a read throws.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character intact when it is split
            // across two reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
