/*
 * Describes a 42-page tag layout without password or configuration pages and maps a memory dump to
 * a lock code for each page. fillTechInfo writes the layout constants into the caller's map.
 * getAccessCondition reads the static lock bytes at indexes 10 and 11 and the dynamic lock bytes
 * at indexes 160 and 161, the first two bytes of page 40. Codes are 1 locked, 2 partially locked,
 * 3 writable, and 0 for page numbers 42 and up.
 */
package nfc.tech;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

// ---------------------------------------------------------------------------------
//
// Chip NXP Mifare Ultralight - NTAG 203
//
// ---------------------------------------------------------------------------------

public class NTAG203 extends NfcTagBase {

    // Tech informations
    public static final String techId = "kTechNTAG203";
    public static final String techType = "ISO 14443-3A";
    public static final String techName = "NXP Mifare Ultralight - NTAG203";
    public static final String techSizeText = "168 bytes : 42 pages (4 bytes each)";
    public static final int blockSize = 4; // 4 bytes per page
    /**
     * 0x29 = 41, so pages 0 to 41 give 42 pages and 168 bytes.
     */
    public static final byte lastAddress = 0x29;
    public static final int ndefOffset = 2;

    // Memory Constantes
    public static final byte[] capabilityContainer = new byte[]{(byte) 0xE1, 0x10, 0x12, 0x00};
    public static final byte ccSizeCode = 0x12;
    public static final int totalMemoryBytes = 168; // CC + NDEF + Reserved
    public static final byte firstUserMemory = 0x04;
    public static final byte lastUserMemory = 0x27;

    // Reserved pages
    public static final int[] reservedAddresses = new int[]{0, 1, 2, 3, 0x28, 0x29};

    // Fill NFC tech info
    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull final HashMap<String, Object> techInfo) {

        // Only layout keys are written, so a map already filled for another tag keeps any
        // authentication command entries it holds.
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

        return techInfo;
    }

    // Access code of a page: 1 locked, 2 partially locked, 3 writable
    public static int getAccessCondition(byte[] mTagMemory, int sector) {

        // Left at 0 for pages from 42 up, and whenever a read fails before any assignment.
        int rights = 0;

        try {

            if (sector < 2) {

                // UID
                rights = 1;

            } else if (sector < 3) {

                // Static Lock 0
                int staticBlocksLock = mTagMemory[10] & 0x07;

                // Low three bits of index 10, byte 2 of page 2: 0 is writable, 7 is locked, and
                // any value in between is partial.
                if (staticBlocksLock == 0) {
                    rights = 3;
                } else if (staticBlocksLock == 7) {
                    rights = 1;
                } else {
                    rights = 2;
                }

            } else if (sector < 16) {

                // Static Lock 0 & 1 of NFC Tag Type 2 (Ultralight)
                boolean sectorLock = ByteConverter.getBitAtPosition(new byte[]{mTagMemory[10], mTagMemory[11]}, sector);

                // Pages 3 to 15 use bit number sector of indexes 10 and 11, as
                // ByteConverter.getBitAtPosition orders them.
                if (sectorLock) {
                    rights = 1;
                } else {
                    rights = 3;
                }

            } else if (sector < 40) {

                // Dynamic Lock
                int dynamicLock = ((mTagMemory[160] & 0xFF) << 8) | (mTagMemory[161] & 0xFF); // 2 bytes

                // 4 pages per dynamic lock bit
                int relPage = (sector - 16) / 4;
                // Pages 16 to 39 in groups of four give relPage 0 to 5; index 160 forms the high
                // byte of dynamicLock.
                int pageCheck = 0;

                // Groups 0 to 2 use bits 9 to 11 and groups 3 to 5 use bits 13 to 15, so bit 12 is
                // never tested. Example: page 30 gives relPage 3 and mask 1 << 13 = 0x2000, which
                // is bit 5 of index 160.
                if (relPage < 3) {
                    pageCheck = (1 << (relPage + 9));
                } else {
                    pageCheck = (1 << (relPage + 10));
                }

                if ((dynamicLock & pageCheck) != 0) {
                    rights = 1;
                } else {
                    rights = 3;
                }

            } else if (sector < 41) {

                // Dynamic lock bytes page
                if (mTagMemory[160] == (byte) 0xFF && mTagMemory[161] == (byte) 0xFF) {
                    // Page 40 counts as locked only when both bytes are 0xFF, and as writable only
                    // when both are 0.
                    rights = 1;
                } else if (mTagMemory[160] == 0 && mTagMemory[161] == 0) {
                    rights = 3;
                } else {
                    // Partial Lock...
                    rights = 2;
                }

            } else if (sector < 42) {

                // Last page, locked by bit 0 of byte 161
                if ((mTagMemory[161] & 0x01) == 1) {
                    // Page 41 depends only on bit 0 of index 161.
                    rights = 1;
                } else {
                    // Writable...
                    rights = 3;
                }

            }

        } catch (Exception e) {
            // Pages 0 and 1 read no memory, so they return 1 even for a null array; pages 2 to 39
            // return 0 after logging if the array is too short.
            ErrorLog.logException(e);
        }

        return rights;
    }
}
