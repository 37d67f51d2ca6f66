package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class Felica424k {
    public static final String TECH_KEY = "kTechFelica424k";
    public static final String TECH_NAME = "Sony Felica 424k";

    public static final byte[] CARD_NAME_BYTES = {(byte) 0xf0, 0x12};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put("kCardTech", TECH_KEY);
        techInfo.put("kCardTechName", TECH_NAME);
        return techInfo;
    }
}
