package ndef.types;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import ndef.NdefRecord;

/**
 * External type record whose payload is an Android package name.
 * ANDROID_PACKAGE_TYPE holds the type "android.com:pkg".
 */
public class ExternalRecord {

    public static final byte[] ANDROID_PACKAGE_TYPE = new byte[]{0x61, 0x6e, 0x64, 0x72, 0x6f, 0x69,
            0x64, 0x2e, 0x63, 0x6f, 0x6d, 0x3a, 0x70, 0x6b, 0x67};

    private byte[] data;

    public ExternalRecord(byte[] data) {
        this.data = data;
    }

    @NotNull
    @Contract("_, _ -> new")
    public static NdefRecord createRecord(byte[] type, @NotNull String packageAndroid) {

        return new NdefRecord(NdefRecord.TNF_EXTERNAL, false, type, new byte[0], packageAndroid.getBytes());
    }
}
