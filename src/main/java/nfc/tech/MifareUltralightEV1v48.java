/*
 * Holds the fixed layout of a 20-page tag and maps a raw memory dump to an access code for each
 * page. fillTechInfo writes the layout and the raw command arrays into the caller's map and
 * returns it. getAccessCondition picks a base code from the static lock bytes at indexes 10 and 11
 * or from configuration byte 68. Unless index 67 is 0xFF, it then turns the codes of pages 3 to 17
 * into password codes 5 to 7.
 */
package nfc.tech;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

// ---------------------------------------------------------------------------------
//
// Chip NXP Mifare Ultralight EV1 - 48 bytes
//
// ---------------------------------------------------------------------------------

public class MifareUltralightEV1v48 extends NfcTagBase {

    // Tech informations
    public static final String techId = "kTechMifareUltralightEV1v48";
    public static final String techType = "ISO 14443-3A";
    public static final String techName = "NXP Mifare Ultralight EV1 - 48 bytes";
    public static final String techSizeText = "80 bytes : 20 pages (4 bytes each)";
    public static final int blockSize = 4;
    /**
     * 0x13 = 19 gives pages 0 to 19: 20 pages of 4 bytes, which is totalMemoryBytes.
     */
    public static final byte lastAddress = 0x13;
    public static final int ndefOffset = 2;

    // Memory Constantes
    public static final byte[] capabilityContainer = new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00};
    /**
     * Equals byte 2 of capabilityContainer, so change both together.
     */
    public static final byte ccSizeCode = 0x06;
    public static final int totalMemoryBytes = 80; // CC + NDEF + Protect + Reserved
    public static final byte firstUserMemory = 0x04;
    public static final byte lastUserMemory = 0x0F;
    /**
     * Page 16 spans indexes 64 to 67; getAccessCondition reads index 67, the last byte of this
     * page, both as the page threshold and as the 0xFF off value.
     */
    public static final int configPage = 16;
    public static final byte[] protectedConfig = new byte[]{0x04, 0x00, 0x00, 0x00};

    // NFC commands
    public static final byte[] rawCmdPwdAuth = new byte[] {(byte) 0x1B};  // Password authentication
    /**
     * The page byte is configPage, and the trailing 0x00 lands at index 67, which brings every
     * page from 3 to 17 under the password step.
     */
    public static final byte[] rawCmdAuthConfigSet = new byte[] {(byte) 0xA2, configPage, 0x04, 0x00, 0x00, 0x00};
    /**
     * A trailing 0xFF at index 67 makes getAccessCondition skip the password step.
     */
    public static final byte[] rawCmdAuthConfigUnset = new byte[] {(byte) 0xA2, configPage, 0x04, 0x00, 0x00, (byte) 0xFF};
    /**
     * 0x12 = 18, the first of password pages 18 and 19; holds only the command and page bytes.
     */
    public static final byte[] rawCmdAuthPassSet = new byte[] {(byte) 0xA2, 0x12};
    public static final byte[] rawCmdAuthPassUnset = new byte[] {(byte) 0xA2, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    // Reserved pages
    public static final int[] reservedAddresses = new int[] {0, 1, 2, 3, 16, 17, 18, 19};

    // Fill NFC tech info
    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull final HashMap<String, Object> techInfo) {

        // Overwrites these keys in the given map and hands the same map back.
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
    @Contract(pure = true)
    public static int getAccessCondition(byte[] mTagMemory, int sector) {

        // Pages from 20 up match no branch and stay 0.
        int rights = 0;

        try {

            // Branches are tested in rising order, so a negative page number is treated like pages
            // 0 and 1.
            if (sector < 2) {

                // UID
                rights = 1;

            } else if (sector < 3) {

                // Static Lock 0 of NFC Tag Type 2 (Ultralight)
                int staticBlocksLock = mTagMemory[10] & 0x07; // 7

                if (staticBlocksLock == 0) { // 0
                    rights = 3;
                } else if (staticBlocksLock == 7) { // 7
                    rights = 1;
                } else { // 1 to 6
                    rights = 2;
                }

            } else if (sector < 16) {

                // Static Lock 0 & 1 of NFC Tag Type 2 (Ultralight)
                boolean sectorLock = ByteConverter.getBitAtPosition(new byte[]{mTagMemory[10], mTagMemory[11]}, sector);

                // Pages 3 to 15 use bit number sector of indexes 10 and 11, as ordered by
                // ByteConverter.getBitAtPosition; a set bit means locked.
                if (sectorLock) {
                    rights = 1;
                } else {
                    rights = 3;
                }

            } else if (sector < 18) {

                // Configuration Blocks
                int readPermission = (mTagMemory[68] >> 6) & 1;

                // Pages 16 and 17 follow bit 6 of index 68, the first byte of page 17; set gives
                // 1, clear gives 3.
                if (readPermission == 1) {
                    rights = 1;
                } else {
                    rights = 3;
                }

            } else if (sector < 20) {

                // Password pages
                rights = 4;

            }

            // Configuration unprotected
            if (mTagMemory[67] == (byte) 0xFF) {
                return rights;
            }

            // User blocks protection, from the AUTH0 page on
            if (sector >= ByteConverter.unsignedValue(mTagMemory[67]) && sector > 2 && sector < 18) {

                // Bit 7 of index 68 chooses codes 6 and 7 over 5. Example: with index 67 = 5 and
                // bit 7 set, page 4 is untouched, while page 8 becomes 6 if writable or 7 if
                // locked; with bit 7 clear, a writable page 8 becomes 5.
                boolean auth0Check = ((mTagMemory[68] >> 7) & 1) == 1;

                if (auth0Check) {
                    // Password protected
                    if (rights == 1) {
                        rights = 7;
                    } else {
                        rights = 6;
                    }
                } else {
                    // No password
                    if (rights == 1) {
                        // Locked pages stay locked
                    } else {
                        rights = 5;
                    }
                }
            }

        } catch (Exception e) {
            // The exception is logged, not rethrown; a null or short array returns the code set
            // before the failing read, for example 1 for page 0.
            ErrorLog.logException(e);
        }

        return rights;
    }
}
