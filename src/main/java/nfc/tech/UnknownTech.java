package nfc.tech;

public class UnknownTech {
    public static final String TECH_KEY = "kTechUnknown";
    public static final String NAME = "Unknown";
    public static final String EMPTY_NAME = "";
    public static final byte TYPE_CODE = (byte) 0xff;
    public static final int PRIORITY = 4;
}
