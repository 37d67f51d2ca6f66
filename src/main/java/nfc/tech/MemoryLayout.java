package nfc.tech;

import java.util.Arrays;
import java.util.HashMap;

import app.desktop.settings.StringResolver;
import app.desktop.support.ByteConverter;
import nfc.MifareTag;

/**
 * Tells the tech of a tag and the layout of its memory
 */
public class MemoryLayout {

    // Fill the tech info from the card name bytes of the PC/SC ATR (bytes 13 and 14)
    public static HashMap<String, Object> buildTechInfo(byte[] cardName, MifareTag card) {
        HashMap<String, Object> techInfo = new HashMap<>();

        if (Arrays.equals(cardName, MifareUltralight.CARD_NAME_BYTES)) {
            // the Ultralight family tells its chip through GET_VERSION or its capability container
            MifareUltralight.fillTechInfo(techInfo);
            MifareUltralight.fillTechInfoFromCard(card, techInfo);
        } else if (Arrays.equals(cardName, MifareUltralightC.CARD_NAME_BYTES)) {
            MifareUltralightC.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifareClassic1k.CARD_NAME_BYTES)) {
            MifareClassic1k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifareClassic4k.CARD_NAME_BYTES)) {
            MifareClassic4k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifareMini.CARD_NAME_BYTES)) {
            MifareMini.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifarePlusSL12k.CARD_NAME_BYTES)) {
            MifarePlusSL12k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifarePlusSL14k.CARD_NAME_BYTES)) {
            MifarePlusSL14k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifarePlusSL22k.CARD_NAME_BYTES)) {
            MifarePlusSL22k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, MifarePlusSL24k.CARD_NAME_BYTES)) {
            MifarePlusSL24k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, Felica.CARD_NAME_BYTES)) {
            Felica.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, Felica212k.CARD_NAME_BYTES)) {
            Felica212k.fillTechInfo(techInfo);
        } else if (Arrays.equals(cardName, Felica424k.CARD_NAME_BYTES)) {
            Felica424k.fillTechInfo(techInfo);
        } else {
            techInfo.put("kCardTech", UnknownTech.TECH_KEY);
            techInfo.put("kCardTechName", UnknownTech.NAME);
        }

        return techInfo;
    }

    // Titles of the special blocks, by block address
    public static HashMap<Integer, String> getBlockTitles(MifareTag card) {
        HashMap<Integer, String> titles = new HashMap<>();

        if (MifareClassic1k.TECH_KEY.equals(card.getTech()) || MifareClassic4k.TECH_KEY.equals(card.getTech())) {
            titles.put(0, StringResolver.getString("nfc_title_block_manufacturer"));
            for (int address : MifareClassic4k.RESERVED_ADDRESSES) {
                if (address > 0 && address <= card.getLastAddressUnsigned()) {
                    titles.put(address, StringResolver.getString("nfc_title_block_sector_trailer"));
                }
            }
        } else if (card.isUltralightFamily()) {
            titles.put(0, StringResolver.getString("nfc_title_block_uid"));
            titles.put(1, StringResolver.getString("nfc_title_block_uid"));
            titles.put(2, StringResolver.getString("nfc_title_block_lock"));
            titles.put(3, StringResolver.getString("nfc_title_block_cc"));

            int configPage = getConfigPage(card.getTech());
            if (configPage > 0) {
                if (configPage - 1 > ByteConverter.unsignedValue(card.getLastUserMemory())) {
                    titles.put(configPage - 1, StringResolver.getString("nfc_title_block_dynamic_lock"));
                }
                titles.put(configPage, StringResolver.getString("nfc_title_block_config"));
                titles.put(configPage + 1, StringResolver.getString("nfc_title_block_config"));
                titles.put(configPage + 2, StringResolver.getString("nfc_title_block_password"));
                titles.put(configPage + 3, StringResolver.getString("nfc_title_block_pack"));
            }
        }

        return titles;
    }

    // Access code of a block from the tech of the tag, 0 when the tech does not tell it
    public static int getBlockAccess(MifareTag card, byte[] memory, int block) {
        switch (card.getTech()) {
            case MifareUltralight.TECH_KEY:
                return MifareUltralight.getAccessCondition(memory, block);
            case MifareUltralightC.TECH_KEY:
                return MifareUltralightC.getAccessCondition(memory, block);
            case NTAG203.techId:
                return NTAG203.getAccessCondition(memory, block);
            case NTAG210.techId:
                return NTAG210.getAccessCondition(memory, block);
            case NTAG210Micro.techId:
                return NTAG210Micro.getAccessCondition(memory, block);
            case NTAG212.techId:
                return NTAG212.getAccessCondition(memory, block);
            case Ntag213.techId:
                return Ntag213.getAccessCondition(memory, block);
            case Ntag213TT.techId:
                return Ntag213TT.getAccessCondition(memory, block);
            case Ntag215.techId:
                return Ntag215.getAccessCondition(memory, block);
            case Ntag216.techId:
                return Ntag216.getAccessCondition(memory, block);
            case MifareUltralightEV1v48.techId:
                return MifareUltralightEV1v48.getAccessCondition(memory, block);
            case MifareUltralightEV1v128.techId:
                return MifareUltralightEV1v128.getAccessCondition(memory, block);
            default:
                return 0;
        }
    }

    private static int getConfigPage(String tech) {
        switch (tech) {
            case NTAG210.techId:
                return NTAG210.configPage;
            case NTAG212.techId:
                return NTAG212.configPage;
            case Ntag213.techId:
            case Ntag213TT.techId:
                return Ntag213.configPage;
            case Ntag215.techId:
                return Ntag215.configPage;
            case Ntag216.techId:
                return Ntag216.configPage;
            case MifareUltralightEV1v48.techId:
                return MifareUltralightEV1v48.configPage;
            case MifareUltralightEV1v128.techId:
                return MifareUltralightEV1v128.configPage;
            default:
                return 0;
        }
    }
}
