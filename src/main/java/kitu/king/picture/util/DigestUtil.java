package kitu.king.picture.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests for request signatures and passwords.
 */
public class DigestUtil {

    /** SHA-1 of the parts joined in order, as lower-case hex. */
    public static String sha1(String... parts) {
        return hex("SHA-1", String.join("", parts)).toLowerCase();
    }

    /** MD5 of the text, as upper-case hex. */
    public static String md5Upper(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) builder.append(String.format("%02X", b));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
