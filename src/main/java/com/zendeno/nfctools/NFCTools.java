package com.zendeno.nfctools;

public class NFCTools {

    public static void main(String[] args) {
    }
}
