package ndef.types;

import annotations.Contract;
import annotations.NonNull;
import ndef.NdefRecord;

public class NDEFData {

    private byte[] data;

    public NDEFData(byte[] data) {
        this.data = data;
    }

    @NonNull
    @Contract("_, _ -> new")
    public static NdefRecord getRecord(@NonNull String type, @NonNull String data) {

        return new NdefRecord((byte) 2, false, type.getBytes(), new byte[0], data.getBytes());
    }

}
