/*
 * Describes a small tag layout and maps a memory dump to a lock code for pages 0 to 15.
 * fillTechInfo writes the layout constants into the caller's map without any authentication
 * command keys. getAccessCondition reads only the static lock bytes at indexes 10 and 11, and
 * returns 0 for every page from 16 up.
 */
package nfc.tech;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import java.util.HashMap;

// ---------------------------------------------------------------------------------
//
// Chip NXP Mifare Ultralight - NTAG210 micro
//
// ---------------------------------------------------------------------------------

public class NTAG210Micro extends NfcTagBase {

    // Tech informations
    public static final String techId = "kTechNTAG210u";
    public static final String techType = "ISO 14443-3A";
    public static final String techName = "NXP MIFARE Ultralight - NTAG210\u03BC";
    public static final String techSizeText = "64 bytes : 16 pages (4 bytes each)";
    public static final int blockSize = 4;
    public static final byte lastAddress = 0x13;
    public static final int ndefOffset = 2;

    // Memory Constantes
    public static final byte[] capabilityContainer = new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00};
    public static final byte ccSizeCode = 0x06;  // (64 - 16) / 8
    public static final int totalMemoryBytes = 80; // CC + NDEF + Reserved
    public static final byte firstUserMemory = 0x04;
    public static final byte lastUserMemory = 0x0F;

    // Reserved pages
    public static final int[] reservedAddresses = new int[] {0, 1, 2, 3};

    // Fill NFC tech info
    public static HashMap<String, Object> fillTechInfo(final HashMap<String, Object> techInfo) {

        // put replaces earlier values under these keys but removes nothing, so a map filled before
        // for a tag with password commands keeps those entries.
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

        // No password commands

        return techInfo;
    }

    /** Access code of a page: 1 locked, 2 partially locked, 3 writable, 0 other pages */
    public static int getAccessCondition(byte[] mTagMemory, int sector) {

        // Returned unchanged when the read of index 10 or 11 throws for page 2.
        int rights = 0;

        try {

            // Checked in rising order; any page number below 2, negative ones included, counts as
            // UID and needs no memory.
            if (sector < 2) {

                // UID
                rights = 1;

            } else if (sector < 3) {

                // Static Lock 0 of NFC Tag Type 2 (Ultralight)
                int staticBlocksLock = mTagMemory[10] & 0x07;

                // Low three bits of index 10, byte 2 of page 2: 0 gives 3, 7 gives 1, values 1 to
                // 6 give 2.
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

                // Pages 3 to 15 each take bit number sector of indexes 10 and 11, in
                // ByteConverter.getBitAtPosition's order.
                if (sectorLock) {
                    rights = 1;
                } else {
                    rights = 3;
                }

            } else {
                // Unknown blocks...
                rights = 0;
            }

        } catch (Exception e) {
            // Logs and continues, so a null or short array yields 0 for pages 2 to 15 and 1 for
            // pages 0 and 1.
            ErrorLog.logException(e);
        }

        return rights;
    }
}
