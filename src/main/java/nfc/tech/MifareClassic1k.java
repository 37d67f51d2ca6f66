package nfc.tech;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MifareClassic1k {
    public static final String TECH_KEY = "kTechMifareClassic1k";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String TECH_NAME = "NXP Mifare Classic 1k";
    public static final String SIZE_DESCRIPTION = "1 kBytes : 16 sectors of 4 blocks (16 bytes per block)";

    public static final int BLOCK_SIZE = 16;
    public static final int NDEF_OFFSET = 36;
    public static final byte LAST_ADDRESS = 0x3f;

    public static final byte[] CARD_NAME_BYTES = {0, 0x01};
    public static final int TOTAL_MEMORY_BYTES = 1024;

    public static final byte FIRST_USER_MEMORY = 0x01;
    public static final byte LAST_USER_MEMORY = 0x3f;
    public static final byte SECTOR_BLOCKS = 0x04;

    public static final List<byte[]> MANUFACTURER_UIDS = Arrays.asList(
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff},
            new byte[]{(byte) 0xd3, (byte) 0xf7, (byte) 0xd3, (byte) 0xf7, (byte) 0xd3, (byte) 0xf7},
            new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55},
            new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05},
            new byte[]{(byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4, (byte) 0xa5},
            new byte[]{(byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3, (byte) 0xb4, (byte) 0xb5},
            new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa},
            new byte[]{(byte) 0xbb, (byte) 0xbb, (byte) 0xbb, (byte) 0xbb, (byte) 0xbb, (byte) 0xbb},
            new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}
    );

    public static final int[] RESERVED_ADDRESSES = {
            0, 3, 7, 11, 15, 19, 23, 27, 31, 35, 39, 43, 47, 51, 55, 59, 63
    };

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put("kCardTech", TECH_KEY);
        techInfo.put("kCardTechType", TECH_TYPE);
        techInfo.put("kCardTechName", TECH_NAME);
        techInfo.put("kCardTechSize", SIZE_DESCRIPTION);
        techInfo.put("kCardTechBlockSize", BLOCK_SIZE);
        techInfo.put("kCardTechLastAddress", LAST_ADDRESS);
        techInfo.put("kCardTechTotalMemoryBytesLength", TOTAL_MEMORY_BYTES);
        techInfo.put("kCardTechNDEFOffset", NDEF_OFFSET);
        techInfo.put("kCardTechFirstUserMemory", FIRST_USER_MEMORY);
        techInfo.put("kCardTechLastUserMemory", LAST_USER_MEMORY);
        techInfo.put("kCardTechReservedAddress", RESERVED_ADDRESSES);
        return techInfo;
    }
}
