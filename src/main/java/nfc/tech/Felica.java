package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class Felica {
    public static final String TECH_KEY = "kTechFelica";
    public static final String TECH_NAME = "Sony Felica";

    public static final byte[] CARD_NAME_BYTES = {0x00, 0x3b};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put("kCardTech", TECH_KEY);
        techInfo.put("kCardTechName", TECH_NAME);
        return techInfo;
    }
}
