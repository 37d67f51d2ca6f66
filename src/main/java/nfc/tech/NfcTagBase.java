package nfc.tech;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;

/**
 * Base of the NXP Ultralight EV1 and NTAG chips
 */
public abstract class NfcTagBase {

    // Access code of a page of a NTAG21x chip whose first configuration page is configPage,
    // its dynamic lock page just before it and its password pages just after them:
    // 1 locked, 2 partially locked, 3 writable, 4 password pages, 5 to 7 password protected
    protected static int getNtagAccessCondition(byte[] mTagMemory, int sector, int configPage, int pagesPerLockBit) {

        int dynamicLockPage = configPage - 1;
        int rights = 0;

        try {

            if (sector < 2) {

                // UID
                rights = 1;

            } else if (sector < 3) {

                // Static Lock 0 of NFC Tag Type 2
                int staticBlocksLock = mTagMemory[10] & 0x07;

                if (staticBlocksLock == 0) {
                    rights = 3;
                } else if (staticBlocksLock == 7) {
                    rights = 1;
                } else {
                    rights = 2;
                }

            } else if (sector < 16) {

                // Static Lock 0 & 1 of NFC Tag Type 2
                boolean sectorLock = ByteConverter.getBitAtPosition(new byte[]{mTagMemory[10], mTagMemory[11]}, sector);
                rights = sectorLock ? 1 : 3;

            } else if (sector < dynamicLockPage) {

                // Dynamic lock bits, one bit per group of pages
                int dynamicBlockNumber = (sector - 16) / pagesPerLockBit;
                int lockOffset = dynamicLockPage * 4;
                boolean sectorLock = ByteConverter.getBitAtPosition(new byte[]{mTagMemory[lockOffset], mTagMemory[lockOffset + 1]}, dynamicBlockNumber);
                rights = sectorLock ? 1 : 3;

            } else if (sector < configPage) {

                // Dynamic lock page, its block-locking bits
                rights = mTagMemory[dynamicLockPage * 4 + 2] == 0 ? 3 : 2;

            } else if (sector < configPage + 2) {

                // Configuration pages, locked by CFGLCK
                int configLock = (mTagMemory[(configPage + 1) * 4] >> 6) & 1;
                rights = configLock == 1 ? 1 : 3;

            } else if (sector < configPage + 4) {

                // Password pages
                rights = 4;

            }

            // Pages from AUTH0 on are password protected, for reading too when PROT is set
            int auth0 = ByteConverter.unsignedValue(mTagMemory[configPage * 4 + 3]);

            if (sector >= auth0 && sector > 2 && sector < configPage + 2) {

                boolean readProtected = ((mTagMemory[(configPage + 1) * 4] >> 7) & 1) == 1;

                if (readProtected) {
                    rights = (rights == 1) ? 7 : 6;
                } else if (rights != 1) {
                    rights = 5;
                }
            }

        } catch (Exception e) {
            ErrorLog.logException(e);
        }

        return rights;
    }
}
