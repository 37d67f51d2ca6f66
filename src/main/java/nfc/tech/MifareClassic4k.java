package nfc.tech;

import java.util.HashMap;
import java.util.List;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MifareClassic4k {
    public static final String TECH_KEY = "kTechMifareClassic4k";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String TECH_NAME = "NXP Mifare Classic 4k";
    public static final String SIZE_DESCRIPTION = "4 kBytes : 32 sectors of 4 blocks and 8 sectors of 16 blocks (16 bytes per block)";

    public static final int BLOCK_SIZE = 16;
    public static final int NDEF_OFFSET = 36;
    public static final byte LAST_ADDRESS = (byte) 0xff;

    public static final byte[] CARD_NAME_BYTES = {0, 0x02};
    public static final int TOTAL_MEMORY_BYTES = 4096;

    public static final byte FIRST_USER_MEMORY = 0x01;
    public static final byte LAST_USER_MEMORY = (byte) 0xff;
    public static final byte SECTOR_BLOCKS = 0x04;

    public static final List<byte[]> MANUFACTURER_UIDS = MifareClassic1k.MANUFACTURER_UIDS;

    public static final int[] RESERVED_ADDRESSES = {
            0,   3,   7,  11,  15,  19,  23,  27,  31,  35,  39,
            43,  47,  51,  55,  59,  63,  67,  71,  75,  79,  83,
            87,  91,  95,  99, 103, 107, 111, 115, 119, 123, 127,
            143, 159, 175, 191, 207, 223, 239, 255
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
