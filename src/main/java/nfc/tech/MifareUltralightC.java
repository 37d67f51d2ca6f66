package nfc.tech;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MifareUltralightC {
    public static final String TECH_KEY = "kTechMifareUltralightC";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String TECH_NAME = "NXP Mifare Ultralight C";
    public static final String SIZE_DESCRIPTION = "192 bytes : 48 pages (4 bytes each)";

    public static final byte[] CARD_NAME_BYTES = {0, 0x3a};
    public static final byte[] VERSION_PREFIX_BYTES = {(byte) 0xe1, 0x10, 0x12, 0x00};

    public static final int BLOCK_SIZE = 4;
    public static final int NDEF_OFFSET = 2;
    public static final byte LAST_ADDRESS = 0x2f;

    public static final byte CC_DATA_AREA_SIZE = 0x12;
    public static final byte LAST_USER_MEMORY = 0x27;
    public static final byte FIRST_USER_MEMORY = 4;

    public static final int TOTAL_MEMORY_BYTES = 176;

    public static final int[] RESERVED_ADDRESSES = {
            0, 1, 2, 3, 40, 41, 42, 43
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

    @Contract(pure = true)
    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        // static lock bits sit in bytes 10-11, dynamic lock bits in bytes 160-161
        int conditionId = 0;
        try {
            if(sector < 2)
                conditionId = 1;
            else if(sector < 3) {
                switch(mTagMemory[10] & 0x07) {
                    case 0x00:
                        conditionId = 3;
                        break;
                    case 0x07:
                        conditionId = 1;
                        break;
                    default:
                        conditionId = 2;
                        break;
                }
            } else if(sector < 16) {
                byte[] staticLocks = new byte[2];
                staticLocks[0] = mTagMemory[10];
                staticLocks[1] = mTagMemory[11];
                boolean lockCondition = ByteConverter.getBitAtPosition(staticLocks, sector);
                if(lockCondition)
                    conditionId = 1;
                else
                    conditionId = 3;
            } else if(sector < 0x28) {
                int bitRankDLock = 0;
                switch(sector) {
                    case 0x10:
                        bitRankDLock = 1;
                        break;
                    case 0x11:
                        bitRankDLock = 1;
                        break;
                    case 0x12:
                        bitRankDLock = 1;
                        break;
                    case 0x13:
                        bitRankDLock = 1;
                        break;
                    case 0x14:
                        bitRankDLock = 2;
                        break;
                    case 0x15:
                        bitRankDLock = 2;
                        break;
                    case 0x16:
                        bitRankDLock = 2;
                        break;
                    case 0x17:
                        bitRankDLock = 2;
                        break;
                    case 0x18:
                        bitRankDLock = 3;
                        break;
                    case 0x19:
                        bitRankDLock = 3;
                        break;
                    case 0x1a:
                        bitRankDLock = 3;
                        break;
                    case 0x1b:
                        bitRankDLock = 3;
                        break;
                    case 0x1c:
                        bitRankDLock = 5;
                        break;
                    case 0x1d:
                        bitRankDLock = 5;
                        break;
                    case 0x1e:
                        bitRankDLock = 5;
                        break;
                    case 0x1f:
                        bitRankDLock = 5;
                        break;
                    case 0x20:
                        bitRankDLock = 6;
                        break;
                    case 0x21:
                        bitRankDLock = 6;
                        break;
                    case 0x22:
                        bitRankDLock = 6;
                        break;
                    case 0x23:
                        bitRankDLock = 6;
                        break;
                    case 0x24:
                        bitRankDLock = 7;
                        break;
                    case 0x25:
                        bitRankDLock = 7;
                        break;
                    case 0x26:
                        bitRankDLock = 7;
                        break;
                    case 0x27:
                        bitRankDLock = 7;
                        break;
                }
                byte[] dynamicLocks = new byte[2];
                dynamicLocks[0] = mTagMemory[160];
                dynamicLocks[1] = mTagMemory[161];
                boolean lockCondition = ByteConverter.getBitAtPosition(dynamicLocks, bitRankDLock);
                if(lockCondition)
                    conditionId = 1;
                else
                    conditionId = 3;
            } else if(sector < 0x29) {
                if(mTagMemory[160] == (byte) 0xff && mTagMemory[161] == (byte) 0xff)
                    conditionId = 1;
                else if(mTagMemory[160] == 0x00 && mTagMemory[161] == 0x00)
                    conditionId = 3;
                else
                    conditionId = 2;
            } else if(sector < 0x2a) {
                if((mTagMemory[161] & 0x01) == (byte) 0x01)
                    conditionId = 1;
                else
                    conditionId = 3;
            } else if(sector < 0x2c)
                conditionId = 3;

            if(mTagMemory[168] != 0x30 && sector > 0x02 && sector < 0x2c) {
                if(mTagMemory[172] == 0x00) {
                    if(conditionId == 1)
                        conditionId = 7;
                    else
                        conditionId = 6;
                } else if(conditionId != 1)
                    conditionId = 5;
            }
        } catch(Exception e) {
            ErrorLog.logException(e);
        }
        return conditionId;
    }
}
