/*
 * Reads the status byte, language code and text out of a text payload held in data, and builds
 * such a payload with a fixed status and language prefix. The low six bits of the status byte give
 * the language length and its top bit selects UTF-16 over UTF-8, so getText and getLanguage both
 * split the payload at 1 + that length.
 */
package ndef.types;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import app.desktop.support.ByteConverter;
import ndef.NdefReader;
import ndef.NdefRecord;

public class TextRecord {

    // ----------------------------------------------------------- STATIC VARS

    public static final byte[] TEXT_TYPE = new byte[]{0x54};
    private static final int TEXT_HEADER_LENGTH = 3;

    // ----------------------------------------------------------- INSTANCE VARS

    private byte[] data;

    // ---------------------------------------------------------- CONSTRUCTOR

    public TextRecord(byte[] data) {
        this.data = data;
    }

    // ---------------------------------------------------- PUBLIC METHODS

    public String getText() {

        // E.g. a 6-byte payload whose status is 0x02 gives the language from bytes 1 and 2 and the
        // text from byte 3 on; payloads of 3 bytes or fewer give null.
        if (this.data != null && this.data.length > TEXT_HEADER_LENGTH) {
            // the status byte gives the length of the language code that comes before the text
            int start = 1 + getLanguageLength();
            byte[] data = ByteConverter.subBytes(this.data, start, this.data.length - start);
            return new String(data, isUtf16() ? StandardCharsets.UTF_16 : NdefReader.UTF8_CHARSET);
        }

        return null;
    }

    public boolean isUtf16() {
        if (data != null && data.length > TEXT_HEADER_LENGTH) {
            return (data[0] & 0x80) != 0;
        }
        return false;
    }

    public String getLanguage() {

        if (this.data != null && this.data.length > TEXT_HEADER_LENGTH) {
            byte[] data = ByteConverter.subBytes(this.data, 1, getLanguageLength());
            return new String(data, NdefReader.UTF8_CHARSET);
        }

        return null;
    }

    // length of the language code, from the status byte, within the payload
    private int getLanguageLength() {
        // Clamped to length - 1 so that a status value larger than the real payload cannot push
        // subBytes past the end.
        return Math.min(this.data[0] & 0x3F, this.data.length - 1);
    }

    @NotNull
    public static NdefRecord createRecord(@NotNull String text) {

        // Status 0x02 has bit 0x80 clear, so the text reads back as UTF-8, with a language length
        // of 2 covering the two bytes that follow.
        byte[] encodingAndLang = {0x02, 0x65, 0x6e};
        byte[] payload = ByteConverter.concatBytes(encodingAndLang, text.getBytes(NdefReader.UTF8_CHARSET));

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, false, TEXT_TYPE, new byte[0], payload);
    }
}
