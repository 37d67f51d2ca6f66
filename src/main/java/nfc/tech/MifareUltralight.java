package nfc.tech;

import app.desktop.support.ByteConverter;
import app.desktop.support.ErrorLog;
import java.util.HashMap;
import nfc.MifareTag;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MifareUltralight {
    public static final String TECH_KEY = "kTechMifareUltralight";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String TECH_NAME = "NXP Mifare Ultralight";

    public static final int BLOCK_SIZE = 4;
    public static final int NDEF_OFFSET = 2;
    public static final byte LAST_ADDRESS = 0x0f;

    public static final byte[] CARD_NAME_BYTES = {0, 0x03};
    public static final byte[] SAK_BYTES = {0, 0x3d};

    public static final byte[] VERSION_PREFIX_BYTES = {(byte) 0xe1, 0x10, 0x06, 0x00};

    public static final byte CC_DATA_AREA_SIZE = 6;
    public static final byte FIRST_USER_MEMORY = 4;
    public static final byte LAST_USER_MEMORY = 15;

    public static final byte[] GET_VERSION_COMMAND = {(byte) 0xff, 0, 0, 0, 1, 0x60};

    public static final int[] RESERVED_ADDRESSES = {
            0, 1, 2, 3
    };

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put("kCardTech", TECH_KEY);
        techInfo.put("kCardTechType", TECH_TYPE);
        techInfo.put("kCardTechName", TECH_NAME);
        techInfo.put("kCardTechBlockSize", BLOCK_SIZE);
        techInfo.put("kCardTechNDEFOffset", NDEF_OFFSET);
        techInfo.put("kCardTechLastAddress", LAST_ADDRESS);
        techInfo.put("kCardTechFirstUserMemory", FIRST_USER_MEMORY);
        techInfo.put("kCardTechLastUserMemory", LAST_USER_MEMORY);
        techInfo.put("kCardTechReservedAddress", RESERVED_ADDRESSES);
        return techInfo;
    }

    @Contract("null, _ -> param2")
    public static HashMap<String, Object> fillTechInfoFromCard(MifareTag nfcCard,
                                                               HashMap<String, Object> techInfo) {
        if(nfcCard != null) {
            boolean techDetected = false;
            try {
                // version response: vendor [1], product type [2], major version [4], storage size [6]
                byte[] versionBytes = nfcCard.transmitRaw(GET_VERSION_COMMAND);
                if(versionBytes != null) {
                    byte sizeVal = versionBytes[6];
                    if(versionBytes[1] == 0x04 && versionBytes[2] == 0x04 && versionBytes[4] == 0x01) {
                        switch (sizeVal) {
                            case (byte) 0x0b:
                                NTAG210.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                            case (byte) 0x0e:
                                NTAG212.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                            case (byte) 0x0f:
                                Ntag213.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                            case (byte) 0x11:
                                Ntag215.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                            case (byte) 0x13:
                                Ntag216.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                        }
                    } else if(versionBytes[1] == 0x04 && versionBytes[2] == 0x03 && versionBytes[4] == 0x01) {
                        switch (sizeVal) {
                            case (byte) 0x0b:
                                MifareUltralightEV1v48.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                            case (byte) 0x0e:
                                MifareUltralightEV1v128.fillTechInfo(techInfo);
                                techDetected = true;
                                break;
                        }
                    } else if(versionBytes[1] == 0x04 && versionBytes[2] == 0x04 && versionBytes[4] == 0x03 && sizeVal == 0x0f) {
                            Ntag213TT.fillTechInfo(techInfo);
                            techDetected = true;
                    } else if(versionBytes[1] == 0x04 && versionBytes[2] == 0x04 && versionBytes[4] == 0x02 && sizeVal == 0x0b) {
                            NTAG210Micro.fillTechInfo(techInfo);
                            techDetected = true;
                    }
                }
            } catch(Exception e) {
                ErrorLog.logException(e);
            }
            if(!techDetected) {
                // fall back to the capability container in block 3 and probe readable blocks
                byte[] tagCapabilityContainer = nfcCard.readBlock((byte) 3);
                if(tagCapabilityContainer != null && tagCapabilityContainer.length >= 3 &&
                        tagCapabilityContainer[0] == (byte) 0xe1) {
                    switch (tagCapabilityContainer[2]) {
                        case 0x06:
                            byte[] testNtag210 = nfcCard.readBlock((byte) 16);
                            if(testNtag210 != null)
                                NTAG210.fillTechInfo(techInfo);
                            else
                                fillTechInfo(techInfo);
                            break;
                        case 0x12:
                            byte[] testUltralightC = nfcCard.readBlock((byte) 42);
                            if(testUltralightC != null) {
                                byte[] testNtag213 = nfcCard.readBlock((byte) 44);
                                if(testNtag213 != null)
                                    Ntag213.fillTechInfo(techInfo);
                                else
                                    MifareUltralightC.fillTechInfo(techInfo);
                            } else
                                NTAG203.fillTechInfo(techInfo);
                            break;
                        case 0x10:
                            NTAG212.fillTechInfo(techInfo);
                            break;
                        case 0x3e:
                            Ntag215.fillTechInfo(techInfo);
                            break;
                        case 0x6d:
                        case 0x6f:
                            Ntag216.fillTechInfo(techInfo);
                            break;
                    }
                }
            }
        }
        return techInfo;
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        // lock bits are read from bytes 10 and 11 of the tag memory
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
            }
        } catch(Exception e) {
            ErrorLog.logException(e);
        }
        return conditionId;
    }
}
