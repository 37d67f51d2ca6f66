package ndef.types;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import ndef.NdefRecord;

public class DataRecord {

    private byte[] data;

    public DataRecord(byte[] data) {
        this.data = data;
    }

    @NotNull
    @Contract("_, _ -> new")
    public static NdefRecord createRecord(@NotNull String type, @NotNull String data) {

        return new NdefRecord(NdefRecord.TNF_MEDIA, false, type.getBytes(), new byte[0], data.getBytes());
    }

}
