package com.zendeno.nfctools;

public class NFCTools {

    public static void main(String[] args) {
        // A launcher that does not extend Application lets JavaFX start from the class path
        NFCToolsGUI.main(args);
    }
}
