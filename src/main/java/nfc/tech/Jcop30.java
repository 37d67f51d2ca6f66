package nfc.tech;

public class Jcop30 {
    public static final String TECH_KEY = "kTechJcop30";
    public static final String TECH_NAME = "JCOP 30";

    public static final byte[] CARD_NAME_BYTES = {0, 0x3b};
}
