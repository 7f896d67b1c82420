/*
 * Two string helpers: a test for null or whitespace-only text, and a generator of random lowercase
 * strings.
 */
package galvorio;

import java.security.SecureRandom;

public class StringUtils {

    static SecureRandom random = new SecureRandom();

    public static boolean isBlank(String s) {
        return s == null || s.trim().equals("");
    }

    /**
     * Draws each character uniformly from the 26 lowercase letters using SecureRandom. Length 0
     * gives an empty string.
     */
    public static String randomString(int length) {
        StringBuilder stringbuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            stringbuilder.append("abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(26)));
        }
        return stringbuilder.toString();
    }
}
