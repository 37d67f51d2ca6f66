package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class MifarePlusSL14k {
    public static final String TECH_KEY = "kTechMifarePlusSL14k";
    public static final String TECH_NAME = "NXP Mifare Plus SL1 4k";

    public static final byte[] CARD_NAME_BYTES = {0, 0x37};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put("kCardTech", TECH_KEY);
        techInfo.put("kCardTechName", TECH_NAME);
        return techInfo;
    }
}
