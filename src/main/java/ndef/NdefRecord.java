/*
 * Holds one NDEF record as its TNF byte, type, id and payload bytes plus a chunked flag, and turns
 * it into text the user interface can show or edit. getPayloadType is the hub: it classifies the
 * record from the TNF and type bytes, and for well-known URI records also from the URI prefix and
 * domain. isValid, isUri, isSimpleUrl, the display builders getTypeName, getValue and
 * getFullValue, and getRecordMap all switch on its result to pick the ndef.types parser that reads
 * the payload. getRecordMap also rebuilds a fresh record through the matching factory for the
 * record dialogs, and toJson and fromJson save and restore the raw fields. No derived state is
 * cached, so each call parses the payload again.
 */
package ndef;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.ui.dialogs.RecordDialogs;
import app.desktop.settings.StringResolver;
import app.desktop.support.ByteConverter;
import app.desktop.support.UrlParser;
import ndef.types.BluetoothRecord;
import ndef.types.DataRecord;
import ndef.types.ExternalRecord;
import ndef.types.TextRecord;
import ndef.types.UriRecord;
import ndef.types.VCardRecord;
import ndef.types.WifiRecord;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Fields are set only by the constructors and there are no setters, so a record changes only if a
 * caller mutates an array it passed in or got back from a getter.
 */
public class NdefRecord {
    /**
     * Property names used by toJson and fromJson. fromJson looks each one up with has(), so
     * renaming a key makes previously saved JSON load that field with its default instead of
     * failing.
     */
    public static final String KEY_TNF = "kTnf";
    public static final String KEY_TYPE = "kType";
    public static final String KEY_ID = "kId";
    public static final String KEY_PAYLOAD = "kPayload";
    public static final String KEY_CHUNKED = "kChunked";

    /**
     * TNF codes, the 3-bit type name format field of an NDEF record header. getTnfDescription has
     * no case for TNF_UNKNOWN or TNF_RESERVED, so both reach its default branch and read as
     * Unknown.
     */
    public static final byte TNF_EMPTY = 0x0;
    public static final byte TNF_WELL_KNOWN = 0x1;
    public static final byte TNF_MEDIA = 0x2;
    public static final byte TNF_ABSOLUTE_URI = 0x3;
    public static final byte TNF_EXTERNAL = 0x4;
    public static final byte TNF_UNKNOWN = 0x5;
    public static final byte TNF_UNCHANGED = 0x6;
    public static final byte TNF_RESERVED = 0x7;

    /**
     * Labels returned by getTnfDescription. describeTnf matches on these strings rather than on
     * the TNF byte, so they must stay distinct from one another or it would append the wrong code.
     */
    public static final String DESC_EMPTY = "Empty";
    public static final String DESC_ABSOLUTE_URI = "Absolute URI";
    public static final String DESC_MEDIA = "Media";
    public static final String DESC_NFC_EXTERNAL = "NFC External";
    public static final String DESC_UNKNOWN = "Unknown";
    public static final String DESC_NFC_WELL_KNOWN = "NFC Well Known";
    public static final String DESC_UNCHANGED = "Unchanged";

    /**
     * Classification produced by getPayloadType, where UNKNOWN means nothing matched and makes
     * isValid false. SKYPE and BITCOIN are URI records recognised by scheme prefix; the other
     * values after DATA are URI records recognised by domain.
     */
    public enum RecordType {
        UNKNOWN,
        URI, TEXT, ANDROID_PKG,
        EXTERNAL, SMS, TEL, MAIL, FILE, GEO, VCARD, WIFI, BLUETOOTH, DATA,
        FACEBOOK, TWITTER, GOOGLEPLUS, LINKEDIN, PINTEREST, INSTAGRAM, DRIBBBLE,
        FLICKR, TUMBLR, GITHUB, SLACK, SKYPE, SNAPCHAT, REDDIT, SOUNDCLOUD, STEAM,
        TWITCH, BITCOIN
    }

    /**
     * Type name format as given to the constructor or read from JSON; nothing checks that it lies
     * within 0 to 7.
     */
    private byte tnf;
    /**
     * Record type bytes, matched by content with Arrays.equals against constants of the ndef.types
     * classes. When null, getPayloadType always gives UNKNOWN.
     */
    private byte[] type;
    private byte[] id;
    /**
     * Raw payload. Only isValid and toJson check it for null; the other readers pass it straight
     * to a parser or decode it as UTF-8.
     */
    private byte[] payload;
    /**
     * Chunk flag, only stored, returned by isChunked and carried through JSON; no logic here
     * depends on it.
     */
    private boolean chunked;

    /**
     * Arrays are kept by reference, not copied, so later changes by the caller alter this record
     * and every result derived from it.
     */
    public NdefRecord(byte tnf, boolean chunked, byte[] type, byte[] id, byte[] payload) {
        this.tnf = tnf;
        this.chunked = chunked;
        this.type = type;
        this.id = id;
        this.payload = payload;
    }

    /**
     * Shorthand for an unchunked record.
     */
    public NdefRecord(byte tnf, byte[] type, byte[] id, byte[] payload) {
        this(tnf, false, type, id, payload);
    }

    public boolean isChunked() {
        return chunked;
    }

    public byte getTnf() {
        return tnf;
    }

    public byte[] getType() {
        return type;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Hex text of the payload, formatted by ByteConverter.
     */
    public String getPayloadText() {
        return ByteConverter.bytesToHex(payload);
    }

    /**
     * A record built with a null payload throws NullPointerException here. getRecordMap reports
     * this value for its rebuilt record as kRecordSize, not for this record.
     */
    public int getPayloadLength() {
        return payload.length;
    }

    /**
     * Valid only when there is at least one payload byte and getPayloadType recognises the record.
     * Any media record passes, since an unmatched MIME type becomes DATA, while empty and
     * absolute-URI records never do.
     */
    public boolean isValid() {
        return (payload != null && payload.length > 0 && getPayloadType() != RecordType.UNKNOWN);
    }

    /**
     * TNF_UNKNOWN, TNF_RESERVED and any value outside the constants all share the default branch,
     * so the returned label alone cannot tell them apart.
     */
    public String getTnfDescription() {
        String tnfText;

        switch (tnf) {
            case TNF_EMPTY:
                tnfText = DESC_EMPTY;
                break;
            case TNF_ABSOLUTE_URI:
                tnfText = DESC_ABSOLUTE_URI;
                break;
            case TNF_WELL_KNOWN:
                tnfText = DESC_NFC_WELL_KNOWN;
                break;
            case TNF_EXTERNAL:
                tnfText = DESC_NFC_EXTERNAL;
                break;
            case TNF_MEDIA:
                tnfText = DESC_MEDIA;
                break;
            case TNF_UNCHANGED:
                tnfText = DESC_UNCHANGED;
                break;
            default:
                tnfText = DESC_UNKNOWN;
                break;
        }
        return tnfText;
    }

    /**
     * Appends the hex code, and for some kinds the defining RFCs, to the label from
     * getTnfDescription. Only the Unknown branch formats the real byte, so tnf 5 gives "Unknown
     * (0x05)" and tnf 7 gives "Unknown (0x07)". Every other branch appends a fixed code that
     * matches its label.
     */
    public String describeTnf() {
        String tnfText = getTnfDescription();
        if (DESC_EMPTY.equals(tnfText)) {
            tnfText = tnfText + " (0x00)";
        } else if (DESC_NFC_WELL_KNOWN.equals(tnfText)) {
            tnfText = tnfText + " (0x01)\nDefined by RFC 2141, RFC 3986";
        } else if (DESC_MEDIA.equals(tnfText)) {
            tnfText = tnfText + " (0x02)\nDefined by RFC 2046";
        } else if (DESC_ABSOLUTE_URI.equals(tnfText)) {
            tnfText = tnfText + " (0x03)\nDefined by RFC 3986";
        } else if (DESC_NFC_EXTERNAL.equals(tnfText)) {
            tnfText = tnfText + " (0x04)\nDefined by RFC 2141, RFC 3986";
        } else if (DESC_UNKNOWN.equals(tnfText)) {
            tnfText = tnfText + String.format(" (0x%02X)", tnf);
        } else if (DESC_UNCHANGED.equals(tnfText)) {
            tnfText = tnfText + " (0x06)";
        }
        return tnfText;
    }

    /**
     * The checks run top to bottom and the first match wins. A null type, TNF_EMPTY,
     * TNF_ABSOLUTE_URI or any other unmatched record stays UNKNOWN.
     */
    public RecordType getPayloadType() {
        RecordType type = RecordType.UNKNOWN;
        UriRecord ndefURI;

        // Without type bytes no branch can match, so the TNF is never examined on its own.
        if (this.type != null) {
            // TEXT and URI both require TNF_WELL_KNOWN. The same type bytes under TNF_MEDIA would
            // classify as DATA instead, and under any other TNF they match nothing.
            if (tnf == TNF_WELL_KNOWN && Arrays.equals(this.type, TextRecord.TEXT_TYPE)) {
                // Text Record
                type = RecordType.TEXT;
            } else if (tnf == TNF_WELL_KNOWN && Arrays.equals(this.type, UriRecord.URI_TYPE)) {
                // Generic URI
                type = RecordType.URI;

                // Check URI prefix for special cases
                ndefURI = new UriRecord(payload);
                // Only records already known to be URIs are parsed, so this is the one place in
                // the method where the payload reaches UriRecord.
                String prefix = ndefURI.getPrefix();

                // Scheme prefixes are compared exactly and before any domain test, so an sms: URI
                // is SMS even if it would also match a domain below. Among the domain tests the
                // first hit wins, and a URI matching none stays plain URI.
                if ("sms:".equals(prefix))
                    type = RecordType.SMS;
                else if ("tel:".equals(prefix))
                    type = RecordType.TEL;
                else if ("mailto:".equals(prefix))
                    type = RecordType.MAIL;
                else if ("file:".equals(prefix))
                    type = RecordType.FILE;
                else if ("geo:".equals(prefix))
                    type = RecordType.GEO;
                else if ("skype:".equals(prefix))
                    type = RecordType.SKYPE;
                else if ("bitcoin:".equals(prefix))
                    type = RecordType.BITCOIN;
                else if (ndefURI.hasDomain("facebook.com"))
                    type = RecordType.FACEBOOK;
                else if (ndefURI.hasDomain("twitter.com"))
                    type = RecordType.TWITTER;
                else if (ndefURI.hasDomain("plus.google.com"))
                    type = RecordType.GOOGLEPLUS;
                else if (ndefURI.hasDomain("linkedin.com"))
                    type = RecordType.LINKEDIN;
                else if (ndefURI.hasDomain("pinterest.com"))
                    type = RecordType.PINTEREST;
                else if (ndefURI.hasDomain("instagram.com"))
                    type = RecordType.INSTAGRAM;
                else if (ndefURI.hasDomain("dribbble.com"))
                    type = RecordType.DRIBBBLE;
                else if (ndefURI.hasDomain("flickr.com"))
                    type = RecordType.FLICKR;
                else if (ndefURI.hasDomain("tumblr.com"))
                    type = RecordType.TUMBLR;
                else if (ndefURI.hasDomain("github.com"))
                    type = RecordType.GITHUB;
                else if (ndefURI.hasDomain("slack.com"))
                    type = RecordType.SLACK;
                else if (ndefURI.hasDomain("snapchat.com"))
                    type = RecordType.SNAPCHAT;
                else if (ndefURI.hasDomain("reddit.com"))
                    type = RecordType.REDDIT;
                else if (ndefURI.hasDomain("soundcloud.com"))
                    type = RecordType.SOUNDCLOUD;
                else if (ndefURI.hasDomain("steamcommunity.com"))
                    type = RecordType.STEAM;
                else if (ndefURI.hasDomain("twitch.tv"))
                    type = RecordType.TWITCH;
            } else if (tnf == TNF_MEDIA) {
                // Media records are told apart by their MIME type
                if (Arrays.equals(this.type, WifiRecord.MIME_TYPE)) {
                    // MIME types are compared as exact byte sequences, so a type differing in
                    // letter case or carrying extra parameters becomes DATA instead.
                    type = RecordType.WIFI;
                } else if (Arrays.equals(this.type, BluetoothRecord.MIME_TYPE)) {
                    type = RecordType.BLUETOOTH;
                } else if (Arrays.equals(this.type, VCardRecord.VCARD_MIME_BYTES)) {
                    type = RecordType.VCARD;
                } else {
                    // Any other media type is generic DATA, so a media record with type bytes is
                    // never UNKNOWN.
                    type = RecordType.DATA;
                }
            } else if (tnf == TNF_EXTERNAL) {
                // Android Application Record (AAR)
                if (Arrays.equals(this.type, ExternalRecord.ANDROID_PACKAGE_TYPE))
                    type = RecordType.ANDROID_PKG;
                else
                    type = RecordType.EXTERNAL;
            }
        }
        // External records are ANDROID_PKG only when the type equals
        // ExternalRecord.ANDROID_PACKAGE_TYPE exactly, otherwise EXTERNAL. getTypeName shows
        // EXTERNAL as Unknown and getRecordMap returns null for it.
        return type;
    }

    /**
     * True for plain URI, every domain-matched site, SKYPE, and the sms:, tel:, mailto: and file:
     * schemes. GEO and BITCOIN fall outside this switch and return false, even though getValue and
     * getRecordMap treat them as URIs.
     */
    public boolean isUri() {
        RecordType type;
        boolean contain = false;

        type = getPayloadType();

        switch (type) {
            case URI:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SKYPE:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
            case SMS:
            case TEL:
            case MAIL:
            case FILE:
                contain = true;
                break;
        }

        return contain;
    }

    /**
     * Narrower than isUri: only plain URI and the domain-matched sites qualify. SKYPE, SMS, TEL,
     * MAIL, FILE, GEO and BITCOIN all return false.
     */
    public boolean isSimpleUrl() {
        RecordType type;
        boolean isSimpleURL = false;

        type = getPayloadType();

        switch (type) {
            case URI:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
                isSimpleURL = true;
                break;
        }

        return isSimpleURL;
    }

    /**
     * Most kinds get a fixed name, and URI, TEXT and DATA read the record for extra detail.
     * EXTERNAL and UNKNOWN have no case, so they keep the initial "Unknown".
     */
    public String getTypeName() {
        String type;
        UriRecord ndefURI;
        TextRecord ndefText;
        String lang;
        byte[] contentType;

        type = "Unknown";

        switch (getPayloadType()) {
            case URI:
                type = "URI";
                // To show more details make a new UriRecord and get the prefix
                ndefURI = new UriRecord(payload);
                String prefix = ndefURI.getPrefix();
                // The prefix replaces the word URI only when UriRecord reports a non-empty one;
                // otherwise the label stays "URI".
                if (prefix != null && !prefix.isEmpty())
                    type = prefix;
                break;
            case FACEBOOK:
                type = "Facebook";
                break;
            case TWITTER:
                type = "Twitter";
                break;
            case GOOGLEPLUS:
                type = "Google +";
                break;
            case LINKEDIN:
                type = "Linkedin";
                break;
            case PINTEREST:
                type = "Pinterest";
                break;
            case INSTAGRAM:
                type = "Instagram";
                break;
            case DRIBBBLE:
                type = "Dribbble";
                break;
            case FLICKR:
                type = "Flickr";
                break;
            case TUMBLR:
                type = "Tumblr";
                break;
            case GITHUB:
                type = "GitHub";
                break;
            case SLACK:
                type = "Slack";
                break;
            case SKYPE:
                type = "Skype";
                break;
            case SNAPCHAT:
                type = "Snapchat";
                break;
            case REDDIT:
                type = "Reddit";
                break;
            case SOUNDCLOUD:
                type = "Soundcloud";
                break;
            case STEAM:
                type = "Steam";
                break;
            case TWITCH:
                type = "Twitch";
                break;
            case SMS:
                type = "Sms";
                break;
            case TEL:
                type = "Tel";
                break;
            case MAIL:
                type = "Mail";
                break;
            case FILE:
                type = "File";
                break;
            case TEXT:
                type = "Text";
                // To show more details make a new TextRecord
                ndefText = new TextRecord(payload);
                lang = ndefText.getLanguage();
                // A language such as en turns the label into "Text (en)"; with no language it
                // stays "Text".
                if (lang != null && !lang.isEmpty())
                    type = type + " (" + lang + ")";
                break;
            case ANDROID_PKG:
                type = "Android App";
                break;
            case DATA:
                type = "Data";
                // To show more details get the data type
                contentType = getType();
                // The MIME type comes from the type bytes decoded as UTF-8, so a text/plain record
                // reads "Data (text/plain)". WIFI, BLUETOOTH and VCARD media records never get
                // here because they have their own names.
                if (contentType != null && contentType.length > 0)
                    type = type + " (" + new String(contentType, NdefReader.UTF8_CHARSET) + ")";
                break;
            case GEO:
                type = "Geo";
                break;
            case VCARD:
                type = "Contact";
                break;
            case WIFI:
                type = "WiFi";
                break;
            case BLUETOOTH:
                type = "Bluetooth";
                break;
            case BITCOIN:
                type = "Bitcoin";
                break;
        }

        return type;
    }

    /**
     * Matches getFullValue branch for branch, except that URI-family records return only the
     * suffix after the prefix. Kinds with no case of their own, such as EXTERNAL, DATA and
     * UNKNOWN, are decoded as UTF-8 text.
     */
    public String getValue() {
        UriRecord ndefURI;
        TextRecord ndefText;
        WifiRecord ndefWiFi;
        BluetoothRecord ndefBluetooth;
        String value = "";

        switch (getPayloadType()) {
            case URI:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SKYPE:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
            case SMS:
            case TEL:
            case MAIL:
            case FILE:
            case GEO:
            case BITCOIN:
                // Get the suffix of the URI
                ndefURI = new UriRecord(payload);
                // The suffix drops the scheme or prefix, so this short form cannot be used to
                // rebuild the URI.
                value = ndefURI.getSuffix();
                break;
            case TEXT:
                // Get the text
                ndefText = new TextRecord(payload);
                value = ndefText.getText();
                break;
            case ANDROID_PKG:
                // Get the package name
                value = new String(payload, NdefReader.UTF8_CHARSET);
                break;
            case VCARD:
                // Get the payload
                value = new String(payload, NdefReader.UTF8_CHARSET);
                break;
            case WIFI:
                // Get the network settings
                ndefWiFi = new WifiRecord(payload);
                String ssid = ndefWiFi.getSsid();
                String authenticationType = ndefWiFi.getAuthType();
                String encryptionType = ndefWiFi.getEncryptionType();
                String password = ndefWiFi.getNetworkKey();
                // Each WiFi field is added as a labelled line only when present and non-empty, so
                // missing fields leave no blank line. SSID Home with key abc gives two lines:
                // Network Name: Home and Password: abc.
                if (ssid != null && !ssid.isEmpty()) value += "Network Name: " + ssid + "\n";
                if (authenticationType != null && !authenticationType.isEmpty())
                    value += "Authentication Type: " + authenticationType + "\n";
                if (encryptionType != null && !encryptionType.isEmpty())
                    value += "Encryption Type: " + encryptionType + "\n";
                if (password != null && !password.isEmpty())
                    value += "Password: " + password + "\n";
                // Removes the newline after the last line and any whitespace ending the last
                // value. A record with none of the four fields yields an empty string.
                value = value.trim();
                break;
            case BLUETOOTH:
                // Get Mac address
                ndefBluetooth = new BluetoothRecord(payload);
                value = ndefBluetooth.getMacAddress();
                break;
            default:
                // Reached by EXTERNAL, DATA and UNKNOWN records; the payload is shown as UTF-8
                // text whatever it holds.
                value = new String(payload, NdefReader.UTF8_CHARSET);
        }

        return value;
    }

    /**
     * Same output as getValue for every kind except the URI family, where the complete URI
     * including its prefix is returned.
     */
    public String getFullValue() {
        UriRecord ndefURI;
        TextRecord ndefText;
        WifiRecord ndefWiFi;
        BluetoothRecord ndefBluetooth;
        String value = "";

        switch (getPayloadType()) {
            case URI:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SKYPE:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
            case SMS:
            case TEL:
            case MAIL:
            case FILE:
            case GEO:
            case BITCOIN:
                // Get the full URI
                ndefURI = new UriRecord(payload);
                // The whole URI, the same string getRecordMap rebuilds URI-family records from.
                value = ndefURI.getFullUri();
                break;
            case TEXT:
                // Get the text
                ndefText = new TextRecord(payload);
                value = ndefText.getText();
                break;
            case ANDROID_PKG:
                // Get the package name
                value = new String(payload, NdefReader.UTF8_CHARSET);
                break;
            case VCARD:
                // Get the payload
                value = new String(payload, NdefReader.UTF8_CHARSET);
                break;
            case WIFI:
                // Get the network settings
                ndefWiFi = new WifiRecord(payload);
                String ssid = ndefWiFi.getSsid();
                String authenticationType = ndefWiFi.getAuthType();
                String encryptionType = ndefWiFi.getEncryptionType();
                String password = ndefWiFi.getNetworkKey();
                // Same labelled-line layout and trimming as getValue, so both methods show WiFi
                // records identically.
                if (ssid != null && !ssid.isEmpty()) value += "Network Name: " + ssid + "\n";
                if (authenticationType != null && !authenticationType.isEmpty())
                    value += "Authentication Type: " + authenticationType + "\n";
                if (encryptionType != null && !encryptionType.isEmpty())
                    value += "Encryption Type: " + encryptionType + "\n";
                if (password != null && !password.isEmpty())
                    value += "Password: " + password + "\n";
                value = value.trim();
                break;
            case BLUETOOTH:
                // Get Mac address
                ndefBluetooth = new BluetoothRecord(payload);
                value = ndefBluetooth.getMacAddress();
                break;
            default:
                // Same UTF-8 fallback as getValue.
                value = new String(payload, NdefReader.UTF8_CHARSET);
        }

        return value;
    }

    /**
     * Each byte is stored as a signed JSON number from -128 to 127, so 0xFF appears as -1. Null
     * arrays are omitted while empty arrays are written as [], so fromJson can tell the two apart.
     */
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();

        // The TNF and chunked keys are written unconditionally, so every output carries both.
        jsonObject.addProperty(KEY_TNF, tnf);

        jsonObject.addProperty(KEY_CHUNKED, chunked);

        if (type != null) {
            JsonArray jsonArrayType = new JsonArray();
            for (byte i : type) {
                jsonArrayType.add(i);
            }
            jsonObject.add(KEY_TYPE, jsonArrayType);
        }
        if (id != null) {
            JsonArray jsonArrayId = new JsonArray();
            for (byte i : id) {
                jsonArrayId.add(i);
            }
            jsonObject.add(KEY_ID, jsonArrayId);
        }
        if (payload != null) {
            JsonArray jsonArrayPayload = new JsonArray();
            for (byte i : payload) {
                jsonArrayPayload.add(i);
            }
            jsonObject.add(KEY_PAYLOAD, jsonArrayPayload);
        }

        return jsonObject;
    }

    /**
     * A null argument returns null. Each missing key keeps its default of TNF_EMPTY, unchunked or
     * a null array, so an empty object yields an empty record with no type, id or payload.
     */
    public static NdefRecord fromJson(JsonObject jsonObject) {
        NdefRecord record = null;

        if (jsonObject != null) {
            byte tnf = TNF_EMPTY;
            byte[] type = null;
            byte[] id = null;
            byte[] payload = null;
            boolean chunked = false;

            if (jsonObject.has(KEY_TNF)) {
                tnf = jsonObject.get(KEY_TNF).getAsByte();
            }

            if (jsonObject.has(KEY_CHUNKED)) {
                chunked = jsonObject.get(KEY_CHUNKED).getAsBoolean();
            }

            if (jsonObject.has(KEY_TYPE)) {
                // getAsJsonArray throws if the value is not an array, so one malformed entry stops
                // the whole load instead of being skipped.
                JsonArray jsonArrayType = jsonObject.get(KEY_TYPE).getAsJsonArray();
                // Sizing from the JSON array makes [] give a zero-length array rather than null,
                // matching what toJson wrote.
                type = new byte[jsonArrayType.size()];
                for (int i = 0 ; i < jsonArrayType.size(); i++) {
                    byte b = jsonArrayType.get(i).getAsByte();
                    type[i] = b;
                }
            }

            if (jsonObject.has(KEY_ID)) {
                JsonArray jsonArrayId = jsonObject.get(KEY_ID).getAsJsonArray();
                id = new byte[jsonArrayId.size()];
                for (int i = 0 ; i < jsonArrayId.size(); i++) {
                    byte b = jsonArrayId.get(i).getAsByte();
                    id[i] = b;
                }
            }

            if (jsonObject.has(KEY_PAYLOAD)) {
                JsonArray jsonArrayPayload = jsonObject.get(KEY_PAYLOAD).getAsJsonArray();
                payload = new byte[jsonArrayPayload.size()];
                for (int i = 0 ; i < jsonArrayPayload.size(); i++) {
                    byte b = jsonArrayPayload.get(i).getAsByte();
                    payload[i] = b;
                }
            }

            // The five-argument constructor keeps the chunked flag read above.
            record = new NdefRecord(tnf, chunked, type, id, payload);
        }

        return record;
    }

    /**
     * Prepares data for the record edit dialogs. kRecordSelection holds the dialog kind,
     * kRecordDescription a multi-line summary, kRecordObject a newly built record, kRecordSize
     * that record's payload length, and kRecordField1 onward the editable values. The record is
     * rebuilt from the parsed values through each type's factory rather than reusing this one.
     * Returns null for kinds without a form, and for mail URIs that cannot be parsed.
     */
    public HashMap<String, Object> getRecordMap() {
        HashMap<String, Object> myMap = new HashMap<>();
        UriRecord uriRecord, ndefSms, ndefTel, ndefMail;
        TextRecord ndefText;
        NdefRecord record;
        WifiRecord ndefWiFi;
        BluetoothRecord ndefBluetooth;
        String mTextTo, mTextMessage, mTextDescription;
        String mTo, mSubject, mMessage, mDescription;
        String mType;
        int posBody;

        String uriValue;
        String smsValue;
        String telValue;
        String mailUri;
        String textValue;
        String pkg;
        String data;

        switch (getPayloadType()) {
            case URI:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SKYPE:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
            case FILE:
            case GEO:
            case BITCOIN:
                // This is a generic URI payload, containing the complete URI in it
                uriRecord = new UriRecord(payload);
                // URI-family kinds without a dedicated form, including FILE, GEO, BITCOIN, SKYPE
                // and the social sites, all go to the CUSTOM_URI dialog with the whole URI as
                // their only field.
                uriValue = uriRecord.getFullUri();

                // Make a Record Object
                record = UriRecord.createRecord(uriValue);

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.CUSTOM_URI);
                myMap.put("kRecordDescription", uriValue);
                myMap.put("kRecordObject", record);
                // Measured on the record just built by UriRecord.createRecord, not on this
                // record's payload.
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", uriValue);
                break;
            case SMS:
                // This is a Sms record
                ndefSms = new UriRecord(payload);
                smsValue = ndefSms.getFullUri();

                // Make a Record Object
                record = UriRecord.createRecord(smsValue);

                // Drops the first four characters, the sms: scheme that made this record SMS,
                // leaving the recipient and any query.
                mTextTo = smsValue.substring(4);
                mTextMessage = "";
                // Splits at the first ?body= marker. For sms:+123?body=Hi, posBody is 4, the
                // message starts 6 characters past it as Hi, and the recipient becomes +123. The
                // test is > 0, so a marker at index 0, as in sms:?body=Hi, is not split and the
                // whole remainder stays as recipient.
                posBody = mTextTo.indexOf("?body=");
                if (posBody > 0) {
                    mTextMessage = mTextTo.substring(posBody+6);
                    mTextTo = mTextTo.substring(0,posBody);
                }
                // The summary shows the recipient, then the message on a second line only when
                // there is one.
                mTextDescription = mTextTo;
                if (!mTextMessage.isEmpty())
                    mTextDescription += "\n" + mTextMessage;

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.SMS);
                myMap.put("kRecordDescription", mTextDescription);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", mTextTo);
                myMap.put("kRecordField2", mTextMessage);
                break;
            case TEL:
                // This is a Tel record
                ndefTel = new UriRecord(payload);
                telValue = ndefTel.getFullUri();
                // Lower-casing before the replace lets the scheme match in any case, so TEL:+4912
                // becomes +4912 and is rebuilt as tel:+4912. Every tel: occurrence is removed, not
                // only the leading one, and any letters in the number are lower-cased too.
                telValue = telValue.toLowerCase();
                telValue = telValue.replace("tel:", "");

                // Make a Record Object
                record = UriRecord.createRecord("tel:" + telValue);

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.TEL);
                myMap.put("kRecordDescription", telValue);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", telValue);
                break;
            case MAIL:
                // This is a Mail record
                ndefMail = new UriRecord(payload);
                mailUri = ndefMail.getFullUri();

                // UrlParser splits the mailto URI into a path, used as the recipient, and query
                // parameters. If parsing fails or there is no path, the method returns null
                // instead of a partial map.
                UrlParser urlParser = UrlParser.parse(mailUri);
                if (urlParser != null) {
                    mTo = urlParser.getPath();
                    if (mTo != null) {
                        // Subject and body may be null when absent; HashMap stores them as null
                        // fields. The summary adds each on its own line only when non-empty.
                        mSubject = urlParser.getParam("subject");
                        mMessage = urlParser.getParam("body");

                        mDescription = mTo;
                        if (mSubject != null && !mSubject.isEmpty())
                            mDescription += "\n" + mSubject;
                        if (mMessage!= null && !mMessage.isEmpty())
                            mDescription += "\n" + mMessage;

                        // Make a Record Object
                        record = UriRecord.createRecord(mailUri);

                        // Fill the map with the object
                        myMap.put("kRecordSelection", RecordDialogs.RecordType.MAIL);
                        myMap.put("kRecordDescription", mDescription);
                        myMap.put("kRecordObject", record);
                        myMap.put("kRecordSize", record.getPayloadLength());
                        myMap.put("kRecordField1", mTo);
                        myMap.put("kRecordField2", mSubject);
                        myMap.put("kRecordField3", mMessage);
                    } else {
                        myMap = null;
                    }
                } else {
                    myMap = null;
                }
                break;
            case TEXT:
                // This is a Text record
                ndefText = new TextRecord(payload);
                // Only the text is passed to TextRecord.createRecord, so the language code of this
                // record is not carried into the rebuilt one.
                textValue = ndefText.getText();

                // Make a Record Object
                record = TextRecord.createRecord(textValue);

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.TEXT);
                myMap.put("kRecordDescription", textValue);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", textValue);
                break;
            case ANDROID_PKG:
                // This is an Android Application Record
                pkg = new String(payload, NdefReader.UTF8_CHARSET);

                // Make a Record Object
                record = ExternalRecord.createRecord(ExternalRecord.ANDROID_PACKAGE_TYPE, pkg);

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.ANDROID_APP);
                // The whole payload, decoded as UTF-8, is the package name, and it is passed back
                // with the same external type.
                myMap.put("kRecordDescription", pkg);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", pkg);
                break;
            case DATA:
            case VCARD:
                // The MIME type is stored in the record type
                mType = "";

                // Get the type
                byte[] contentType = getType();
                // VCARD records share the generic DATA dialog. The MIME type comes from the type
                // bytes and is empty when they are missing, and the payload is decoded as UTF-8
                // text. A text/plain record holding hello is summarised as text/plain and hello on
                // two lines.
                if (contentType != null && contentType.length > 0)
                    mType = new String(contentType, NdefReader.UTF8_CHARSET);

                // Get the payload
                data = new String(payload, NdefReader.UTF8_CHARSET);

                // Make a Record Object
                record = DataRecord.createRecord(mType, data);

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.DATA);
                myMap.put("kRecordDescription", mType + "\n" + data);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", mType);
                myMap.put("kRecordField2", data);
                break;
            case WIFI:
                // Get the ssid and password
                ndefWiFi = new WifiRecord(payload);
                // SSID and key are kept as text, but authentication and encryption are read as raw
                // byte codes, so the rebuilt record carries exactly the codes read.
                String ssid = ndefWiFi.getSsid();
                String password = ndefWiFi.getNetworkKey();

                // Get the authentication and encryption byte types
                byte[] auth = ndefWiFi.getRawAuthType();
                byte[] enc = ndefWiFi.getRawEncryptionType();

                // Get authentication and encryption type descriptions
                String mAuthType;
                // Each known authentication code maps to its resource key by position 0 to 6 in
                // AUTH_RESOURCE_KEYS. An unrecognised code falls back to index 0, the same label
                // as AUTH_OPEN, though the rebuilt record still carries the original bytes.
                if (Arrays.equals(auth, WifiRecord.AUTH_OPEN))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[0]);
                else if (Arrays.equals(auth, WifiRecord.AUTH_WPA_PERSONAL))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[1]);
                else if (Arrays.equals(auth, WifiRecord.AUTH_SHARED))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[2]);
                else if (Arrays.equals(auth, WifiRecord.AUTH_WPA_ENTERPRISE))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[3]);
                else if (Arrays.equals(auth, WifiRecord.AUTH_WPA2_ENTERPRISE))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[4]);
                else if (Arrays.equals(auth, WifiRecord.AUTH_WPA2_PERSONAL))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[5]);
                else if (Arrays.equals(auth, WifiRecord.AUTH_WPA_WPA2_PERSONAL))
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[6]);
                else
                    mAuthType = StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[0]);

                // Encryption follows the same scheme over positions 0 to 4 of
                // ENCRYPT_RESOURCE_KEYS, and unknown codes get the ENCRYPT_NONE label.
                String mEncType;
                if (Arrays.equals(enc, WifiRecord.ENCRYPT_NONE))
                    mEncType = StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[0]);
                else if (Arrays.equals(enc, WifiRecord.ENCRYPT_WEP))
                    mEncType = StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[1]);
                else if (Arrays.equals(enc, WifiRecord.ENCRYPT_TKIP))
                    mEncType = StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[2]);
                else if (Arrays.equals(enc, WifiRecord.ENCRYPT_AES))
                    mEncType = StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[3]);
                else if (Arrays.equals(enc, WifiRecord.ENCRYPT_AES_TKIP))
                    mEncType = StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[4]);
                else
                    mEncType = StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[0]);

                // Make a Record Object
                record = WifiRecord.createRecord(ssid, password, auth, enc);

                // Make a description
                mDescription = ssid;
                // The key follows a slash only when non-empty, so SSID Home with key abc reads
                // Home / abc, then the two labels on their own lines.
                if (!password.isEmpty())
                    mDescription += " / " + password;
                mDescription += "\n" + mAuthType + "\n" + mEncType;

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.WIFI);
                myMap.put("kRecordDescription", mDescription);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                // The two labels come first, then SSID and key, the order in which the fields are
                // numbered for the WiFi dialog.
                myMap.put("kRecordField1", mAuthType);
                myMap.put("kRecordField2", mEncType);
                myMap.put("kRecordField3", ssid);
                myMap.put("kRecordField4", password);
                break;
            case BLUETOOTH:
                // This is a Bluetooth record
                ndefBluetooth = new BluetoothRecord(payload);
                // The MAC address string is both the summary and the only field, and
                // BluetoothRecord.fromMacAddress rebuilds the record from it.
                String macAddress = ndefBluetooth.getMacAddress();

                // Make a Record Object
                record = BluetoothRecord.fromMacAddress(macAddress);

                // Fill the map with the object
                myMap.put("kRecordSelection", RecordDialogs.RecordType.BLUETOOTH);
                myMap.put("kRecordDescription", macAddress);
                myMap.put("kRecordObject", record);
                myMap.put("kRecordSize", record.getPayloadLength());
                myMap.put("kRecordField1", macAddress);
                break;
            default:
                // EXTERNAL and UNKNOWN records have no edit form, so callers get null and must
                // check for it.
                myMap = null;
        }

        return myMap;
    }
}
