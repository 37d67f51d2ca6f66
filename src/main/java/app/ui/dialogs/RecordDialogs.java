/*
 * Builds one modal JavaFX dialog for each kind of NDEF record, plus the icon and the
 * title-and-description node that show a stored record in a list. getDialogForRecord uses the
 * RecordType to pick a factory. Each factory lays out a GridPane of inputs and keeps OK disabled
 * until its own rule on those inputs holds. It refills the inputs from a result map when one is
 * given and installs a result converter. On OK the converter builds the NdefRecord and returns a
 * map of the type, a display description, the record, its payload length and the raw inputs under
 * kRecordField keys, so that map can be passed back in to reopen the dialog with the same inputs.
 */
package app.ui.dialogs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import ndef.NdefRecord;
import ndef.types.BluetoothRecord;
import ndef.types.DataRecord;
import ndef.types.ExternalRecord;
import ndef.types.TextRecord;
import ndef.types.UriRecord;
import ndef.types.VCardRecord;
import ndef.types.WifiRecord;
import app.desktop.settings.StringResolver;
import app.desktop.support.HexValidator;
import app.desktop.support.UiHelper;

/**
 * Holds only static methods and no state. Every dialog keeps its controls as locals captured by
 * its lambdas, so each call builds an independent dialog that shares nothing with earlier ones.
 */
public class RecordDialogs {

    /**
     * Each constant selects one factory in getDialogForRecord, one icon file in getItemNodeImage
     * and one title key in getItemNode. It is also stored under kRecordSelection, so a caller can
     * tell which dialog produced a map. A new constant needs a case in all three switches, or it
     * falls to their default branches.
     */
    public enum RecordType {
        TEXT,
        URI,
        /**
         * Unlike URI, this kind offers no prefix list; the whole URI is typed into one field.
         */
        CUSTOM_URI,
        MAIL,
        TEL,
        SMS,
        GEO,
        ADDRESS,
        ANDROID_APP,
        DATA,
        CONTACT,
        BLUETOOTH,
        WIFI
    }

    /*
      Dialogs return a hashmap with the keys:
        { kRecordSelection, kRecordDescription, kRecordObject, kRecordSize,
          kRecordField1, kRecordField2, kRecordField3, kRecordField4, kRecordField5, kRecordField6 }
        not every record type sets all the field keys
     */

    public static Dialog<HashMap<String, Object>> getDialogForRecord(RecordType selection) {
        // Delegates with a null map, so the dialog opens with empty inputs and OK disabled.
        return getDialogForRecord(selection, null);
    }

    /**
     * Returns null only from the default branch. Each of the 13 constants has a case, so that
     * branch is reached only if a constant is added without one. A null selection makes the switch
     * throw NullPointerException before any case runs. existingMap may be null, because each
     * factory checks it before reading keys.
     */
    @Nullable
    public static Dialog<HashMap<String, Object>> getDialogForRecord(@NotNull RecordType selection, HashMap<String, Object> existingMap) {

        // switch on record selection
        switch (selection) {
            case TEXT:
                return RecordDialogs.createTextDialog(existingMap);
            case URI:
                return RecordDialogs.createUriDialog(existingMap);
            case CUSTOM_URI:
                return RecordDialogs.createCustomUriDialog(existingMap);
            case MAIL:
                return RecordDialogs.createMailDialog(existingMap);
            case TEL:
                return RecordDialogs.createTelDialog(existingMap);
            case SMS:
                return RecordDialogs.createSmsDialog(existingMap);
            case GEO:
                return RecordDialogs.createGeoDialog(existingMap);
            case ADDRESS:
                return RecordDialogs.createAddressDialog(existingMap);
            case ANDROID_APP:
                return RecordDialogs.createAppDialog(existingMap);
            case DATA:
                return RecordDialogs.createDataDialog(existingMap);
            case CONTACT:
                return RecordDialogs.createContactDialog(existingMap);
            case BLUETOOTH:
                return RecordDialogs.createBluetoothDialog(existingMap);
            case WIFI:
                return RecordDialogs.createWifiDialog(existingMap);
            default:
                return null;
        }

    }

    // -------------------------------------------------------
    // Record dialogs
    // -------------------------------------------------------

    public static Dialog<HashMap<String, Object>> createTextDialog(HashMap<String, Object> existingMap) {
        // The multi-line input for a text record. OK stays disabled until the text holds a
        // non-blank character, but the text is stored untrimmed, so leading or trailing spaces and
        // line breaks reach both the record and the description.
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_text"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_text.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        // Cancel is the built-in type and OK is a new ButtonType made for this dialog alone. The
        // result converter compares against this exact instance, so it must keep using the same
        // object.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // The top inset of 20 leaves extra room under the header; the other sides use 10, the same
        // as the gaps between cells.
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextArea mText = new TextArea();
        mText.setPromptText(StringResolver.getString("record_label_hint_text"));
        // A preferred height of one row keeps the dialog compact, while the area still accepts
        // line breaks and grows its content.
        mText.setPrefRowCount(1);
        mText.setPrefColumnCount(20);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_title_text")), 0, 0);
        grid.add(mText, 1, 0);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        // lookupButton finds the button only after its type has been added to the pane, which is
        // why this step comes after the addAll above. OK starts disabled to match the empty input,
        // because the listener fires only on later changes.
        okButtonNode.setDisable(true);
        // The listener is registered before the prefill below, so setting the saved text fires it
        // and enables OK. If the prefill moved above this line, a saved non-blank text would open
        // with OK still disabled.
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                // The cast expects a String under this key, which is what this dialog's converter
                // stores. A map produced by a different factory may hold another type here.
                mText.setText((String) existingMap.get("kRecordField1"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            // The dialog calls this with the button that closed it. Only the OK instance builds a
            // result. Cancel, or closing the window, returns null, which showAndWait reports as an
            // empty Optional.
            if (dialogButton == okButton) {

                // Get text from dialog
                String text = mText.getText();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // kRecordSize is read from the built record rather than from the text length, so
                // it reflects the payload the record type actually encodes.
                NdefRecord record = TextRecord.createRecord(text);
                returnHashMap.put("kRecordSelection", RecordType.TEXT);
                returnHashMap.put("kRecordDescription", text);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                // Field1 holds the raw input, so handing this map back as existingMap refills the
                // same text.
                returnHashMap.put("kRecordField1", text);

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Builds a URI record from a chosen prefix plus a typed remainder. The two parts are stored
     * apart, so reopening the dialog restores both controls.
     */
    public static Dialog<HashMap<String, Object>> createUriDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_uri"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_uri.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(UriRecord.URI_PREFIXES));
        // The first entry of UriRecord.URI_PREFIXES is preselected, so that array must not be
        // empty.
        choiceBox.setValue(UriRecord.URI_PREFIXES[0]);
        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("record_hint_uri"));
        mText.setPrefWidth(300);

        // Add components to dialog
        grid.add(choiceBox, 0, 0);
        // No labels are added here: the choice box takes row 0 and the text field row 1, both in
        // column 0.
        grid.add(mText, 0, 1);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        // The prefix plays no part in the rule; OK depends only on whether the typed part is
        // blank.
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                // setValue takes the stored Object as it is. That object is whatever getValue
                // returned when OK was pressed, and it may be null.
                choiceBox.setValue(existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                mText.setText((String) existingMap.get("kRecordField2"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                // Get text from dialog
                String uri = mText.getText();
                // With no prefix selected, the typed text alone becomes the whole URI. Otherwise
                // the prefix is placed in front: prefix "ab:" and text "cd" give "ab:cd", which
                // becomes both the record's URI and the description.
                if (choiceBox.getValue() != null) {
                    uri = choiceBox.getValue() + uri;
                }

                HashMap<String, Object> returnHashMap = new HashMap<>();
                NdefRecord record = UriRecord.createRecord(uri);
                returnHashMap.put("kRecordSelection", RecordType.URI);
                returnHashMap.put("kRecordDescription", uri);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                // Field1 may be null when no prefix was chosen, and Field2 is the remainder
                // without the prefix, the same split that the prefill reads back.
                returnHashMap.put("kRecordField1", choiceBox.getValue());
                returnHashMap.put("kRecordField2", mText.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Same layout as the text dialog, but with a one-line field. The whole string goes to
     * UriRecord.createRecord with no prefix added.
     */
    public static Dialog<HashMap<String, Object>> createCustomUriDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_custom_uri"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_uri_custom.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("record_label_hint_custom_uri"));
        mText.setPrefWidth(200);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_title_custom_uri")), 0, 0);
        grid.add(mText, 1, 0);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mText.setText((String) existingMap.get("kRecordField1"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String text = mText.getText();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // Nothing here checks that the string is a URI; any non-blank text reaches the
                // record as typed.
                NdefRecord record = UriRecord.createRecord(text);
                returnHashMap.put("kRecordSelection", RecordType.CUSTOM_URI);
                returnHashMap.put("kRecordDescription", text);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mText.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Builds a mailto: URI from a recipient, a subject and a message, where only the recipient is
     * required.
     */
    public static Dialog<HashMap<String, Object>> createMailDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_mail"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_mail.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mTextTo = new TextField();
        mTextTo.setPromptText(StringResolver.getString("record_label_to_hint_mail"));
        mTextTo.setPrefWidth(300);

        TextField mTextObject = new TextField();
        mTextObject.setPromptText(StringResolver.getString("record_label_object_hint_mail"));
        mTextObject.setPrefWidth(300);

        TextField mTextMessage = new TextField();
        mTextMessage.setPromptText(StringResolver.getString("record_label_message_hint_mail"));
        mTextMessage.setPrefWidth(300);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_to_title_mail")), 0, 0);
        grid.add(mTextTo, 1, 0);
        grid.add(new Label(StringResolver.getString("record_label_object_title_mail")), 0, 1);
        grid.add(mTextObject, 1, 1);
        grid.add(new Label(StringResolver.getString("record_label_message_title_mail")), 0, 2);
        grid.add(mTextMessage, 1, 2);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        // Only the recipient drives the OK state, so the subject and message may stay empty.
        mTextTo.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mTextTo.setText((String) existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                mTextObject.setText((String) existingMap.get("kRecordField2"));
            }
            if (existingMap.containsKey("kRecordField3")) {
                mTextMessage.setText((String) existingMap.get("kRecordField3"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String mTo = mTextTo.getText();
                String mObject = mTextObject.getText();
                String mMessage = mTextMessage.getText();

                // sep starts as "?" for the first query parameter and becomes "&" once a subject
                // is added, so the body joins with "&" only after a subject. Example: To "x",
                // subject "Hi" and message "See you" give "mailto:x?subject=Hi&body=See+you". With
                // no subject, the same message gives "mailto:x?body=See+you".
                String mailto = "mailto:" + mTo;
                String sep = "?";
                // The description starts with the recipient and adds the subject and the message
                // on their own lines when they are present.
                String mDescription = mTo;

                // This test does not trim, so a subject of only spaces is still added, encoded as
                // "+" signs.
                if (!mObject.isEmpty()) {
                    mDescription += "\n" + mObject;
                    // URLEncoder uses form encoding: spaces become "+", and characters such as "&"
                    // or "=" become percent escapes, so a subject cannot split the query into
                    // extra parameters.
                    mailto += sep + "subject=" + URLEncoder.encode(mObject, StandardCharsets.UTF_8);
                    sep = "&";
                }

                if (!mMessage.isEmpty()) {
                    mDescription += "\n" + mMessage;
                    mailto += sep + "body=" + URLEncoder.encode(mMessage, StandardCharsets.UTF_8);
                }

                HashMap<String, Object> returnHashMap = new HashMap<>();
                NdefRecord record = UriRecord.createRecord(mailto);
                returnHashMap.put("kRecordSelection", RecordType.MAIL);
                returnHashMap.put("kRecordDescription", mDescription);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                // The raw, unencoded texts are kept, so reopening shows what was typed rather than
                // the encoded URI.
                returnHashMap.put("kRecordField1", mTextTo.getText());
                returnHashMap.put("kRecordField2", mTextObject.getText());
                returnHashMap.put("kRecordField3", mTextMessage.getText());

                return returnHashMap;
            }
            return null;
        });

        return dialog;

    }

    /**
     * A one-field dialog that produces a tel: URI from the typed number.
     */
    public static Dialog<HashMap<String, Object>> createTelDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_tel"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_tel.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("record_label_hint_tel"));
        mText.setPrefWidth(200);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_title_tel")), 0, 0);
        grid.add(mText, 1, 0);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mText.setText((String) existingMap.get("kRecordField1"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String number = mText.getText();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // The number is appended after "tel:" exactly as typed, with no encoding or format
                // check; "123 45" gives "tel:123 45".
                NdefRecord record = UriRecord.createRecord("tel:" + number);
                returnHashMap.put("kRecordSelection", RecordType.TEL);
                // The description shows the number without the scheme.
                returnHashMap.put("kRecordDescription", number);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mText.getText());

                return returnHashMap;
            }
            return null;
        });

        return dialog;

    }

    /**
     * Builds an sms: URI from a required recipient and an optional message.
     */
    public static Dialog<HashMap<String, Object>> createSmsDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_sms"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_sms.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mTextTo = new TextField();
        mTextTo.setPromptText(StringResolver.getString("record_label_to_hint_sms"));
        mTextTo.setPrefWidth(300);

        TextField mTextMessage = new TextField();
        mTextMessage.setPromptText(StringResolver.getString("record_label_message_hint_sms"));
        mTextMessage.setPrefWidth(300);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_to_title_sms")), 0, 0);
        grid.add(mTextTo, 1, 0);
        grid.add(new Label(StringResolver.getString("record_label_message_title_sms")), 0, 1);
        grid.add(mTextMessage, 1, 1);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        mTextTo.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mTextTo.setText((String) existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                mTextMessage.setText((String) existingMap.get("kRecordField2"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String mTo = mTextTo.getText();
                String mMessage = mTextMessage.getText();

                // Example: To "123" and message "hi" give "sms:123?body=hi" and the description
                // "123\nhi". An empty message leaves just "sms:123". The message is appended as
                // typed.
                String smsto = "sms:" + mTo;
                String mDescription = mTo;

                // As in the mail dialog, this test does not trim, so a message of only spaces
                // still adds the body parameter.
                if (!mMessage.isEmpty()) {
                    mDescription += "\n" + mMessage;
                    smsto += "?body=" + mMessage;
                }

                HashMap<String, Object> returnHashMap = new HashMap<>();
                NdefRecord record = UriRecord.createRecord(smsto);
                returnHashMap.put("kRecordSelection", RecordType.SMS);
                returnHashMap.put("kRecordDescription", mDescription);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mTextTo.getText());
                returnHashMap.put("kRecordField2", mTextMessage.getText());

                return returnHashMap;
            }
            return null;
        });

        return dialog;

    }

    /**
     * Two fields, both required, joined into a geo: URI.
     */
    public static Dialog<HashMap<String, Object>> createGeoDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_geo"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_geo.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mLat = new TextField();
        mLat.setPromptText(StringResolver.getString("record_label_lat_hint_geo"));
        mLat.setPrefWidth(300);

        TextField mLng = new TextField();
        mLng.setPromptText(StringResolver.getString("record_label_lng_hint_geo"));
        mLng.setPrefWidth(300);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_lat_title_geo")), 0, 0);
        grid.add(mLat, 1, 0);
        grid.add(new Label(StringResolver.getString("record_label_lng_title_geo")), 0, 1);
        grid.add(mLng, 1, 1);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        // Each field's listener also reads the other field's current text, so OK is enabled only
        // when both are non-blank, whichever field changed last. During prefill, setting the
        // latitude fires while the longitude is still empty and keeps OK disabled; setting the
        // longitude then enables it.
        mLat.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty() || mLng.getText().trim().isEmpty()));
        mLng.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty() || mLat.getText().trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mLat.setText((String) existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                mLng.setText((String) existingMap.get("kRecordField2"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String myLat = mLat.getText();
                String myLng = mLng.getText();
                String mDescription = myLat + "," + myLng;
                // No numeric check is made; the two texts are joined with a comma as typed.
                // Latitude "1.5" and longitude "2.5" give "geo:1.5,2.5" and the description
                // "1.5,2.5".
                String mLocation = "geo:" + myLat + "," + myLng;

                HashMap<String, Object> returnHashMap = new HashMap<>();
                NdefRecord record = UriRecord.createRecord(mLocation);
                returnHashMap.put("kRecordSelection", RecordType.GEO);
                returnHashMap.put("kRecordDescription", mDescription);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mLat.getText());
                returnHashMap.put("kRecordField2", mLng.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Takes a free-text location and encodes it as a query on a geo: URI.
     */
    public static Dialog<HashMap<String, Object>> createAddressDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_address"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_address.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("record_label_hint_address"));
        mText.setPrefWidth(200);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_title_address")), 0, 0);
        grid.add(mText, 1, 0);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mText.setText((String) existingMap.get("kRecordField1"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String address = mText.getText();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // The address is form-encoded into the q parameter behind fixed 0,0 coordinates,
                // so "x y" becomes "geo:0,0?q=x+y".
                NdefRecord record = UriRecord.createRecord("geo:0,0?q=" + URLEncoder.encode(address, StandardCharsets.UTF_8));
                returnHashMap.put("kRecordSelection", RecordType.ADDRESS);
                // The description and Field1 keep the unencoded text.
                returnHashMap.put("kRecordDescription", address);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mText.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Takes one field and passes it to ExternalRecord, using ExternalRecord.ANDROID_PACKAGE_TYPE
     * as the external type.
     */
    public static Dialog<HashMap<String, Object>> createAppDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_app"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_app.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("record_label_hint_app"));
        mText.setPrefWidth(200);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_title_app")), 0, 0);
        grid.add(mText, 1, 0);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mText.setText((String) existingMap.get("kRecordField1"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String androidPackage = mText.getText();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // The text is passed exactly as typed; no format check happens in this dialog.
                NdefRecord record = ExternalRecord.createRecord(ExternalRecord.ANDROID_PACKAGE_TYPE, androidPackage);
                returnHashMap.put("kRecordSelection", RecordType.ANDROID_APP);
                returnHashMap.put("kRecordDescription", androidPackage);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mText.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Builds a record typed by a content type, with a body of text. Both fields are required.
     */
    public static Dialog<HashMap<String, Object>> createDataDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_data"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_data.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mContentType = new TextField();
        mContentType.setPromptText(StringResolver.getString("record_label_content_type_hint_data"));
        mContentType.setPrefWidth(300);

        TextArea mData = new TextArea();
        mData.setPrefRowCount(6);
        mData.setPrefColumnCount(20);
        mData.setPromptText(StringResolver.getString("record_label_data_hint_data"));

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_label_content_type_title_data")), 0, 0);
        grid.add(mContentType, 1, 0);
        grid.add(new Label(StringResolver.getString("record_label_data_title_data")), 0, 1);
        grid.add(mData, 1, 1);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        // Paired listeners, as in the geo dialog: each one checks the other field, so both the
        // type and the data must be non-blank.
        mContentType.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty() || mData.getText().trim().isEmpty()));
        mData.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty() || mContentType.getText().trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mContentType.setText((String) existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                mData.setText((String) existingMap.get("kRecordField2"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String myContentType = mContentType.getText();
                String myData = mData.getText();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // Both strings go to DataRecord.createRecord as typed. How the data text becomes
                // payload bytes is decided inside that call.
                NdefRecord record = DataRecord.createRecord(myContentType, myData);
                returnHashMap.put("kRecordSelection", RecordType.DATA);
                // Type "text/plain" and data "abc" give the description "text/plain\nabc".
                returnHashMap.put("kRecordDescription", myContentType + "\n" + myData);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                returnHashMap.put("kRecordField1", mContentType.getText());
                returnHashMap.put("kRecordField2", mData.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Builds vCard 3.0 text from six fields and wraps it in a record of type
     * VCardRecord.VCARD_MIME. A name plus at least one of address, phone, mail or website is
     * required; the company is optional.
     */
    public static Dialog<HashMap<String, Object>> createContactDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_contact"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_contact.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mTextName = new TextField();
        mTextName.setPromptText(StringResolver.getString("record_name_hint_contact"));
        mTextName.setPrefWidth(300);

        TextField mTextCompany = new TextField();
        mTextCompany.setPromptText(StringResolver.getString("record_company_hint_contact"));
        mTextCompany.setPrefWidth(300);

        TextField mTextAddress = new TextField();
        mTextAddress.setPromptText(StringResolver.getString("record_address_hint_contact"));
        mTextAddress.setPrefWidth(300);

        TextField mTextPhone = new TextField();
        mTextPhone.setPromptText(StringResolver.getString("record_phone_hint_contact"));
        mTextPhone.setPrefWidth(300);

        TextField mTextMail = new TextField();
        mTextMail.setPromptText(StringResolver.getString("record_mail_hint_contact"));
        mTextMail.setPrefWidth(300);

        TextField mTextWebsite = new TextField();
        mTextWebsite.setPromptText(StringResolver.getString("record_website_hint_contact"));
        mTextWebsite.setPrefWidth(300);

        // rowIndex advances after each label and field pair, so rows 0 to 5 hold name, company,
        // address, phone, mail and website in that order.
        int rowIndex = 0;

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_name_title_contact")), 0, rowIndex);
        grid.add(mTextName, 1, rowIndex);
        rowIndex++;

        grid.add(new Label(StringResolver.getString("record_company_title_contact")), 0, rowIndex);
        grid.add(mTextCompany, 1, rowIndex);
        rowIndex++;

        grid.add(new Label(StringResolver.getString("record_address_title_contact")), 0, rowIndex);
        grid.add(mTextAddress, 1, rowIndex);
        rowIndex++;

        grid.add(new Label(StringResolver.getString("record_phone_title_contact")), 0, rowIndex);
        grid.add(mTextPhone, 1, rowIndex);
        rowIndex++;

        grid.add(new Label(StringResolver.getString("record_mail_title_contact")), 0, rowIndex);
        grid.add(mTextMail, 1, rowIndex);
        rowIndex++;

        grid.add(new Label(StringResolver.getString("record_website_title_contact")), 0, rowIndex);
        grid.add(mTextWebsite, 1, rowIndex);

        // Disable OK button conditionally based on dialog contents
        // (here unless a name and at least one contact field are set)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);

        // One listener is shared by five fields. It ignores the values it is given and reads every
        // field again, so a change to any of them re-evaluates the whole rule.
        ChangeListener mListener = (observable, oldValue, newValue) -> {
            boolean isDisable = true;

            String name = mTextName.getText();
            // The name must hold a non-blank character first; without one, OK stays disabled
            // whatever the other fields hold.
            if (!name.trim().isEmpty()) {

                String address = mTextAddress.getText().trim();
                String phone = mTextPhone.getText().trim();
                String mail = mTextMail.getText().trim();
                String website = mTextWebsite.getText().trim();

                // Enable the button when at least one of these fields is set
                if (!(address.isEmpty() && phone.isEmpty() && website.isEmpty() && mail.isEmpty())) {
                    isDisable = false;
                }

            }
            okButtonNode.setDisable(isDisable);

        };

        // The company field gets no listener, because it never affects the rule. All five
        // listeners are added before the prefill, so restoring a saved contact that met the rule
        // enables OK.
        mTextName.textProperty().addListener(mListener);
        mTextAddress.textProperty().addListener(mListener);
        mTextPhone.textProperty().addListener(mListener);
        mTextWebsite.textProperty().addListener(mListener);
        mTextMail.textProperty().addListener(mListener);

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                mTextName.setText((String) existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                mTextCompany.setText((String) existingMap.get("kRecordField2"));
            }
            if (existingMap.containsKey("kRecordField3")) {
                mTextAddress.setText((String) existingMap.get("kRecordField3"));
            }
            if (existingMap.containsKey("kRecordField4")) {
                mTextPhone.setText((String) existingMap.get("kRecordField4"));
            }
            if (existingMap.containsKey("kRecordField5")) {
                mTextMail.setText((String) existingMap.get("kRecordField5"));
            }
            if (existingMap.containsKey("kRecordField6")) {
                mTextWebsite.setText((String) existingMap.get("kRecordField6"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                String mContactName = mTextName.getText();
                String mCompany = mTextCompany.getText();
                String mAddress = mTextAddress.getText();
                String mTel = mTextPhone.getText();
                String mMail = mTextMail.getText();
                String mWebsite = mTextWebsite.getText();
                String mVcard = "";
                String mDescription = "";

                // The lines are joined with "\n", and the text ends with END:VCARD with no newline
                // after it. Example: name "A" and phone "1" give
                // "BEGIN:VCARD\nVERSION:3.0\nFN:A\nTEL:1\nEND:VCARD" and the description "A\n1\n".
                mVcard += "BEGIN:VCARD\n";
                mVcard += "VERSION:3.0\n";
                mVcard += "FN:" + mContactName + "\n";

                // The name is always the first line of the description; each optional field is
                // added only when its untrimmed text is non-empty.
                mDescription += mContactName + "\n";

                if (!mCompany.isEmpty()) {
                    mVcard += "ORG:" + mCompany + "\n";
                    mDescription += mCompany + "\n";
                }

                if (!mAddress.isEmpty()) {
                    // Commas and semicolons are escaped with a backslash, because they separate
                    // components in a vCard ADR value, so "a,b;c" becomes "a\,b\;c". The text goes
                    // into the third component after two empty ones, which vCard 3.0 defines as
                    // the street.
                    String formattedAddress = mAddress.replace(",", "\\,").replace(";", "\\;");
                    mVcard += "ADR:;;" + formattedAddress + ";;;;;\n";
                    mDescription += mAddress + "\n";
                }

                // Phone, mail and website are written into their vCard lines as typed, without
                // escaping.
                if (!mTel.isEmpty()) {
                    mVcard += "TEL:" + mTel + "\n";
                    mDescription += mTel + "\n";
                }

                if (!mMail.isEmpty()) {
                    mVcard += "EMAIL:" + mMail + "\n";
                    mDescription += mMail + "\n";
                }

                if (!mWebsite.isEmpty()) {
                    mVcard += "URL:" + mWebsite + "\n";
                    // Unlike the earlier lines, the website gets no trailing newline, so the
                    // description ends with a newline unless a website was given.
                    mDescription += mWebsite;
                }

                mVcard += "END:VCARD";

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // Only the MIME constant comes from VCardRecord; the record itself is made by
                // DataRecord from the assembled vCard text.
                NdefRecord record = DataRecord.createRecord(VCardRecord.VCARD_MIME, mVcard);
                returnHashMap.put("kRecordSelection", RecordType.CONTACT);
                returnHashMap.put("kRecordDescription", mDescription);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                // The six raw texts are stored in the same field order that the prefill reads,
                // including an empty company.
                returnHashMap.put("kRecordField1", mTextName.getText());
                returnHashMap.put("kRecordField2", mTextCompany.getText());
                returnHashMap.put("kRecordField3", mTextAddress.getText());
                returnHashMap.put("kRecordField4", mTextPhone.getText());
                returnHashMap.put("kRecordField5", mTextMail.getText());
                returnHashMap.put("kRecordField6", mTextWebsite.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;
    }

    /**
     * Builds a Bluetooth record from a MAC address. Here OK depends on the address passing
     * validation, not just on the field being non-empty.
     */
    public static Dialog<HashMap<String, Object>> createBluetoothDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_bluetooth"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_bluetooth.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("record_mac_hint_bluetooth"));
        mText.setPrefWidth(200);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_mac_title_bluetooth")), 0, 0);
        grid.add(mText, 1, 0);

        // Disable OK button conditionally based on dialog contents
        // (here if the MAC address is not valid)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        // The text is upper-cased before HexValidator.isValid, so lower-case hex digits pass the
        // same check as upper-case ones.
        mText.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(!HexValidator.isValid(newValue.toUpperCase())));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                // The prefill fires the validator, so a saved address that passed before enables
                // OK again.
                mText.setText((String) existingMap.get("kRecordField1"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                // The same upper-casing is applied here, so the record and the description use the
                // form that passed validation.
                String macAddress = mText.getText().toUpperCase();

                HashMap<String, Object> returnHashMap = new HashMap<>();
                NdefRecord record = BluetoothRecord.fromMacAddress(macAddress);
                returnHashMap.put("kRecordSelection", RecordType.BLUETOOTH);
                returnHashMap.put("kRecordDescription", macAddress);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                // Field1 keeps the text as typed, not upper-cased, so reopening shows the original
                // letter case.
                returnHashMap.put("kRecordField1", mText.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }

    /**
     * Builds a Wi-Fi record from the authentication and encryption choices, the SSID and the
     * password. The choice boxes show localized labels, so the converter maps each label back to a
     * WifiRecord byte-array constant by comparing it with each resolved label.
     */
    public static Dialog<HashMap<String, Object>> createWifiDialog(HashMap<String, Object> existingMap) {
        Dialog<HashMap<String, Object>> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_add_record"));
        dialog.setHeaderText(StringResolver.getString("record_header_wifi"));
        dialog.setGraphic(UiHelper.loadIcon("nfc_type_wifi.png"));

        // Set button types
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        // Create grid of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Components
        ArrayList<String> list = new ArrayList<>();
        // Labels are resolved from the resource keys in array order. The converter resolves the
        // same keys again and compares text, so the mapping to constants follows the key index.
        for (String key : WifiRecord.AUTH_RESOURCE_KEYS) {
            list.add(StringResolver.getString(key));
        }
        ChoiceBox choiceBoxAuth = new ChoiceBox(FXCollections.observableArrayList(list));
        // The first label is preselected; list.get(0) throws IndexOutOfBoundsException if
        // AUTH_RESOURCE_KEYS is empty, and the same holds for the encryption list below.
        choiceBoxAuth.setValue(list.get(0));

        ArrayList<String> list2 = new ArrayList<>();
        for (String key : WifiRecord.ENCRYPT_RESOURCE_KEYS) {
            list2.add(StringResolver.getString(key));
        }
        ChoiceBox choiceBoxEncrypt = new ChoiceBox(FXCollections.observableArrayList(list2));
        choiceBoxEncrypt.setValue(list2.get(0));

        TextField mTextSSID = new TextField();
        mTextSSID.setPromptText(StringResolver.getString("record_ssid_hint_wifi"));
        mTextSSID.setPrefWidth(300);

        TextField mTextPassword = new TextField();
        mTextPassword.setPromptText(StringResolver.getString("record_password_hint_wifi"));
        mTextPassword.setPrefWidth(300);

        // Add components to dialog
        grid.add(new Label(StringResolver.getString("record_auth_title_wifi")), 0, 0);
        grid.add(choiceBoxAuth, 1, 0);
        grid.add(new Label(StringResolver.getString("record_encrypt_title_wifi")), 0, 1);
        grid.add(choiceBoxEncrypt, 1, 1);
        grid.add(new Label(StringResolver.getString("record_ssid_title_wifi")), 0, 2);
        grid.add(mTextSSID, 1, 2);
        grid.add(new Label(StringResolver.getString("record_password_title_wifi")), 0, 3);
        grid.add(mTextPassword, 1, 3);

        // Disable OK button conditionally based on dialog contents
        // (here if text content length == 0)
        final Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);
        // Only the SSID is required; the password and both choices are not part of the rule.
        mTextSSID.textProperty().addListener((observable, oldValue, newValue) -> okButtonNode.setDisable(newValue.trim().isEmpty()));

        // Set existing dialog content
        if (existingMap != null) {
            if (existingMap.containsKey("kRecordField1")) {
                // The saved value is the label string that was shown when OK was pressed, and it
                // is restored as it is.
                choiceBoxAuth.setValue(existingMap.get("kRecordField1"));
            }
            if (existingMap.containsKey("kRecordField2")) {
                choiceBoxEncrypt.setValue(existingMap.get("kRecordField2"));
            }
            if (existingMap.containsKey("kRecordField3")) {
                mTextSSID.setText((String) existingMap.get("kRecordField3"));
            }
            if (existingMap.containsKey("kRecordField4")) {
                mTextPassword.setText((String) existingMap.get("kRecordField4"));
            }
        }

        // Set dialog content
        dialog.getDialogPane().setContent(grid);

        // Set result converter
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {

                // The casts hold because the boxes were filled only with String labels from
                // StringResolver.
                String mAuthType = (String) choiceBoxAuth.getValue();
                String mEncType = (String) choiceBoxEncrypt.getValue();

                byte[] auth;
                // Labels are compared, not positions. The chain resolves each key again and takes
                // the first match, testing auth keys 0 to 6 in order. Example: if the box shows
                // the label for key 1, the first test fails, the second matches, and auth becomes
                // AUTH_WPA_PERSONAL. If two keys resolve to the same text, the lower index wins.
                if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[0]))) {
                    auth = WifiRecord.AUTH_OPEN;
                } else if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[1]))) {
                    auth = WifiRecord.AUTH_WPA_PERSONAL;
                } else if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[2]))) {
                    auth = WifiRecord.AUTH_SHARED;
                } else if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[3]))) {
                    auth = WifiRecord.AUTH_WPA_ENTERPRISE;
                } else if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[4]))) {
                    auth = WifiRecord.AUTH_WPA2_ENTERPRISE;
                } else if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[5]))) {
                    auth = WifiRecord.AUTH_WPA2_PERSONAL;
                } else if (mAuthType.equals(StringResolver.getString(WifiRecord.AUTH_RESOURCE_KEYS[6]))) {
                    auth = WifiRecord.AUTH_WPA_WPA2_PERSONAL;
                } else {
                    // A label that matches no key falls back to AUTH_WPA_WPA2_PERSONAL, the same
                    // constant chosen for index 6.
                    auth = WifiRecord.AUTH_WPA_WPA2_PERSONAL;
                }

                byte[] encrypt;
                // The same label-to-constant mapping is used for encryption, over keys 0 to 4 in
                // order.
                if (mEncType.equals(StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[0]))) {
                    encrypt = WifiRecord.ENCRYPT_NONE;
                } else if (mEncType.equals(StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[1]))) {
                    encrypt = WifiRecord.ENCRYPT_WEP;
                } else if (mEncType.equals(StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[2]))) {
                    encrypt = WifiRecord.ENCRYPT_TKIP;
                } else if (mEncType.equals(StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[3]))) {
                    encrypt = WifiRecord.ENCRYPT_AES;
                } else if (mEncType.equals(StringResolver.getString(WifiRecord.ENCRYPT_RESOURCE_KEYS[4]))) {
                    encrypt = WifiRecord.ENCRYPT_AES_TKIP;
                } else {
                    // An unmatched encryption label falls back to ENCRYPT_AES_TKIP, the same
                    // constant chosen for index 4.
                    encrypt = WifiRecord.ENCRYPT_AES_TKIP;
                }

                String mSSID = mTextSSID.getText();
                String mPassword = mTextPassword.getText();
                // The description is the SSID, then " / " and the password when one is given, then
                // the auth and encryption labels on their own lines. SSID "s" and password "p"
                // give "s / p" followed by a newline and the two labels.
                String mDescription = mSSID;
                if (!mPassword.isEmpty()) {
                    mDescription += " / " + mPassword;
                }
                mDescription += "\n" + mAuthType + "\n" + mEncType;

                HashMap<String, Object> returnHashMap = new HashMap<>();
                // The SSID and password are passed untrimmed, and the chosen modes travel as the
                // byte arrays picked above.
                NdefRecord record = WifiRecord.createRecord(mSSID, mPassword, auth, encrypt);
                returnHashMap.put("kRecordSelection", RecordType.WIFI);
                returnHashMap.put("kRecordDescription", mDescription);
                returnHashMap.put("kRecordObject", record);
                returnHashMap.put("kRecordSize", record.getPayloadLength());
                // The displayed labels, not the byte constants, are stored, because the prefill
                // puts them straight back into the choice boxes.
                returnHashMap.put("kRecordField1", choiceBoxAuth.getValue());
                returnHashMap.put("kRecordField2", choiceBoxEncrypt.getValue());
                returnHashMap.put("kRecordField3", mTextSSID.getText());
                returnHashMap.put("kRecordField4", mTextPassword.getText());

                return returnHashMap;

            }
            return null;
        });

        return dialog;

    }


    // -------------------------------------------------------
    // Utils
    // -------------------------------------------------------

    public static ImageView getItemNodeImage(@NotNull RecordType selection) {

        // choose image
        String file;
        // Maps each type to the same icon file its dialog sets as its graphic, so a list entry and
        // its dialog share an icon.
        switch (selection) {
            case TEXT:
                file = "nfc_type_text.png";
                break;
            case URI:
                file = "nfc_type_uri.png";
                break;
            case CUSTOM_URI:
                file = "nfc_type_uri_custom.png";
                break;
            case MAIL:
                file = "nfc_type_mail.png";
                break;
            case TEL:
                file = "nfc_type_tel.png";
                break;
            case SMS:
                file = "nfc_type_sms.png";
                break;
            case GEO:
                file = "nfc_type_geo.png";
                break;
            case ADDRESS:
                file = "nfc_type_address.png";
                break;
            case ANDROID_APP:
                file = "nfc_type_app.png";
                break;
            case DATA:
                file = "nfc_type_data.png";
                break;
            case CONTACT:
                file = "nfc_type_contact.png";
                break;
            case BLUETOOTH:
                file = "nfc_type_bluetooth.png";
                break;
            case WIFI:
                file = "nfc_type_wifi.png";
                break;
            // No current constant reaches this branch; it falls back to the data icon.
            default:
                file = "nfc_type_data.png";
        }

        return UiHelper.loadIcon(file);

    }

    @NotNull
    @Contract(value = "_, _ -> new")
    public static TextFlow getItemNode(@NotNull RecordType selection, String description) {

        // Get Title string
        String title;
        switch (selection) {
            case TEXT:
                title = StringResolver.getString("record_title_text");
                break;
            case URI:
                title = StringResolver.getString("record_title_uri");
                break;
            case CUSTOM_URI:
                title = StringResolver.getString("record_title_custom_uri");
                break;
            case MAIL:
                title = StringResolver.getString("record_title_mail");
                break;
            case TEL:
                title = StringResolver.getString("record_title_tel");
                break;
            case SMS:
                title = StringResolver.getString("record_title_sms");
                break;
            case GEO:
                title = StringResolver.getString("record_title_geo");
                break;
            case ADDRESS:
                title = StringResolver.getString("record_title_address");
                break;
            case ANDROID_APP:
                title = StringResolver.getString("record_title_app");
                break;
            case DATA:
                title = StringResolver.getString("record_title_data");
                break;
            case CONTACT:
                title = StringResolver.getString("record_title_contact");
                break;
            case BLUETOOTH:
                title = StringResolver.getString("record_title_bluetooth");
                break;
            case WIFI:
                title = StringResolver.getString("record_title_wifi");
                break;
            default:
                // No current constant reaches this branch; it uses the record_title_unknown string
                // for a type with no case.
                title = StringResolver.getString("record_title_unknown");
        }

        // Create title Text
        Text textTitle = new Text(title);
        // The title is drawn in orange at 18 points and the description at 14 points in the same
        // font family, so the type stands out above its details.
        textTitle.setFill(Color.ORANGE);
        textTitle.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 18));

        // Create description Text
        Text textDescription = new Text("\n" + description);
        textDescription.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 14));

        // The title and description are separate Text nodes in one TextFlow, so each keeps its own
        // font and fill while they wrap together.
        return new TextFlow(textTitle, textDescription);

    }

}
