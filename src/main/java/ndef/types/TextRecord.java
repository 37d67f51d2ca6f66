package ndef.types;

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

        if (this.data != null && this.data.length > TEXT_HEADER_LENGTH) {
            byte[] data = this.data;
            if (isUtf16())
                data = ByteConverter.subBytes(this.data, TEXT_HEADER_LENGTH, this.data.length - TEXT_HEADER_LENGTH);
            return new String(data, NdefReader.UTF8_CHARSET);
        }

        return null;
    }

    public boolean isUtf16() {
        if (data != null && data.length > TEXT_HEADER_LENGTH) {
            return (data[0] == 0x02);
        }
        return false;
    }

    public String getLanguage() {

        if (this.data != null && this.data.length > TEXT_HEADER_LENGTH) {
            byte[] data = this.data;
            if (isUtf16())
                data = ByteConverter.subBytes(this.data, 1, 2);
            return new String(data, NdefReader.UTF8_CHARSET);
        }

        return null;
    }

    @NotNull
    public static NdefRecord createRecord(@NotNull String text) {

        byte[] encodingAndLang = {0x02, 0x65, 0x6e};
        byte[] payload = ByteConverter.concatBytes(encodingAndLang, text.getBytes());

        return new NdefRecord((byte) 1, false, TEXT_TYPE, new byte[0], payload);
    }
}
