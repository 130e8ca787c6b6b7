/*
 * Hashes the concatenation of its string arguments with MD5 over their UTF-8 bytes and returns the
 * 16-byte digest as 32 hex characters.
 */
package meng.sdk;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5 {

    /**
     * Returns the lowercase hex MD5 of the parts joined in order; a null part counts as empty.
     */
    public static String hex(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                joined.append(part);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and treats the byte as unsigned, so 10 gives "0a" and -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
