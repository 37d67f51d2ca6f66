/*
 * Parses and builds a payload of tag-length-value attributes, each made of a two-byte tag starting
 * with 0x10, a two-byte length and the value bytes. Every getter looks up one attribute through
 * findAttribute, which walks data and steps inside the credential attribute, so the attributes
 * nested in it are found too. createRecord writes that layout: one credential attribute wrapping
 * network index, SSID, authentication type, encryption type, network key and MAC address, placed
 * in a media record.
 */
package ndef.types;

import java.util.Arrays;

import app.desktop.support.ByteConverter;
import ndef.NdefReader;
import ndef.NdefRecord;

public class WifiRecord {

    // ----------------------------------------------------------- STATIC VARS

    public static final byte[] MIME_TYPE = new byte[]{
            0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74,
            0x69, 0x6f, 0x6e, 0x2f, 0x76, 0x6e, 0x64, 0x2e,
            0x77, 0x66, 0x61, 0x2e, 0x77, 0x73, 0x63};

    /**
     * Authentication types are single bits in the second byte; AUTH_WPA_WPA2_PERSONAL is 0x22, the
     * WPA personal 0x02 and WPA2 personal 0x20 bits together.
     */
    public static final byte[] AUTH_OPEN = new byte[]{0x00, 0x01};
    public static final byte[] AUTH_WPA_PERSONAL = new byte[]{0x00, 0x02};
    public static final byte[] AUTH_SHARED = new byte[]{0x00, 0x04};
    public static final byte[] AUTH_WPA_ENTERPRISE = new byte[]{0x00, 0x08};
    public static final byte[] AUTH_WPA2_ENTERPRISE = new byte[]{0x00, 0x10};
    public static final byte[] AUTH_WPA2_PERSONAL = new byte[]{0x00, 0x20};
    public static final byte[] AUTH_WPA_WPA2_PERSONAL = new byte[]{0x00, 0x22};

    /**
     * ENCRYPT_AES_TKIP is 0x0C, the AES 0x08 and TKIP 0x04 bits combined; the getters compare
     * whole arrays, so a combined value matches only its own constant.
     */
    public static final byte[] ENCRYPT_NONE = new byte[]{0x00, 0x01};
    public static final byte[] ENCRYPT_WEP = new byte[]{0x00, 0x02};
    public static final byte[] ENCRYPT_TKIP = new byte[]{0x00, 0x04};
    public static final byte[] ENCRYPT_AES = new byte[]{0x00, 0x08};
    public static final byte[] ENCRYPT_AES_TKIP = new byte[]{0x00, 0x0C};

    public static final byte[] DEFAULT_NETWORK_KEY = new byte[]{
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30
    };

    /**
     * Listed in the same order as the AUTH_ constants above, just as ENCRYPT_RESOURCE_KEYS follows
     * the ENCRYPT_ constants.
     */
    public static final String[] AUTH_RESOURCE_KEYS = new String[]{
            "record_auth_open_wifi",
            "record_auth_wpa_personal_wifi",
            "record_auth_shared_wifi",
            "record_auth_wpa_enterprise_wifi",
            "record_auth_wpa2_enterprise_wifi",
            "record_auth_wpa2_personal_wifi",
            "record_auth_wpa_wpa2_personal_wifi"
    };

    public static final String[] ENCRYPT_RESOURCE_KEYS = new String[]{
            "record_encrypt_none_wifi",
            "record_encrypt_wep_wifi",
            "record_encrypt_tkip_wifi",
            "record_encrypt_aes_wifi",
            "record_encrypt_aes_tkip_wifi"
    };

    public static final byte[] ATTR_FLAG_16 = new byte[]{0x00, 0x10};

    public static final byte[] ATTR_VERSION = new byte[]{0x10, 0x4A};
    public static final byte[] ATTR_CREDENTIAL = new byte[]{0x10, 0x0E};
    public static final byte[] ATTR_NETWORK_INDEX = new byte[]{0x10, 0x26};
    public static final byte[] ATTR_SSID = new byte[]{0x10, 0x45};
    public static final byte[] ATTR_AUTH_TYPE = new byte[]{0x10, 0x03};
    public static final byte[] ATTR_ENCRYPT_TYPE = new byte[]{0x10, 0x0F};
    public static final byte[] ATTR_NETWORK_KEY = new byte[]{0x10, 0x27};
    public static final byte[] ATTR_MAC_ADDRESS = new byte[]{0x10, 0x20};
    public static final byte[] ATTR_CONFIG_TYPE = new byte[]{0x10, 0x01};
    public static final byte[] ATTR_VENDOR_EXTENSION = new byte[]{0x10, 0x49};
    public static final byte[] ATTR_AUTHENTICATOR = new byte[]{0x10, 0x2C};
    /**
     * First byte of every ATTR_ tag; findAttribute treats any byte equal to it as the possible
     * start of an attribute header.
     */
    public static final byte ATTR_PREFIX = 0x10;

    // ----------------------------------------------------------- INSTANCE VARS

    private byte[] data;

    // ---------------------------------------------------------- CONSTRUCTOR

    public WifiRecord(byte[] data) {
        this.data = data;
    }

    // ---------------------------------------------------- PUBLIC METHODS

    public String getSsid() {
        // A missing or empty SSID gives an empty string rather than null, as in the other string
        // getters.
        byte[] value = findAttribute(ATTR_SSID);
        String result = "";
        if (value != null && value.length > 0)
            result = new String(value, NdefReader.UTF8_CHARSET);
        return result;
    }

    public String getNetworkKey() {
        byte[] value = findAttribute(ATTR_NETWORK_KEY);
        String result = "";
        if (value != null && value.length > 0)
            result = new String(value, NdefReader.UTF8_CHARSET);
        return result;
    }

    public String getMacAddress() {
        byte[] value = findAttribute(ATTR_MAC_ADDRESS);
        String result = "";
        if (value != null && value.length > 0) {
            String address = ByteConverter.bytesToHex(value);
            result = ByteConverter.insertSeparator(address, ":", 2, false);
        }
        return result;
    }

    public String getEncryptionType() {
        byte[] value = findAttribute(ATTR_ENCRYPT_TYPE);
        String result = "";
        if (value != null && value.length > 0) {
            // A present value that matches none of the constants, including one of another length,
            // gives UNKNOWN; an absent one gives an empty string.
            if (Arrays.equals(value, ENCRYPT_NONE))
                result = "NONE";
            else if (Arrays.equals(value, ENCRYPT_WEP))
                result = "WEP";
            else if (Arrays.equals(value, ENCRYPT_TKIP))
                result = "TKIP";
            else if (Arrays.equals(value, ENCRYPT_AES))
                result = "AES";
            else if (Arrays.equals(value, ENCRYPT_AES_TKIP))
                result = "AES/TKIP";
            else
                result = "UNKNOWN";
        }
        return result;
    }

    /**
     * Returns null when the attribute is absent, unlike the string getters.
     */
    public byte[] getRawEncryptionType() {
        return findAttribute(ATTR_ENCRYPT_TYPE);
    }

    public byte[] getRawAuthType() {
        return findAttribute(ATTR_AUTH_TYPE);
    }

    public String getAuthType() {
        byte[] value = findAttribute(ATTR_AUTH_TYPE);
        String result = "";
        if (value != null && value.length > 0) {
            if (Arrays.equals(value, AUTH_OPEN))
                result = "OPEN";
            else if (Arrays.equals(value, AUTH_WPA_PERSONAL))
                result = "WPA PERSONAL";
            else if (Arrays.equals(value, AUTH_SHARED))
                result = "SHARED";
            else if (Arrays.equals(value, AUTH_WPA_ENTERPRISE))
                result = "WPA ENTERPRISE";
            else if (Arrays.equals(value, AUTH_WPA2_ENTERPRISE))
                result = "WPA2 ENTERPRISE";
            else if (Arrays.equals(value, AUTH_WPA2_PERSONAL))
                result = "WPA2 PERSONAL";
            else if (Arrays.equals(value, AUTH_WPA_WPA2_PERSONAL))
                result = "WPA/WPA2 PERSONAL";
            else
                result = "UNKNOWN";
        }
        return result;
    }

    private byte[] findAttribute(byte[] searchForTag) {

        int index = 0;
        byte[] result = null;
        int watchDog = 0;

        // walks the attribute list; the credential attribute is entered rather than skipped
        while (index < data.length && watchDog < 5000) {

            byte mByte = data[index];

            // A header is read only when all four tag and length bytes fit; otherwise the byte,
            // even a lone 0x10 near the end, just advances the index by one.
            if (mByte == ATTR_PREFIX && (index + 3) < data.length) {

                int len = ByteConverter.bytesToInt(new byte[]{data[index + 2], data[index + 3]});
                byte[] tag = new byte[]{data[index],data[index+1]};

                // A match is copied only when its length is non-zero and the value fits inside
                // data, e.g. 10 45 00 03 41 42 43 searched for ATTR_SSID gives len 3, start 4, end
                // 6 and the three bytes at 4 to 6.
                if (Arrays.equals(tag, searchForTag) && len != 0) {
                    int start = index + 4;
                    int end = start + len - 1;
                    if (start <= end && end < data.length) {
                        result = ByteConverter.subBytes(data, start, (end - start) + 1);
                        break;
                    }
                } else if (Arrays.equals(tag, ATTR_CREDENTIAL)) {
                    // Steps over only the credential header, so the next pass lands on the first
                    // nested attribute instead of skipping the whole block.
                    index = index + 4;
                } else {
                    // Any other header, such as a matching tag whose length is 0, skips its four
                    // header bytes and its value.
                    index = (index + len + 4);
                }

            } else {
                index++;
            }

            // Counts every pass, so at most 5000 steps are taken, and null is returned if the tag
            // was not reached by then.
            watchDog++;
        }

        return result;
    }

    public static NdefRecord createRecord(String ssid, String password, byte[] authByte, byte[] cryptByte) {

        byte[] ssidByte = ssid.getBytes(NdefReader.UTF8_CHARSET);
        byte[] passwordByte = password.getBytes(NdefReader.UTF8_CHARSET);

        // Lengths are written high byte first, e.g. a 300-byte SSID gives {1, 44}; the two bytes
        // hold lengths up to 65535.
        byte[] ssidLength = new byte[]{
                (byte) (ssidByte.length / 256),
                (byte) (ssidByte.length % 256)
        };

        byte[] passwordLength = new byte[]{
                (byte) (passwordByte.length / 256),
                (byte) (passwordByte.length % 256)
        };

        byte[] authLength = new byte[]{
                (byte) (authByte.length / 256),
                (byte) (authByte.length % 256)
        };

        byte[] cryptLength = new byte[]{
                (byte) (cryptByte.length / 256),
                (byte) (cryptByte.length % 256)
        };

        byte[] credentials = new byte[]{};
        credentials = ByteConverter.concatBytes(credentials, WifiRecord.ATTR_NETWORK_INDEX);
        // Network index attribute: length 00 01 followed by the single value byte 01.
        credentials = ByteConverter.concatBytes(credentials, new byte[]{0x00, 0x01, 0x01});

        credentials = ByteConverter.concatBytes(credentials, WifiRecord.ATTR_SSID);
        credentials = ByteConverter.concatBytes(credentials, ssidLength);
        credentials = ByteConverter.concatBytes(credentials, ssidByte);

        credentials = ByteConverter.concatBytes(credentials, WifiRecord.ATTR_AUTH_TYPE);
        credentials = ByteConverter.concatBytes(credentials, authLength);
        credentials = ByteConverter.concatBytes(credentials, authByte);

        credentials = ByteConverter.concatBytes(credentials, WifiRecord.ATTR_ENCRYPT_TYPE);
        credentials = ByteConverter.concatBytes(credentials, cryptLength);
        credentials = ByteConverter.concatBytes(credentials, cryptByte);

        credentials = ByteConverter.concatBytes(credentials, WifiRecord.ATTR_NETWORK_KEY);
        credentials = ByteConverter.concatBytes(credentials, passwordLength);
        credentials = ByteConverter.concatBytes(credentials, passwordByte);

        credentials = ByteConverter.concatBytes(credentials, WifiRecord.ATTR_MAC_ADDRESS);
        // MAC address attribute with length 6 and six 0xFF bytes.
        credentials = ByteConverter.concatBytes(credentials, new byte[]{0x00, 0x06});
        credentials = ByteConverter.concatBytes(credentials, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});

        // Counts all nested attributes, so it must be computed after the last one is appended.
        byte[] credLength = new byte[]{
                (byte) (credentials.length / 256),
                (byte) (credentials.length % 256)
        };

        byte[] payload = new byte[]{};

        // Only the credential attribute sits at top level; findAttribute steps into it when this
        // payload is read back.
        payload = ByteConverter.concatBytes(payload, WifiRecord.ATTR_CREDENTIAL);
        payload = ByteConverter.concatBytes(payload, credLength);
        payload = ByteConverter.concatBytes(payload, credentials);

        return new NdefRecord(NdefRecord.TNF_MEDIA, false, MIME_TYPE, new byte[0], payload);
    }
}
