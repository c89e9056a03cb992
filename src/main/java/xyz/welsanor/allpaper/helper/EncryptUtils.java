/*
 * Base64-encodes a string's UTF-8 bytes on one line with no wrapping; "abc" gives "YWJj".
 */
package xyz.welsanor.allpaper.helper;

import android.util.Base64;

import java.nio.charset.Charset;

public class EncryptUtils {

    public static String base64encode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
