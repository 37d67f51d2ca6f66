package ndef.types;

import annotations.Contract;
import annotations.NonNull;
import ndef.NdefRecord;

/**
 * External type record whose payload is an Android package name.
 * ANDROID_PACKAGE_TYPE holds the type "android.com:pkg".
 */
public class NDEFExternal {

    public static final byte[] ANDROID_PACKAGE_TYPE = new byte[]{0x61, 0x6e, 0x64, 0x72, 0x6f, 0x69,
            0x64, 0x2e, 0x63, 0x6f, 0x6d, 0x3a, 0x70, 0x6b, 0x67};

    private byte[] data;

    public NDEFExternal(byte[] data) {
        this.data = data;
    }

    @NonNull
    @Contract("_, _ -> new")
    public static NdefRecord getRecord(byte[] type, @NonNull String packageAndroid) {

        return new NdefRecord((byte) 4, false, type, new byte[0], packageAndroid.getBytes());
    }
}
