package app.ui.dialogs;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.Test;

import app.desktop.settings.StringResolver;
import app.desktop.support.HexValidator;
import app.ui.dialogs.RecordDialogs.RecordType;
import ndef.NdefRecord;
import support.Fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The "Add record" dialogs: each waits for its field, then gives a record of its kind. */
class RecordDialogsTest {

    private static final Map<RecordType, List<String>> VALUES = Map.ofEntries(
            Map.entry(RecordType.TEXT, List.of("Hello")),
            Map.entry(RecordType.URI, List.of("https://www.example.com")),
            Map.entry(RecordType.CUSTOM_URI, List.of("myapp://open")),
            Map.entry(RecordType.MAIL, List.of("name@example.com", "Subject", "Body text")),
            Map.entry(RecordType.TEL, List.of("+33123456789")),
            Map.entry(RecordType.SMS, List.of("+33123456789", "hi")),
            Map.entry(RecordType.GEO, List.of("48.8582", "2.2945")),
            Map.entry(RecordType.ADDRESS, List.of("1 rue de Rivoli, Paris")),
            Map.entry(RecordType.ANDROID_APP, List.of("com.example.app")),
            Map.entry(RecordType.DATA, List.of("text/plain", "some data")),
            Map.entry(RecordType.CONTACT, List.of("Ada Lovelace", "Engines", "Street, London", "+441234", "ada@example.com", "example.com")),
            Map.entry(RecordType.BLUETOOTH, List.of("00:11:22:33:44:55")),
            Map.entry(RecordType.WIFI, List.of("MyNet", "secret")));

    private static final Map<RecordType, NdefRecord.RecordType> KINDS = Map.ofEntries(
            Map.entry(RecordType.TEXT, NdefRecord.RecordType.TEXT),
            Map.entry(RecordType.URI, NdefRecord.RecordType.URI),
            Map.entry(RecordType.CUSTOM_URI, NdefRecord.RecordType.URI),
            Map.entry(RecordType.MAIL, NdefRecord.RecordType.MAIL),
            Map.entry(RecordType.TEL, NdefRecord.RecordType.TEL),
            Map.entry(RecordType.SMS, NdefRecord.RecordType.SMS),
            Map.entry(RecordType.GEO, NdefRecord.RecordType.GEO),
            Map.entry(RecordType.ADDRESS, NdefRecord.RecordType.GEO),
            Map.entry(RecordType.ANDROID_APP, NdefRecord.RecordType.ANDROID_PKG),
            Map.entry(RecordType.DATA, NdefRecord.RecordType.DATA),
            Map.entry(RecordType.CONTACT, NdefRecord.RecordType.VCARD),
            Map.entry(RecordType.BLUETOOTH, NdefRecord.RecordType.BLUETOOTH),
            Map.entry(RecordType.WIFI, NdefRecord.RecordType.WIFI));

    @Test
    @SuppressWarnings("unchecked")
    void eachDialogWaitsForItsFieldThenGivesItsRecord() throws Exception {
        StringResolver.getInstance().setBundle(ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale("en")));
        for (RecordType type : RecordType.values()) {
            Dialog<HashMap<String, Object>> dialog = Fx.call(() -> RecordDialogs.getDialogForRecord(type, null));
            ButtonType ok = dialog.getDialogPane().getButtonTypes().stream()
                    .filter(button -> button.getButtonData() == ButtonData.OK_DONE).findFirst().orElseThrow();
            assertTrue(Fx.call(() -> dialog.getDialogPane().lookupButton(ok).isDisable()), type + " accepts an empty field");

            List<TextInputControl> fields = Fx.fields(dialog.getDialogPane());
            List<String> values = VALUES.get(type);
            for (int i = 0; i < values.size(); i++) {
                final int index = i;
                Fx.run(() -> fields.get(index).setText(values.get(index)));
                if (index == 0 && (type == RecordType.GEO || type == RecordType.DATA)) {
                    assertTrue(Fx.call(() -> dialog.getDialogPane().lookupButton(ok).isDisable()), type + " accepts one of its two fields");
                }
            }
            assertFalse(Fx.call(() -> dialog.getDialogPane().lookupButton(ok).isDisable()), type + " refuses its values");

            HashMap<String, Object> entry = Fx.call(() -> dialog.getResultConverter().call(ok));
            NdefRecord record = (NdefRecord) entry.get("kRecordObject");
            assertEquals(type, entry.get("kRecordSelection"));
            assertEquals(KINDS.get(type), record.getPayloadType(), type.toString());
            assertEquals(record.getPayloadLength(), entry.get("kRecordSize"));
        }
    }

    @Test
    void hexBytesAreTheOnlyDataTheMemoryAndBluetoothDialogsTake() {
        for (String valid : new String[]{"04:A1:B2:C3", "00:11:22:33:44:55", "FF"}) {
            assertTrue(HexValidator.isValid(valid), valid);
        }
        for (String invalid : new String[]{"", "04A1B2C3", "4:A1", "04:a1", "04:A1:", "GG:00", "04 A1"}) {
            assertFalse(HexValidator.isValid(invalid), invalid);
        }
    }
}
