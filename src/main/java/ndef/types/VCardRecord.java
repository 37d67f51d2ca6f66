/*
 * Holds the raw bytes given to the constructor and a map of string fields that starts empty. It
 * also publishes string key names and MIME type values as static constants.
 */
package ndef.types;

import java.util.HashMap;

public class VCardRecord {

    // ----------------------------------------------------------- STATIC VARS

    public static final String KEY_NAME = "kName";
    public static final String KEY_FIRST_NAME = "kFirstName";
    public static final String KEY_TEL = "kTel";
    public static final String KEY_EMAIL = "kEmail";
    public static final String KEY_WEBSITE = "kWebsite";
    public static final String VCARD_MIME = "text/vcard";
    public static final byte[] VCARD_MIME_BYTES = {0x74, 0x65, 0x78, 0x74, 0x2f, 0x76, 0x63, 0x61, 0x72, 0x64};
    public static final byte[] LEGACY_VCARD_MIME_BYTES = {0x74, 0x65, 0x78, 0x74, 0x2f, 0x78, 0x2d, 0x76, 0x43, 0x61, 0x72, 0x64};

    // ----------------------------------------------------------- INSTANCE VARS

    private byte[] data;
    /**
     * The constructor does not fill this map, so it starts empty.
     */
    private HashMap<String, String> fields = new HashMap<>();

    // ---------------------------------------------------------- CONSTRUCTOR

    public VCardRecord(byte[] data) {
        // Keeps the array reference as given, so later changes to the caller's array show up here.
        this.data = data;
    }

}
