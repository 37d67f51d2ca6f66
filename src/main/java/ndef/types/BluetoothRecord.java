/*
 * Reads a MAC address and a three-byte class-of-device value out of the raw payload held in data,
 * and builds a media record from a colon-separated MAC address. The address occupies bytes 2 to 7
 * in reverse order, so fromMacAddress writes the same layout that getMacAddress reads back.
 * getClassOfDeviceHex and getServiceClasses both call getClassOfDevice, which searches the payload
 * from byte 8 on.
 */
package ndef.types;

import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import app.desktop.support.ByteConverter;
import ndef.NdefRecord;

public class BluetoothRecord {

    private byte[] data;

    public BluetoothRecord(byte[] data) {
        this.data = data;
    }

    public enum BluetoothServiceClass {
        LIMITED_DISCOVERABLE_MODE,
        POSITIONING,
        NETWORKING,
        RENDERING,
        CAPTURING,
        OBJECT_TRANSFER,
        AUDIO,
        TELEPHONY,
        INFORMATION,
        RESERVED
    }

    /**
     * Record type given to every record that fromMacAddress builds.
     */
    public static final byte[] MIME_TYPE = new byte[]{
            0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x76, 0x6e,
            0x64, 0x2e, 0x62, 0x6c, 0x75, 0x65, 0x74, 0x6f, 0x6f, 0x74, 0x68, 0x2e, 0x65, 0x70,
            0x2e, 0x6f, 0x6f, 0x62
    };

    private static final byte[] SERVICE_FLAGS_MASK_LIMITED = new byte[]{(byte) 0xFF, (byte) 0xE0, 0x00};
    private static final byte[] DEVICE_CLASS_MASK = new byte[]{0x00, 0x1F, 0x00};
    private static final byte[] SERVICE_FLAGS_MASK_UPPER = new byte[]{0x00, 0x00, (byte) 0xFF};

    public String getMacAddress() {
        StringBuilder macAddress = new StringBuilder();
        // Needs at least 8 bytes; walking j from 7 down to 2 undoes the reversed storage, so
        // payload bytes 2 to 7 of 06 05 04 03 02 01 become 01:02:03:04:05:06, while a shorter or
        // null payload yields an empty string.
        if (data != null && data.length >= 8) {
            for (int j = 7; j >= 2; j--) {
                macAddress.append(ByteConverter.bytesToHex(new byte[]{data[j]}));
                if (j > 2)
                    macAddress.append(":");
            }
        }
        return macAddress.toString();
    }

    public byte[] getClassOfDevice() {

        // Scans from index 8 for the byte pair 04 0D and returns the next three bytes reversed,
        // e.g. 04 0D 0C 02 5A gives {5A, 02, 0C}; the i + 4 check keeps all three inside the
        // array, and no match gives an empty array.
        if (data != null && data.length >= 12) {
            for (int i = 8; i < data.length; i++) {
                if (data.length > i + 4) {
                    if (data[i] == 0x04 && data[i + 1] == 0x0D) {
                        byte b1 = data[i + 2];
                        byte b2 = data[i + 3];
                        byte b3 = data[i + 4];
                        return new byte[]{b3, b2, b1};
                    }
                }
            }
        }
        return new byte[0];
    }

    public String getClassOfDeviceHex() {
        byte[] data = getClassOfDevice();
        // An empty class of device becomes null here, not an empty string.
        if (data != null && data.length > 0)
            return ByteConverter.bytesToHex(data);
        return null;
    }

    public ArrayList<BluetoothServiceClass> getServiceClasses() {

        ArrayList<BluetoothServiceClass> services = new ArrayList<>();

        getClassOfDevice();

        return services;
    }


    public String getServiceClassesText() {

        StringBuilder services = new StringBuilder();
        ArrayList<BluetoothServiceClass> data = getServiceClasses();

        if (data != null && !data.isEmpty()) {
            for (BluetoothServiceClass service : data) {
                switch (service) {
                    case LIMITED_DISCOVERABLE_MODE:
                        services.append(", Limited Discoverable Mode");
                        break;
                    case RESERVED:
                        services.append(", Reserved");
                        break;
                    case POSITIONING:
                        services.append(", Positioning");
                        break;
                    case NETWORKING:
                        services.append(", Networking");
                        break;
                    case RENDERING:
                        services.append(", Rendering");
                        break;
                    case CAPTURING:
                        services.append(", Capturing");
                        break;
                    case OBJECT_TRANSFER:
                        services.append(", Object Transfer");
                        break;
                    case AUDIO:
                        services.append(", Audio");
                        break;
                    case TELEPHONY:
                        services.append(", Telephony");
                        break;
                    case INFORMATION:
                        services.append(", Information");
                        break;
                }
            }
        }

        // Each label is appended with a leading comma and space, and the first two characters are
        // cut off here, so two entries give "Audio, Telephony" and an empty list gives "".
        if (services.length() > 0) {
            services = new StringBuilder(services.substring(2));
        }

        return services.toString();
    }

    @NotNull
    @Contract("_ -> new")
    public static NdefRecord fromMacAddress(@NotNull String macAddress) {

        // Expects at least six hex parts: fewer throws ArrayIndexOutOfBoundsException and a
        // non-hex part throws NumberFormatException, e.g. "01:02:03:04:05:06" yields the payload
        // 08 00 06 05 04 03 02 01.
        String[] macAddressParts = macAddress.split(":");

        byte[] mimeData = new byte[8];
        // The first byte, 0x08, equals the size of this eight-byte array.
        mimeData[0] = 0x08;
        mimeData[1] = 0x00;

        // the address is stored in reverse byte order
        int p = 2;
        for (int i = 5; i >= 0; i--) {
            mimeData[p] = (byte) Integer.parseInt(macAddressParts[i], 16);
            p++;
        }

        return new NdefRecord(NdefRecord.TNF_MEDIA, false, MIME_TYPE, new byte[0], mimeData);
    }
}
