package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

// ---------------------------------------------------------------------------------
//
// Chip NXP Mifare Ultralight - NTAG215
//
// ---------------------------------------------------------------------------------

public class Ntag215 extends NfcTagBase {

    // Tech informations
    public static final String techId = "kTechNTAG215";
    public static final String techType = "ISO 14443-3A";
    public static final String techName = "NXP Mifare Ultralight - NTAG215";
    public static final String techSizeText = "540 bytes : 135 pages (4 bytes each)";
    public static final int blockSize = 4;
    public static final byte lastAddress = (byte) 0x86;
    public static final int ndefOffset = 2;

    // Memory Constantes
    public static final int totalMemoryBytes = 540; // CC + NDEF + Config + Reserved
    public static final byte firstUserMemory = 0x04;
    public static final byte lastUserMemory = (byte) 0x81;
    public static final int configPage = 131;
    public static final int pagesPerLockBit = 16;
    // Configuration page once the password protection is on (AUTH0 = 0)
    public static final byte[] protectedConfig = new byte[]{0x04, 0x00, 0x00, 0x00};

    // NFC commands
    public static final byte[] rawCmdPwdAuth = new byte[] {(byte) 0x1B};  // Password authentication
    public static final byte[] rawCmdAuthConfigSet = new byte[] {(byte) 0xA2, (byte) configPage, 0x04, 0x00, 0x00, 0x00};
    public static final byte[] rawCmdAuthConfigUnset = new byte[] {(byte) 0xA2, (byte) configPage, 0x04, 0x00, 0x00, (byte) 0xFF};
    public static final byte[] rawCmdAuthPassSet = new byte[] {(byte) 0xA2, (byte) (configPage + 2)};
    public static final byte[] rawCmdAuthPassUnset = new byte[] {(byte) 0xA2, (byte) (configPage + 2), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    // Reserved pages
    public static final int[] reservedAddresses = new int[]{0, 1, 2, 3, 0x82, 0x83, 0x84, 0x85, 0x86};

    // Fill NFC tech info
    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull final HashMap<String, Object> techInfo) {

        techInfo.put("kCardTech", techId);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);
        techInfo.put("kCardTechSize", techSizeText);
        techInfo.put("kCardTechBlockSize", blockSize);
        techInfo.put("kCardTechLastAddress", lastAddress);
        techInfo.put("kCardTechTotalMemoryBytesLength", totalMemoryBytes);
        techInfo.put("kCardTechNDEFOffset", ndefOffset);
        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
        techInfo.put("kCardTechReservedAddress", reservedAddresses);
        techInfo.put("kCardTechRawCmdAuth", rawCmdPwdAuth);
        techInfo.put("kCardTechRawCmdAuthConfigSet", rawCmdAuthConfigSet);
        techInfo.put("kCardTechRawCmdAuthConfigUnset", rawCmdAuthConfigUnset);
        techInfo.put("kCardTechRawCmdAuthPassSet", rawCmdAuthPassSet);
        techInfo.put("kCardTechRawCmdAuthPassUnset", rawCmdAuthPassUnset);

        return techInfo;
    }

    // Access code of a page: 1 locked, 2 partially locked, 3 writable,
    // 4 password pages, 5 to 7 password protected
    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return getNtagAccessCondition(mTagMemory, sector, configPage, pagesPerLockBit);
    }
}
