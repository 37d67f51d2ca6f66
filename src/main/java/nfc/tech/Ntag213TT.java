package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

// ---------------------------------------------------------------------------------
//
// Chip NXP Mifare Ultralight - NTAG 213 TT: the memory of the NTAG 213
//
// ---------------------------------------------------------------------------------

public class Ntag213TT extends Ntag213 {

    // Tech informations
    public static final String techId = "kTechNTAG213TT";
    public static final String techName = "NXP Mifare Ultralight - NTAG213 TT";

    // Fill NFC tech info
    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull final HashMap<String, Object> techInfo) {

        Ntag213.fillTechInfo(techInfo);
        techInfo.put("kCardTech", techId);
        techInfo.put("kCardTechName", techName);

        return techInfo;
    }
}
