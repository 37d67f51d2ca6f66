package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MifarePlusSL12k {
    public static final String TECH_KEY = "kTechMifarePlusSL12k";
    public static final String TECH_NAME = "NXP Mifare Plus SL1 2k";

    public static final byte[] CARD_NAME_BYTES = {0, 0x36};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put("kCardTech", TECH_KEY);
        techInfo.put("kCardTechName", TECH_NAME);
        return techInfo;
    }
}
