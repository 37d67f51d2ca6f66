package app.desktop.support;

import java.util.regex.Pattern;

/**
 * Validates upper-case hexadecimal bytes separated by colons (e.g. 04:A1:B2:C3)
 */
public class HexValidator {
    private static final Pattern HEX_BYTES = Pattern.compile("^[0-9A-F]{2}(:[0-9A-F]{2})*$");

    public static boolean isValid(String text) {
        return text != null && HEX_BYTES.matcher(text).matches();
    }
}
