package ndef.types;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import ndef.NdefReader;
import ndef.NdefRecord;

public class UriRecord {

    // ----------------------------------------------------------- STATIC VARS

    public static final byte[] URI_TYPE = new byte[]{0x55};

    // URI identifier codes of the NFC Forum URI record, index = code
    public static final String[] URI_PREFIXES = new String[]{
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
            "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
            "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
            "urn:nfc:"
    };

    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    // ----------------------------------------------------------- INSTANCE VARS

    private String prefix = "";
    private String suffix = "";

    // ---------------------------------------------------------- CONSTRUCTOR

    public UriRecord(byte[] payload) {
        if (payload != null && payload.length > 0) {
            int code = ByteConverter.unsignedValue(payload[0]);
            String rest = new String(payload, 1, payload.length - 1, NdefReader.UTF8_CHARSET);

            if (code > 0 && code < URI_PREFIXES.length) {
                prefix = URI_PREFIXES[code];
                suffix = rest;
            } else {
                // no abbreviation: the scheme of the URI stands as its prefix
                Matcher matcher = SCHEME.matcher(rest);
                if (matcher.find()) {
                    prefix = matcher.group();
                }
                suffix = rest.substring(prefix.length());
            }
        }
    }

    // ---------------------------------------------------- PUBLIC METHODS

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getFullUri() {
        return prefix + suffix;
    }

    public boolean hasDomain(String domain) {
        try {
            String host = URI.create(getFullUri()).getHost();
            return host != null && (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain));
        } catch (Exception e) {
            ErrorLog.logException(e);
            return false;
        }
    }

    @NotNull
    public static NdefRecord createRecord(@NotNull String uri) {

        // abbreviate with the longest matching prefix
        int code = 0;
        for (int i = 1; i < URI_PREFIXES.length; i++) {
            if (uri.startsWith(URI_PREFIXES[i]) && URI_PREFIXES[i].length() > URI_PREFIXES[code].length()) {
                code = i;
            }
        }

        byte[] rest = uri.substring(URI_PREFIXES[code].length()).getBytes(NdefReader.UTF8_CHARSET);
        byte[] payload = ByteConverter.concatBytes(new byte[]{(byte) code}, rest);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, false, URI_TYPE, new byte[0], payload);
    }
}
