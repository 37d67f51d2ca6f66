package ndef;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import app.desktop.settings.StringResolver;
import app.ndef.json.NdefJsonConverter;
import app.ui.dialogs.RecordDialogs.RecordType;
import ndef.types.BluetoothRecord;
import ndef.types.DataRecord;
import ndef.types.TextRecord;
import ndef.types.UriRecord;
import ndef.types.WifiRecord;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The NDEF rules the read, write and record list jobs rest on. */
class NdefRulesTest {

    @Test
    void encodesAndParsesShortLongAndSeveralRecords() {
        NdefMessage single = new NdefMessage();
        single.addRecord(TextRecord.createRecord("hi"));
        byte[] shortBytes = single.toBytes();
        assertArrayEquals(new byte[]{0x03, 0x09, (byte) 0xD1, 0x01, 0x05, 0x54, 0x02, 0x65, 0x6E, 0x68, 0x69, (byte) 0xFE}, shortBytes);

        NdefMessage several = new NdefMessage();
        several.addRecord(TextRecord.createRecord("hi"));
        several.addRecord(DataRecord.createRecord("text/plain", "z".repeat(300)));
        byte[] bytes = several.toBytes();
        // message over 255 bytes: 3-byte TLV length; the long record has a 4-byte payload length
        int length = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        assertEquals((byte) 0xFF, bytes[1]);
        assertEquals(bytes.length - 5, length);
        assertEquals((byte) 0x91, bytes[4]);
        assertEquals((byte) 0x42, bytes[4 + 9]);

        List<NdefRecord> records = NdefReader.parse(new ByteArrayInputStream(bytes, 4, length)).getRecords();
        assertEquals(2, records.size());
        assertEquals("hi", records.get(0).getValue());
        assertEquals("z".repeat(300), records.get(1).getValue());
        assertEquals(NdefRecord.RecordType.DATA, records.get(1).getPayloadType());
    }

    @Test
    void uriPrefixCodesAndTheKindsOfUriRecords() {
        Object[][] cases = {
                {"https://www.example.com", 2, "example.com", NdefRecord.RecordType.URI},
                {"tel:+33123456789", 5, "+33123456789", NdefRecord.RecordType.TEL},
                {"mailto:a@b.c", 6, "a@b.c", NdefRecord.RecordType.MAIL},
                {"urn:nfc:sn:1", 35, "sn:1", NdefRecord.RecordType.URI},
                {"sms:0612345678?body=hi", 0, "0612345678?body=hi", NdefRecord.RecordType.SMS},
                {"geo:48.85,2.29", 0, "48.85,2.29", NdefRecord.RecordType.GEO},
                {"https://m.facebook.com/page", 4, "m.facebook.com/page", NdefRecord.RecordType.FACEBOOK},
                {"https://notfacebook.com/page", 4, "notfacebook.com/page", NdefRecord.RecordType.URI},
        };
        for (Object[] c : cases) {
            NdefRecord record = UriRecord.createRecord((String) c[0]);
            assertEquals(c[1], (int) record.getPayload()[0], (String) c[0]);
            assertEquals(c[2], record.getValue(), (String) c[0]);
            assertEquals(c[3], record.getPayloadType(), (String) c[0]);
            assertEquals(c[0], new UriRecord(record.getPayload()).getFullUri());
        }
    }

    @Test
    void wifiAndBluetoothPayloadsComeBackAsTheirSettings() {
        StringResolver.getInstance().setBundle(ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale("en")));
        NdefRecord wifi = WifiRecord.createRecord("MyNet", "secret", WifiRecord.AUTH_WPA2_PERSONAL, WifiRecord.ENCRYPT_AES);
        WifiRecord settings = new WifiRecord(wifi.getPayload());
        assertEquals("MyNet", settings.getSsid());
        assertEquals("secret", settings.getNetworkKey());
        assertEquals("WPA2 PERSONAL", settings.getAuthType());
        assertEquals("AES", settings.getEncryptionType());
        HashMap<String, Object> entry = wifi.getRecordMap();
        assertEquals(RecordType.WIFI, entry.get("kRecordSelection"));
        assertEquals("WPA2 Personal", entry.get("kRecordField1"));

        NdefRecord bluetooth = BluetoothRecord.fromMacAddress("00:11:22:33:44:55");
        assertEquals((byte) 0x55, bluetooth.getPayload()[2]);
        assertEquals("00:11:22:33:44:55", bluetooth.getValue());
        assertEquals(RecordType.BLUETOOTH, bluetooth.getRecordMap().get("kRecordSelection"));
    }

    @Test
    void savesAndOpensARecordList() {
        StringResolver.getInstance().setBundle(ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale("en")));
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        list.add(TextRecord.createRecord("Hello tag").getRecordMap());
        list.add(UriRecord.createRecord("sms:0612345678?body=hi").getRecordMap());

        ArrayList<HashMap<String, Object>> opened = NdefJsonConverter.fromJson(NdefJsonConverter.toJson(list));
        assertEquals(2, opened.size());
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.get(i).get("kRecordSelection"), opened.get(i).get("kRecordSelection"));
            assertEquals(list.get(i).get("kRecordDescription"), opened.get(i).get("kRecordDescription"));
            assertEquals(list.get(i).get("kRecordField2"), opened.get(i).get("kRecordField2"));
            assertArrayEquals(((NdefRecord) list.get(i).get("kRecordObject")).getPayload(),
                    ((NdefRecord) opened.get(i).get("kRecordObject")).getPayload());
        }

        // a file that holds no record list opens as nothing, and the window says it cannot open it
        assertTrue(NdefJsonConverter.fromJson("not a record list").isEmpty());
        assertTrue(NdefJsonConverter.fromJson("{\"data\": []}").isEmpty());
    }
}
