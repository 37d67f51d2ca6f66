/*
 * Runs the JavaFX window for reading and writing NFC tags through a smart-card reader. Startup
 * loads the language bundle and then the main FXML view, whose initialize step connects the first
 * reader, wires buttons and menus, and starts a TerminalPoller that reports tags through the
 * CardListener callbacks. A detected tag fills the info grid at once, and an asynchronous full
 * read later fills the memory grid and the decoded NDEF records. The user keeps a list of record
 * maps in recordEntries, which can be saved to or loaded from JSON and written as one NDEF
 * message. Write, format and password operations report back through callbacks, and on success
 * these redraw the view by calling removal and then detection for the same tag.
 */
package com.zendeno.nfctools;

import com.zendeno.libs.api.models.UpdateObject;

import app.desktop.support.ErrorLog;
import app.desktop.support.HardwareId;

import app.ndef.json.NdefJsonConverter;

import app.ui.dialogs.ChoiceDialogs;
import app.ui.dialogs.PasswordDialogs;
import app.ui.dialogs.RecordDialogs;
import app.ui.dialogs.RecordDialogs.RecordType;

import api.CardListener;
import api.UpdateApi;

import app.desktop.settings.AppSettings;
import app.desktop.settings.StringResolver;

import nfc.MifareTag;
import nfc.ReaderManager;
import nfc.RequestListener;
import nfc.TerminalPoller;

import nfc.tech.MemoryLayout;

import ndef.NdefMessage;
import ndef.NdefReader;
import ndef.NdefRecord;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.smartcardio.CardTerminal;

import static app.ui.dialogs.EditMemoryWidgets.createBlockInfoButton;
import static app.ui.dialogs.EditMemoryWidgets.createBlockText;
import static app.ui.dialogs.EditMemoryWidgets.createEditButton;
import static app.ui.dialogs.EditMemoryWidgets.createEditMemoryDialog;
import static app.ui.dialogs.InfoWidgets.createInfoButton;
import static app.ui.dialogs.InfoWidgets.createInfoText;
import static app.ui.dialogs.InfoWidgets.createTypeIcon;
import static app.ui.dialogs.RecordDialogs.getItemNode;
import static app.ui.dialogs.RecordDialogs.getItemNodeImage;
import static app.desktop.settings.StringResolver.getString;
import static app.desktop.support.ByteConverter.byteToHex;
import static app.desktop.support.ByteConverter.bytesToHex;
import static app.desktop.support.ByteConverter.insertSeparator;
import static app.desktop.support.ByteConverter.insertStringPeriodically;
import static app.desktop.support.ByteConverter.joinByteArrays;
import static app.desktop.support.ByteConverter.readShort;
import static app.desktop.support.ByteConverter.toPrimitiveBytes;
import static app.desktop.support.ByteConverter.unsignedValue;
import static app.desktop.support.UiHelper.getStyleSheetUrl;
import static app.desktop.support.UiHelper.loadIcon;
import static app.desktop.support.UiHelper.loadImage;
import static app.desktop.support.UiHelper.loadSizedImageView;
import static app.desktop.support.UiHelper.openLink;
import static app.desktop.support.UiHelper.showErrorDialog;
import static app.desktop.support.UiHelper.showSuccessDialog;

/**
 * Serves both as the JavaFX application and as the listener for card and request events, so tag
 * callbacks and update results reach the same object that owns the grids and the record list.
 */
public class NFCToolsGUI extends Application implements CardListener, RequestListener {
    private static final byte[] APP_NAME_BYTES = {78, 70, 67, 32, 84, 111, 111, 108, 115, 32, 70, 111, 114, 32, 68, 101, 115, 107, 116, 111, 112};
    /**
     * Built once at class load by decoding the byte array with the platform default charset; used
     * as the window title and as the title of the terminal error dialogs.
     */
    public static final String APP_NAME = new String(APP_NAME_BYTES);
    private static final int defaultLimit = 40;

    /**
     * Holds the reader singleton from initializeTerminal onward, even when connecting fails;
     * updateStatusLabels reads its name, so it must be set before bindButtonHandlers runs.
     */
    private ReaderManager terminal;
    /**
     * At most one poller exists: startPolling creates one only while this is null, and stop
     * interrupts it and clears it.
     */
    private TerminalPoller poller = null;

    private Stage stage;
    private Parent rootNode;

    /**
     * Next free row in readGridPane and readMemoryGridPane. Every row added increments the
     * matching counter, and resetReadView sets both back to zero.
     */
    private int readRowCount = 0;
    private int readMemoryRowCount = 0;
    /**
     * Starts true so polling can begin after a good init. Init failures set it false, and each
     * reader switch replaces it with the result of connect.
     */
    private boolean readerAvailable = true;

    /**
     * Tag from the latest detection, cleared on removal; erase, format, password and write actions
     * act on it.
     */
    private MifareTag currentCard;
    /**
     * Records decoded from the current tag's memory. It is null right after resetReadView until
     * displayNdefRecords builds a new list, so readers of it must check for null.
     */
    private ArrayList<NdefRecord> ndefRecords = new ArrayList<>();
    /**
     * Edit list shown in the write tab. refreshRecordList reads kRecordSelection,
     * kRecordDescription and kRecordSize from each map, and writing uses kRecordObject when
     * present.
     */
    private ArrayList<HashMap<String, Object>> recordEntries = new ArrayList<>();

    /**
     * Filled by FXMLLoader from the bundle passed to load; loadTranslations assigns the same
     * bundle before the view is loaded.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private GridPane readGridPane, readMemoryGridPane, writeGridPane;

    @FXML
    private Label labelWaiting, labelWaitingMemory, labelUpdate;

    @FXML
    private Button buttonAddRecord, buttonWrite, buttonMore, buttonDeveloped, buttonReportBug,
            buttonReleaseNotes, buttonTerms, buttonNoReader1, buttonNoReader2;

    @FXML
    private ImageView imageShop;

    @FXML
    private Button buttonShop, buttonOptionReader, buttonOptionLang,
            buttonOtherErase, buttonOtherFormat, buttonOtherSetPassword, buttonOtherUnsetPassword;

    /**
     * Hands control to JavaFX, which creates the application instance and calls start on the FX
     * application thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Translations must load before the window, because FXML text keys and every getString call
     * made during initialize resolve through that bundle.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;
        stage.setTitle(APP_NAME);

        loadTranslations();
        showMainWindow();
    }

    /**
     * Interrupts the polling thread first, then ends the JVM with System.exit, which also stops
     * any other running threads.
     */
    @Override
    public void stop() {
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }

        System.exit(0);
    }

    /**
     * Uses reader index 0. On a bad manager status or a failed connect it shows an error and
     * clears readerAvailable, so no poller starts and the status labels show the no-reader state.
     */
    private void initializeTerminal() {
        terminal = ReaderManager.getInstance();

        if (terminal.getStatus() != ReaderManager.TerminalStatus.OK) {
            showErrorDialog(APP_NAME, getString("error_title_cannot_initialize_terminal"), getString("error_message_cannot_initialize_terminal"));
            readerAvailable = false;
            return;
        }

        if (!terminal.connect(0)) {
            showErrorDialog(APP_NAME, getString("error_title_cannot_connect_terminal"), getString("error_message_cannot_connect_terminal"));
            readerAvailable = false;
            return;
        }

        startPolling();
    }

    /**
     * The null check keeps a second poller from starting when a reader is picked again; the
     * readerAvailable check skips polling while no reader is connected.
     */
    private void startPolling() {
        if (poller == null && readerAvailable) {
            poller = new TerminalPoller(terminal, this);
            poller.start();
        }
    }

    /**
     * Status labels and context menus are set up before the click handlers. Link buttons go
     * through openWebLink, whose numeric id picks the target.
     */
    private void bindButtonHandlers() {
        updateStatusLabels();
        buildContextMenus();

        buttonWrite.setOnMouseClicked(event -> writeRecordsToCard());

        buttonDeveloped.setOnMouseClicked(event -> openLink("http://www.vendor.example/"));
        buttonReportBug.setOnMouseClicked(event -> openLink("https://www.vendor.example/en/contact.html"));
        buttonReleaseNotes.setOnMouseClicked(event -> openLink("http://release-notes.nfctoolsgui.vendor.example/"));
        buttonTerms.setOnMouseClicked(event -> openLink("http://en.terms.vendor.example/"));

        buttonOptionLang.setOnMouseClicked(event -> changeLanguage());
        buttonOptionReader.setOnMouseClicked(event -> changeReader());

        // imageShop and buttonShop use ids 1 and 4, which open the same target; both no-reader
        // buttons likewise share a target through ids 2 and 3.
        imageShop.setOnMouseClicked(event -> openWebLink(1));

        buttonNoReader1.setOnMouseClicked(event -> openWebLink(2));
        buttonNoReader2.setOnMouseClicked(event -> openWebLink(3));
        buttonShop.setOnMouseClicked(event -> openWebLink(4));

        buttonOtherErase.setOnMouseClicked(event -> eraseCard());
        buttonOtherFormat.setOnMouseClicked(event -> formatCard());
        buttonOtherSetPassword.setOnMouseClicked(event -> setCardPassword());
        buttonOtherUnsetPassword.setOnMouseClicked(event -> removeCardPassword());
    }

    /**
     * Both waiting labels and both no-reader buttons follow readerAvailable. The language button
     * shows the translated name stored under the key lang_ followed by the saved language code.
     */
    private void updateStatusLabels() {
        if (!readerAvailable) {
            labelWaiting.setText(getString("error_display_cannot_connect_terminal"));
            labelWaitingMemory.setText(getString("error_display_cannot_connect_terminal"));
            buttonNoReader1.setVisible(true);
            buttonNoReader2.setVisible(true);
        } else {
            labelWaiting.setText(getString("waiting_for_a_tag"));
            labelWaitingMemory.setText(getString("waiting_for_a_tag"));
            buttonNoReader1.setVisible(false);
            buttonNoReader2.setVisible(false);
        }

        // A null reader name falls back to the translated no-name text after the same title
        // prefix.
        String terminalName = terminal.getReaderName();
        if (terminalName != null) {
            terminalName = getString("option_terminal_name_title") + " " + terminalName;
        } else {
            terminalName = getString("option_terminal_name_title") + " " + getString("terminal_no_name");
        }

        String lang = AppSettings.getInstance().getLanguage();
        buttonOptionLang.setText(getString("option_language_title") + " " + getString("lang_" + lang));
        buttonOptionReader.setText(terminalName);
    }

    private void checkForUpdates() {
        UpdateApi updateApi = new UpdateApi(this);
        updateApi.check();
    }

    /**
     * Maps an id to a redirect target; ids 1 and 4 share one, 2 and 3 share another, and any other
     * id keeps the default. The saved language code is then appended after a hyphen, so language
     * fr adds -fr to the end.
     */
    private void openWebLink(int id) {
        String link = "https://redir.vendor.example/partner";
        String lang = AppSettings.getInstance().getLanguage();

        switch (id) {
            case 1:
                link = "https://redir.vendor.example/shop";
                break;
            case 2:
                link = "https://redir.vendor.example/getreader";
                break;
            case 3:
                link = "https://redir.vendor.example/getreader";
                break;
            case 4:
                link = "https://redir.vendor.example/shop";
                break;
        }

        link = link + "-" + lang;
        openLink(link);
    }

    /**
     * Stores the choice only when it is non-empty and differs from the current language. Only the
     * language button text is redrawn here; the bundle is loaded only in start, so the rest of the
     * window keeps the old language for this run.
     */
    private void changeLanguage() {
        Dialog<String> dialog = ChoiceDialogs.createLanguageDialog();

        if (dialog != null) {
            // Gives the dialog window the app icon, and on Linux makes the dialog resizable; the
            // other dialogs in this class repeat the same two steps.
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(loadImage("app_icon.png"));

            if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                dialog.setResizable(true);
            }

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(resultString -> {
                if (!resultString.isEmpty() && !AppSettings.getInstance().getLanguage().equals(resultString)) {
                    ErrorLog.logMessage("Change app language to: " + resultString);
                    AppSettings.getInstance().setLanguage(resultString);
                    buttonOptionLang.setText(getString("option_language_title") + " " + getString("lang_" + resultString));
                    showSuccessDialog(getString("dialog_title_lang_changed"), getString("dialog_header_lang_changed"), getString("dialog_message_lang_changed"));
                }
            });
        }
    }

    /**
     * Refreshes the terminal list before asking, so a reader plugged in after startup can be
     * chosen. A null or empty list shows the connect error instead of the dialog.
     */
    private void changeReader() {
        ReaderManager.getInstance().refreshTerminals();
        List<CardTerminal> cardTerminalList = ReaderManager.getInstance().getTerminals();

        if (cardTerminalList != null && !cardTerminalList.isEmpty()) {
            Dialog<Integer> dialog = ChoiceDialogs.createReaderDialog();

            if (dialog != null) {
                Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                dialogStage.getIcons().add(loadImage("app_icon.png"));

                if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                    dialog.setResizable(true);
                }

                Optional<Integer> result = dialog.showAndWait();
                result.ifPresent(resultInteger -> {
                    // A result of -1 means no reader was picked. Otherwise the connect result sets
                    // readerAvailable, the labels and polling together; startPolling leaves an
                    // existing poller running rather than creating a new one.
                    if (resultInteger != -1) {
                        ErrorLog.logMessage("Connect reader to position: " + resultInteger);
                        readerAvailable = ReaderManager.getInstance().connect(resultInteger);
                        updateStatusLabels();
                        startPolling();

                        if (readerAvailable) {
                            showSuccessDialog(getString("dialog_title_reader_changed"), ReaderManager.getInstance().getReaderName(), getString("dialog_message_reader_changed"));
                        } else {
                            showErrorDialog(getString("dialog_title_reader_connect_error"), getString("dialog_header_reader_connect_error"), getString("dialog_message_reader_connect_error"));
                        }
                    }
                });
            }

        } else {
            showErrorDialog(APP_NAME, getString("error_title_cannot_connect_terminal"), getString("error_message_cannot_connect_terminal"));
        }
    }

    /**
     * Builds two menus: one item per RecordType, each opening an empty record editor, and the More
     * menu with file open and save, clearing the list and importing records from the tag on the
     * reader.
     */
    private void buildContextMenus() {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem menuItemTextRecord = new MenuItem(getString("record_title_text"));
        menuItemTextRecord.setGraphic(loadSizedImageView("nfc_type_text.png", 25, 25));
        menuItemTextRecord.setOnAction(event -> {
            addRecord(RecordType.TEXT);
        });
        contextMenu.getItems().add(menuItemTextRecord);

        MenuItem menuItemURIRecord = new MenuItem(getString("record_title_uri"));
        menuItemURIRecord.setGraphic(loadSizedImageView("nfc_type_uri.png", 25, 25));
        menuItemURIRecord.setOnAction(event -> {
            addRecord(RecordType.URI);
        });
        contextMenu.getItems().add(menuItemURIRecord);

        MenuItem menuItemCustomURIRecord = new MenuItem(getString("record_title_custom_uri"));
        menuItemCustomURIRecord.setGraphic(loadSizedImageView("nfc_type_uri_custom.png", 25, 25));
        menuItemCustomURIRecord.setOnAction(event -> {
            addRecord(RecordType.CUSTOM_URI);
        });
        contextMenu.getItems().add(menuItemCustomURIRecord);

        MenuItem menuItemMailRecord = new MenuItem(getString("record_title_mail"));
        menuItemMailRecord.setGraphic(loadSizedImageView("nfc_type_mail.png", 25, 25));
        menuItemMailRecord.setOnAction(event -> {
            addRecord(RecordType.MAIL);
        });
        contextMenu.getItems().add(menuItemMailRecord);

        MenuItem menuItemTelRecord = new MenuItem(getString("record_title_tel"));
        menuItemTelRecord.setGraphic(loadSizedImageView("nfc_type_tel.png", 25, 25));
        menuItemTelRecord.setOnAction(event -> {
            addRecord(RecordType.TEL);
        });
        contextMenu.getItems().add(menuItemTelRecord);

        MenuItem menuItemSMSRecord = new MenuItem(getString("record_title_sms"));
        menuItemSMSRecord.setGraphic(loadSizedImageView("nfc_type_sms.png", 25, 25));
        menuItemSMSRecord.setOnAction(event -> {
            addRecord(RecordType.SMS);
        });
        contextMenu.getItems().add(menuItemSMSRecord);

        MenuItem menuItemContactRecord = new MenuItem(getString("record_title_contact"));
        menuItemContactRecord.setGraphic(loadSizedImageView("nfc_type_contact.png", 25, 25));
        menuItemContactRecord.setOnAction(event -> {
            addRecord(RecordType.CONTACT);
        });
        contextMenu.getItems().add(menuItemContactRecord);

        MenuItem menuItemGEORecord = new MenuItem(getString("record_title_geo"));
        menuItemGEORecord.setGraphic(loadSizedImageView("nfc_type_geo.png", 25, 25));
        menuItemGEORecord.setOnAction(event -> {
            addRecord(RecordType.GEO);
        });
        contextMenu.getItems().add(menuItemGEORecord);

        MenuItem menuItemAddressRecord = new MenuItem(getString("record_title_address"));
        menuItemAddressRecord.setGraphic(loadSizedImageView("nfc_type_address.png", 25, 25));
        menuItemAddressRecord.setOnAction(event -> {
            addRecord(RecordType.ADDRESS);
        });
        contextMenu.getItems().add(menuItemAddressRecord);

        MenuItem menuItemAndroidAppRecord = new MenuItem(getString("record_title_app"));
        menuItemAndroidAppRecord.setGraphic(loadSizedImageView("nfc_type_app.png", 25, 25));
        menuItemAndroidAppRecord.setOnAction(event -> {
            addRecord(RecordType.ANDROID_APP);
        });
        contextMenu.getItems().add(menuItemAndroidAppRecord);

        MenuItem menuItemBlueToothRecord = new MenuItem(getString("record_title_bluetooth"));
        menuItemBlueToothRecord.setGraphic(loadSizedImageView("nfc_type_bluetooth.png", 25, 25));
        menuItemBlueToothRecord.setOnAction(event -> {
            addRecord(RecordType.BLUETOOTH);
        });
        contextMenu.getItems().add(menuItemBlueToothRecord);

        MenuItem menuItemWiFiRecord = new MenuItem(getString("record_title_wifi"));
        menuItemWiFiRecord.setGraphic(loadSizedImageView("nfc_type_wifi.png", 25, 25));
        menuItemWiFiRecord.setOnAction(event -> {
            addRecord(RecordType.WIFI);
        });
        contextMenu.getItems().add(menuItemWiFiRecord);

        MenuItem menuItemDataRecord = new MenuItem(getString("record_title_data"));
        menuItemDataRecord.setGraphic(loadSizedImageView("nfc_type_data.png", 25, 25));
        menuItemDataRecord.setOnAction(event -> {
            addRecord(RecordType.DATA);
        });
        contextMenu.getItems().add(menuItemDataRecord);

        // Opens the menu at the pointer on any mouse click on the button, not only on a secondary
        // click.
        buttonAddRecord.setContextMenu(contextMenu);
        buttonAddRecord.setOnMouseClicked(event -> {
            buttonAddRecord.getContextMenu().show((Node) event.getTarget(), event.getScreenX(), event.getScreenY());
        });

        ContextMenu contextMenuMore = new ContextMenu();

        MenuItem menuItemOpen = new MenuItem(getString("menu_records_open"));
        menuItemOpen.setGraphic(loadSizedImageView("menu_open.png", 25, 25));
        menuItemOpen.setOnAction(event -> {
            openRecordsFromFile();
        });
        contextMenuMore.getItems().add(menuItemOpen);

        MenuItem menuItemSave = new MenuItem(getString("menu_records_save"));
        menuItemSave.setGraphic(loadSizedImageView("menu_save.png", 25, 25));
        menuItemSave.setOnAction(event -> {
            saveRecordsToFile();
        });
        contextMenuMore.getItems().add(menuItemSave);

        SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
        contextMenuMore.getItems().add(separatorMenuItem);

        MenuItem menuItemClearList = new MenuItem(getString("clear_list_title"));
        menuItemClearList.setGraphic(loadSizedImageView("clear_list.png", 25, 25));
        menuItemClearList.setOnAction(event -> {
            confirmClearRecords();
        });
        contextMenuMore.getItems().add(menuItemClearList);

        MenuItem menuItemLoadExistingTag = new MenuItem(getString("menu_records_import_from_existing"));
        menuItemLoadExistingTag.setGraphic(loadSizedImageView("menu_import_tag.png", 25, 25));
        menuItemLoadExistingTag.setOnAction(event -> {
            loadRecordsFromCard();
        });
        contextMenuMore.getItems().add(menuItemLoadExistingTag);

        buttonMore.setContextMenu(contextMenuMore);
        buttonMore.setOnMouseClicked(event -> {
            buttonMore.getContextMenu().show((Node) event.getTarget(), event.getScreenX(), event.getScreenY());
        });
    }

    /**
     * Copies the records decoded from the current tag into the edit list. If none qualify, the
     * existing list is left as it is rather than cleared.
     */
    private void loadRecordsFromCard() {
        ArrayList<HashMap<String, Object>> contents = new ArrayList<>();

        if (ndefRecords != null && !ndefRecords.isEmpty()) {
            for (NdefRecord record : ndefRecords) {
                HashMap<String, Object> myContent = record.getRecordMap();

                // A map without kRecordSelection is skipped, because refreshRecordList casts that
                // key to a RecordType to pick the icon and row layout.
                if (myContent != null && myContent.containsKey("kRecordSelection")) {
                    contents.add(myContent);
                }
            }
        }

        if (!contents.isEmpty()) {
            recordEntries = new ArrayList<>(contents);
            refreshRecordList();
        }
    }

    /**
     * Formatting is only tried on Ultralight-family tags. The result arrives later through
     * onFormatSucceeded or onFormatFailed.
     */
    private void formatCard() {
        if (ReaderManager.getInstance().isCardPresent() && currentCard != null) {
            if (currentCard.isUltralightFamily()) {
                currentCard.formatAsync(this);
            } else {
                showErrorDialog(getString("dialog_title_error_format_incompatible"), getString("dialog_header_error_format_incompatible"), getString("dialog_message_error_format_incompatible"));
            }
        } else {
            showErrorDialog(getString("dialog_title_error_no_card"), getString("dialog_header_error_no_card"), getString("dialog_message_error_no_card"));
        }
    }

    /**
     * Writes the fixed empty message asynchronously; the outcome arrives through the write
     * callbacks, and on success the tag view is reread.
     */
    private void eraseCard() {
        if (ReaderManager.getInstance().isCardPresent() && currentCard != null) {
            // NDEF TLV holding a single empty record, followed by the terminator TLV
            byte[] emptyRecord = {
                    (byte) 0x03,
                    (byte) 0x04,
                    (byte) 0xD8,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0xFE
            };

            currentCard.writeNdefAsync(this, emptyRecord);
        } else {
            showErrorDialog(getString("dialog_title_error_no_card"), getString("dialog_header_error_no_card"), getString("dialog_message_error_no_card"));
        }
    }

    /**
     * Passes null as the old password and the entered text as the new one. An empty entry or a
     * cancelled dialog does nothing; the result arrives through onPasswordSetSucceeded or
     * onPasswordSetFailed.
     */
    private void setCardPassword() {
        if (ReaderManager.getInstance().isCardPresent() && currentCard != null) {
            if (currentCard.supportsProtection()) {
                Dialog<String> dialog = PasswordDialogs.createSetPasswordDialog();

                if (dialog != null) {
                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                    stage.getIcons().add(loadImage("app_icon.png"));

                    if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                        dialog.setResizable(true);
                    }

                    Optional<String> result = dialog.showAndWait();
                    result.ifPresent(resultString -> {
                        if (!resultString.isEmpty()) {
                            currentCard.changePasswordAsync(this, null, resultString);
                        }
                    });
                }
            } else {
                showErrorDialog(getString("dialog_title_error_password_incompatible"), getString("dialog_header_error_password_incompatible"), getString("dialog_message_error_password_incompatible"));
            }
        } else {
            showErrorDialog(getString("dialog_title_error_no_card"), getString("dialog_header_error_no_card"), getString("dialog_message_error_no_card"));
        }
    }

    /**
     * Mirrors setCardPassword with the roles swapped: the entered text goes in as the current
     * password and null as the new one, and the result arrives through the unset callbacks.
     */
    private void removeCardPassword() {
        if (ReaderManager.getInstance().isCardPresent() && currentCard != null) {
            if (currentCard.supportsProtection()) {
                Dialog<String> dialog = PasswordDialogs.createUnsetPasswordDialog();

                if (dialog != null) {
                    Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                    stage.getIcons().add(loadImage("app_icon.png"));

                    if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                        dialog.setResizable(true);
                    }

                    Optional<String> result = dialog.showAndWait();
                    result.ifPresent(resultString -> {
                        if (!resultString.isEmpty()) {
                            currentCard.changePasswordAsync(this, resultString, null);
                        }
                    });
                }
            } else {
                showErrorDialog(getString("dialog_title_error_password_incompatible"), getString("dialog_header_error_password_incompatible"), getString("dialog_message_error_password_incompatible"));
            }
        } else {
            showErrorDialog(getString("dialog_title_error_no_card"), getString("dialog_header_error_no_card"), getString("dialog_message_error_no_card"));
        }
    }

    /**
     * Replaces the list with a new empty one only after OK; the refresh then empties the write
     * grid and disables the write button.
     */
    private void confirmClearRecords() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(getString("dialog_clear_list_title"));
        alert.setHeaderText(getString("dialog_clear_list_header"));
        alert.setContentText(getString("dialog_clear_list_message"));
        alert.setGraphic(loadIcon("clear_list.png"));

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(loadImage("app_icon.png"));

        if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
            alert.setResizable(true);
        }

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            recordEntries = new ArrayList<>();
            refreshRecordList();
        }
    }

    /**
     * Converts the list to JSON before asking for a path, so a failed conversion shows the save
     * error without a file dialog. A null JSON result or a writer error is raised as an exception
     * to reach the same error path; cancelling the chooser writes nothing.
     */
    private void saveRecordsToFile() {
        if (recordEntries != null && !recordEntries.isEmpty()) {
            try {
                String json = NdefJsonConverter.toJson(recordEntries);

                if (json == null) {
                    throw new Exception();
                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(getString("file_chooser_save_title"));
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Json file", "*.json");
                fileChooser.getExtensionFilters().add(extFilter);
                File file = fileChooser.showSaveDialog(stage);

                if (file != null) {
                    String filePath = file.getAbsolutePath();
                    // Adds the extension when missing, so a chosen name tags is saved as
                    // tags.json, while tags.json stays unchanged.
                    if (!filePath.endsWith(".json")) {
                        filePath += ".json";
                    }
                    PrintWriter printWriter = new PrintWriter(filePath);
                    printWriter.write(json);
                    printWriter.close();
                    // PrintWriter does not throw on write failures; checkError reports them after
                    // the close.
                    if (printWriter.checkError()) {
                        throw new Exception();
                    }
                }
            } catch (Exception ex) {
                ErrorLog.logException(ex);
                showErrorDialog(getString("dialog_title_error_cannot_save"), getString("dialog_header_error_cannot_save"), getString("dialog_message_error_cannot_save"));
            }
        } else {
            showErrorDialog(getString("dialog_title_error_save_no_record"), getString("dialog_header_error_save_no_record"), getString("dialog_message_error_save_no_record"));
        }
    }

    /**
     * Reads the chosen file line by line and joins the lines with no separator before parsing.
     * Only a non-null, non-empty parsed list replaces recordEntries. An empty file, a read failure
     * or a failed parse shows the open error, and cancelling the chooser does nothing.
     */
    private void openRecordsFromFile() {
        boolean isLoaded = false;

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(getString("file_chooser_open_title"));
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Json File", "*.json")
            );

            File file = fileChooser.showOpenDialog(stage);

            if (file != null) {
                BufferedReader bufferedReader = null;
                FileReader fileReader = null;
                StringBuilder jsonBuilder = new StringBuilder();

                try {
                    String sCurrentLine;

                    fileReader = new FileReader(file.getAbsolutePath());
                    bufferedReader = new BufferedReader(fileReader);

                    while ((sCurrentLine = bufferedReader.readLine()) != null) {
                        jsonBuilder.append(sCurrentLine);
                    }

                } catch (IOException ioEx) {
                    ErrorLog.logException(ioEx);

                } finally {
                    // Both readers are closed in the finally block whether reading worked or not;
                    // a close error is logged and does not stop parsing.
                    try {
                        if (bufferedReader != null) bufferedReader.close();
                        if (fileReader != null) fileReader.close();
                    } catch (IOException ex) {
                        ErrorLog.logException(ex);
                    }
                }

                String json = jsonBuilder.toString();

                if (!json.isEmpty()) {
                    ArrayList<HashMap<String, Object>> content = NdefJsonConverter.fromJson(json);

                    if (content != null && !content.isEmpty()) {
                        recordEntries = content;
                        refreshRecordList();
                        isLoaded = true;
                    }
                }

                if (!isLoaded) {
                    showErrorDialog(getString("dialog_title_error_cannot_open"), getString("dialog_header_error_cannot_open"), getString("dialog_message_error_cannot_open"));
                }
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Index -1 tells editRecord to open an empty editor and append the result.
     */
    private void addRecord(RecordType selection) {
        editRecord(selection, -1);
    }

    /**
     * A valid index loads that entry into the dialog and replaces it in place; a cancelled dialog
     * changes nothing.
     */
    private void editRecord(RecordType selection, int index) {
        HashMap<String, Object> existingMap = null;

        if (index != -1 && index < recordEntries.size()) {
            existingMap = recordEntries.get(index);
        }

        Dialog<HashMap<String, Object>> dialog = RecordDialogs.getDialogForRecord(selection, existingMap);

        if (dialog != null) {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(loadImage("app_icon.png"));

            if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                dialog.setResizable(true);
            }

            Optional<HashMap<String, Object>> result = dialog.showAndWait();
            result.ifPresent(resultHashMap -> {
                // The index is checked again after the dialog closes, so an index no longer in
                // range appends the result instead of replacing an entry.
                if (index != -1 && index < recordEntries.size()) {
                    recordEntries.set(index, resultHashMap);
                } else {
                    recordEntries.add(resultHashMap);
                }

                refreshRecordList();
            });
        }
    }

    /**
     * Rebuilds the whole write grid from recordEntries. Each row button changes the list and calls
     * this again, so the row indexes captured in the handlers match the list they were built from.
     */
    private void refreshRecordList() {
        writeGridPane.getChildren().clear();

        if (recordEntries != null && !recordEntries.isEmpty()) {
            int currentWriteRow = 0;

            for (HashMap<String, Object> data : recordEntries) {
                // These casts require kRecordSelection to hold a RecordType and kRecordDescription
                // a String; any other type throws here.
                RecordType recordSelection = (RecordType) data.get("kRecordSelection");
                String recordDescription = (String) data.get("kRecordDescription");
                // every entry is expected to carry its record size
                ((Integer) data.get("kRecordSize")).intValue();

                final ImageView imageView = getItemNodeImage(recordSelection);
                final Node node = getItemNode(recordSelection, recordDescription);

                final Button deleteButton = new Button();
                deleteButton.getStyleClass().add("custom-button");
                deleteButton.setGraphic(loadSizedImageView("item_delete.png", 15, 15));
                // ArrayList.remove(Object) removes the first entry equal to this map, so among
                // entries with identical contents the earliest one is removed.
                deleteButton.setOnMouseClicked(event -> {
                    recordEntries.remove(data);
                    refreshRecordList();
                });

                final Button upButton = new Button();
                upButton.getStyleClass().add("custom-button");
                upButton.setGraphic(loadSizedImageView("item_up.png", 15, 15));

                final Button downButton = new Button();
                downButton.getStyleClass().add("custom-button");
                downButton.setGraphic(loadSizedImageView("item_down.png", 15, 15));

                // The first row has no up action and the last row no down action; a list of one
                // entry gets both disabled.
                if (currentWriteRow == 0) {
                    upButton.setDisable(true);
                } else {
                    final int index = currentWriteRow;
                    upButton.setOnMouseClicked(event -> {
                        // Swaps the clicked row with the one above, so for row 2 entries 2 and 1
                        // trade places, and the rebuild redraws the buttons for the new order.
                        Collections.swap(recordEntries, index, index - 1);
                        refreshRecordList();
                    });
                }

                if (currentWriteRow == recordEntries.size() - 1) {
                    downButton.setDisable(true);
                } else {
                    final int index = currentWriteRow;
                    downButton.setOnMouseClicked(event -> {
                        Collections.swap(recordEntries, index, index + 1);
                        refreshRecordList();
                    });
                }

                final Button editButton = new Button();
                editButton.getStyleClass().add("custom-button");
                editButton.setGraphic(loadSizedImageView("item_edit.png", 15, 15));
                int indexRow = currentWriteRow;
                editButton.setOnMouseClicked(event -> {
                    editRecord(recordSelection, indexRow);
                });

                // addColumn appends after the last node already in that column, so adding exactly
                // one node to each of columns 2 to 5 per row keeps the buttons on the same row as
                // the icon and text.
                writeGridPane.addRow(currentWriteRow, imageView, node);
                writeGridPane.addColumn(2, editButton);
                writeGridPane.addColumn(3, upButton);
                writeGridPane.addColumn(4, downButton);
                writeGridPane.addColumn(5, deleteButton);
                currentWriteRow++;
            }

            // With entries present, writing is enabled only while a card is on the reader; with no
            // card the button keeps its current state.
            if (ReaderManager.getInstance().isCardPresent()) {
                buttonWrite.setDisable(false);
            }

        } else {
            buttonWrite.setDisable(true);
        }
    }

    /**
     * Loads the bundle for the saved language code and hands it to StringResolver, which backs
     * getString; any exception is only logged.
     */
    private void loadTranslations() {
        try {
            String lang = AppSettings.getInstance().getLanguage();
            resources = ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale(lang));
            StringResolver.getInstance().setBundle(resources);
            stage.setTitle(APP_NAME);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * The FXML is loaded with the bundle so its text keys resolve. The window gets an 800 by 600
     * size and minimum; an exception while loading is logged and the window is not shown.
     */
    private void showMainWindow() {
        try {
            rootNode = FXMLLoader.load(getClass().getResource("view/main.fxml"), resources);
            Scene scene = new Scene(rootNode);

            scene.getStylesheets().add(getStyleSheetUrl("global.css"));
            stage.getIcons().add(loadImage("app_icon.png"));

            stage.setScene(scene);
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.setWidth(800);
            stage.setHeight(600);
            stage.show();
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    @FXML
    private void initialize() {
        if (AppSettings.getInstance().isInitialized()) {
            initializeTerminal();
            bindButtonHandlers();
            checkForUpdates();
        }
    }

    /**
     * Adds the technology, UID and ATR rows, and a memory row only when a size is known, starting
     * at the current readRowCount. The loading text shows only while these rows are built.
     */
    private void showCardInfo(final MifareTag card) {
        if (card != null) {
            labelWaiting.setVisible(true);
            labelWaiting.setText(getString("loading"));

            String cardUID = bytesToHex(card.getUid());
            String cardATR = bytesToHex(card.getAtr());
            String cardSize = card.getTechSize();
            String cardType = card.getTechType();

            // An empty hex string is left as it is, so no separator is inserted into nothing.
            if (!cardUID.isEmpty()) {
                cardUID = insertSeparator(cardUID, ":", 2, false);
            }

            if (!cardATR.isEmpty()) {
                cardATR = insertSeparator(cardATR, ":", 2, false);
            }

            ErrorLog.logMessage("Card detected: " + bytesToHex(card.getUid()));
            ErrorLog.logMessage("ATR: " + bytesToHex(card.getAtr()));

            String techTitle = getString("nfc_title_tech");
            // The technology type is appended to the title only when it is non-empty.
            if (cardType != null && !cardType.isEmpty()) {
                techTitle += ": " + cardType;
            }

            // Each row also gets one info button in column 2; that column keeps the rows lined up
            // for later additions by showPasswordStatus and displayNdefRecords.
            readGridPane.addRow(readRowCount, loadIcon("nfc_type.png"), createInfoText(techTitle, card.getTechName()));
            readGridPane.addColumn(2, createInfoButton(techTitle, card.getTechName()));
            readRowCount++;

            readGridPane.addRow(readRowCount, loadIcon("nfc_serial.png"), createInfoText(getString("nfc_title_uid"), cardUID));
            readGridPane.addColumn(2, createInfoButton(getString("nfc_title_uid"), cardUID));
            readRowCount++;

            readGridPane.addRow(readRowCount, loadIcon("nfc_atr.png"), createInfoText(getString("nfc_title_atr"), cardATR));
            readGridPane.addColumn(2, createInfoButton(getString("nfc_title_atr"), cardATR));
            readRowCount++;

            if (cardSize != null && !cardSize.isEmpty()) {
                readGridPane.addRow(readRowCount, loadIcon("nfc_size.png"), createInfoText(getString("nfc_title_memory"), cardSize));
                readGridPane.addColumn(2, createInfoButton(getString("nfc_title_memory"), cardSize));
                readRowCount++;
            }

            labelWaiting.setVisible(false);
            readGridPane.setVisible(true);
        }
    }

    /**
     * Builds one NDEF message from the entries that carry kRecordObject and checks it against the
     * tag's capacity before the asynchronous write. If no entry has a record object, the method
     * ends without any dialog.
     */
    private void writeRecordsToCard() {
        if (recordEntries != null && !recordEntries.isEmpty()) {
            if (ReaderManager.getInstance().isCardPresent()) {
                NdefMessage ndefMessage = new NdefMessage();

                for (HashMap<String, Object> data : recordEntries) {
                    if (data.containsKey("kRecordObject")) {
                        NdefRecord record = (NdefRecord) data.get("kRecordObject");
                        ndefMessage.addRecord(record);
                    }
                }

                if (ndefMessage.hasRecords()) {
                    byte[] data = ndefMessage.toBytes();
                    // The check is made on the encoded byte length. OK starts the write; too small
                    // and incompatible have their own errors, and any other status falls to the
                    // generic write error.
                    MifareTag.WriteCheck status = currentCard.checkWrite(data.length);

                    if (status == MifareTag.WriteCheck.OK) {
                        ErrorLog.logMessage("Write NDEF: " + bytesToHex(data));
                        currentCard.writeNdefAsync(this, data);

                    } else if (status == MifareTag.WriteCheck.SIZE_TOO_SMALL) {
                        showErrorDialog(getString("dialog_title_error_write_size"), getString("dialog_header_error_write_size"), getString("dialog_message_error_write_size"));

                    } else if (status == MifareTag.WriteCheck.INCOMPATIBLE_TECH) {
                        showErrorDialog(getString("dialog_title_error_write_incompatible"), getString("dialog_header_error_write_incompatible"), getString("dialog_message_error_write_incompatible"));

                    } else {
                        showErrorDialog(getString("dialog_title_error_write_unknown"), getString("dialog_header_error_write_unknown"), getString("dialog_message_error_write_unknown"));
                    }
                }
            } else {
                showErrorDialog(getString("dialog_title_error_write_no_card"), getString("dialog_header_error_write_no_card"), getString("dialog_message_error_write_no_card"));
            }
        } else {
            showErrorDialog(getString("dialog_title_error_write_no_record"), getString("dialog_header_error_write_no_record"), getString("dialog_message_error_write_no_record"));
        }
    }

    /**
     * Starts the asynchronous read; onCardMemoryRead fills the memory grid and the record rows
     * once it completes.
     */
    private void readCardMemory(final MifareTag card) {
        if (card != null) {
            labelWaitingMemory.setText(getString("loading"));
            card.readAllAsync(this);
        }
    }

    /**
     * Decodes the NDEF message from user memory and adds one row per valid record to readGridPane.
     * ndefRecords is reset first, so any early return leaves an empty list. ndefOffset points just
     * past the one-byte length, so that byte sits at ndefOffset minus one.
     */
    private void displayNdefRecords(byte[] memory, int ndefOffset) {
        ndefRecords = new ArrayList<>();

        // Offset 0 would put the length byte before the array, so it is rejected along with
        // offsets past the end.
        if (memory == null || ndefOffset < 1 || ndefOffset > memory.length) {
            return;
        }

        int ndefMessageLength = unsignedValue(memory[ndefOffset - 1]);

        // a one-byte length of 0xFF announces a two-byte length field
        if (ndefMessageLength > memory.length || ndefMessageLength == 255) {
            // Both length bytes must lie inside memory, or nothing is decoded. After they are read
            // the data starts two bytes later, so an offset of 5 becomes 7.
            if (ndefOffset + 2 > memory.length) {
                return;
            }

            byte[] len = new byte[2];
            len[0] = memory[ndefOffset];
            len[1] = memory[ndefOffset + 1];

            ndefMessageLength = readShort(len, 0);
            ndefOffset += 2;
        }

        // Clamps the length to the bytes left after the offset: with 44 bytes of memory, offset 10
        // and a declared length of 40, only 34 bytes are parsed. The lower bound keeps the length
        // from going below 0.
        ndefMessageLength = Math.max(0, Math.min(ndefMessageLength, memory.length - ndefOffset));

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(memory, ndefOffset, ndefMessageLength);
        NdefMessage ndefMessage = NdefReader.parse(byteArrayInputStream);

        if (ndefMessage != null && ndefMessage.hasRecords()) {
            int recordNum = 0;

            // recordNum counts only valid records, so titles run 0, 1, 2 even when invalid records
            // are skipped between them.
            for (NdefRecord record : ndefMessage.getRecords()) {

                if (record.isValid()) {
                    ndefRecords.add(record);

                    byte[] payloadBytes = record.getPayload();
                    byte[] typeBytes = record.getType();

                    final ImageView imageView = createTypeIcon(record.getPayloadType());
                    String title = getString("nfc_title_record") + " " + recordNum + ": " + record.getTypeName();

                    String shortDescription = record.getValue();
                    String longDescription = "▪▪ " + getString("nfc_title_data") + " ▪▪\n" + record.getFullValue();

                    String associatedFormat = record.describeTnf();
                    if (associatedFormat != null && !associatedFormat.isEmpty()) {
                        longDescription += "\n\n▪▪ " + getString("nfc_title_format") + " ▪▪\n" + associatedFormat;
                    }

                    if (typeBytes != null && typeBytes.length > 0) {
                        String payloadType = new String(record.getType(), NdefReader.ASCII_CHARSET);
                        longDescription += "\n\n▪▪ " + getString("nfc_title_type") + " ▪▪\n" + payloadType;
                    }

                    if (payloadBytes != null && payloadBytes.length > 0) {
                        String payload = bytesToHex(record.getPayload());
                        // Inserts a 0x prefix every two hex characters, then line breaks every 25
                        // characters, before trimming when it is added to the text.
                        payload = "0x" + insertStringPeriodically(payload, " 0x", 2);
                        payload = insertStringPeriodically(payload, "\n", 25);

                        // The same payload is also shown decoded as UTF-8 and as ASCII, so text
                        // payloads can be read without hex.
                        String payloadUTF8 = new String(record.getPayload(), NdefReader.UTF8_CHARSET);
                        String payloadASCII = new String(record.getPayload(), NdefReader.ASCII_CHARSET);

                        longDescription += "\n\n▪▪ " + getString("nfc_title_payload") + " ▪▪\n" + payload.trim();
                        longDescription += "\n\n▪▪ " + getString("nfc_title_payload_utf8") + " ▪▪\n" + payloadUTF8;
                        longDescription += "\n\n▪▪ " + getString("nfc_title_payload_ascii") + " ▪▪\n" + payloadASCII;
                    }

                    recordNum++;

                    readGridPane.addRow(readRowCount, imageView, createInfoText(title, shortDescription));
                    readGridPane.addColumn(2, createInfoButton(title, longDescription));
                    readRowCount++;
                }
            }
        }
    }

    /**
     * Adds a row only for PROTECTED or NOT_PROTECTED. Any other status adds no row and leaves
     * readRowCount unchanged.
     */
    private void showPasswordStatus(MifareTag card) {
        switch (card.getProtectionStatus()) {
            case PROTECTED:
                readGridPane.addRow(readRowCount, loadIcon("set_password.png"), createInfoText(getString("nfc_title_password"), getString("password_yes")));
                readGridPane.addColumn(2, createInfoButton(getString("nfc_title_password"), getString("password_yes")));
                readRowCount++;
                break;
            case NOT_PROTECTED:
                readGridPane.addRow(readRowCount, loadIcon("set_password.png"), createInfoText(getString("nfc_title_password"), getString("password_no")));
                readGridPane.addColumn(2, createInfoButton(getString("nfc_title_password"), getString("password_no")));
                readRowCount++;
                break;
        }
    }

    /**
     * Runs when the asynchronous read completes. It adds the password row and the NDEF records to
     * the info grid, then one memory row per page with access text, hex data and edit and detail
     * buttons. Null or empty page data shows the unable-to-read text instead.
     */
    private void showMemoryBlocks(MifareTag card) {
        ArrayList<byte[]> memory = card.getPages();

        if (memory != null && !memory.isEmpty()) {
            // Caps how many pages are listed; see the check at the end of the loop.
            int lastAddress = card.getLastAddressUnsigned();

            HashMap<Integer, String> blockTitles = MemoryLayout.getBlockTitles(card);
            ArrayList<byte[]> userMemory = card.getUserPages();
            // All pages are joined into one array for access lookups and the user pages into
            // another for NDEF parsing, so byte offsets run across page boundaries.
            byte[] myRawMemory = joinByteArrays(memory);
            byte[] myRawUserMemory = joinByteArrays(userMemory);

            // These run before the page loop so the password and record rows follow the card info
            // rows already in readGridPane.
            showPasswordStatus(card);
            displayNdefRecords(myRawUserMemory, card.getNdefOffset());

            for (int blockAddr = 0; blockAddr < memory.size(); blockAddr++) {
                // Codes 1 to 7 map to translated access texts; any other value, including 0, shows
                // the unknown text.
                int access = MemoryLayout.getBlockAccess(card, myRawMemory, blockAddr);

                String blockTitle = blockTitles.get(blockAddr);

                String blockImage = "memory_icon_black.png";
                // Pages with no layout title use the default title and the plain memory icon
                // instead of the black one.
                if (blockTitle == null) {
                    blockTitle = getString("nfc_title_block_default");
                    blockImage = "memory_icon.png";
                }

                String blockAccess;

                switch (access) {
                    case 1:
                        blockAccess = getString("nfc_title_access_read_only");
                        break;
                    case 2:
                        blockAccess = getString("nfc_title_access_partially_writable");
                        break;
                    case 3:
                        blockAccess = getString("nfc_title_access_readable_writable");
                        break;
                    case 4:
                        blockAccess = getString("nfc_title_access_write_only");
                        break;
                    case 5:
                        blockAccess = getString("nfc_title_access_write_password_protected");
                        break;
                    case 6:
                        blockAccess = getString("nfc_title_access_read_write_password_protected");
                        break;
                    case 7:
                        blockAccess = getString("nfc_title_access_read_only_password_protected");
                        break;
                    default:
                        blockAccess = getString("nfc_title_access_unknown");
                        break;
                }

                // The address is narrowed to a byte for display and writing, so page 300 would
                // appear as 2C.
                final byte addressMemory = (byte) blockAddr;
                final byte[] addressData = memory.get(blockAddr);

                String title = getString("nfc_title_block_addr") + " " + byteToHex(addressMemory) + " : " + blockTitle;
                String data = insertSeparator(bytesToHex(addressData), ":", 2, false);

                String detailedData = "▪▪ " + getString("nfc_title_block_detail_address") + " ▪▪\n0x" + byteToHex(addressMemory);
                detailedData += "\n\n▪▪ " + getString("nfc_title_block_detail_data") + " ▪▪\n" + data;
                detailedData += "\n\n▪▪ " + getString("nfc_title_block_detail_data_utf8") + " ▪▪\n" + new String(addressData, NdefReader.UTF8_CHARSET);
                detailedData += "\n\n▪▪ " + getString("nfc_title_block_detail_access") + " ▪▪\n" + blockAccess;

                data = "[ " + data + " ] " + blockAccess;

                ImageView leftNode = loadIcon(blockImage);
                TextFlow rightNode = createBlockText(title, data);
                readMemoryGridPane.addRow(readMemoryRowCount, leftNode, rightNode);

                // The dialog starts from the page bytes captured when this row was built, not from
                // a fresh read.
                Button mEditButton = createEditButton(addressMemory, addressData);
                mEditButton.setOnMouseClicked(event -> {
                    Dialog<Byte[]> dialog = createEditMemoryDialog(addressMemory, addressData);

                    if (dialog != null) {
                        Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                        dialogStage.getIcons().add(loadImage("app_icon.png"));

                        if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                            dialog.setResizable(true);
                        }

                        Optional<Byte[]> result = dialog.showAndWait();
                        result.ifPresent(resultBytes -> {
                            // Only results of at least four bytes are written; a shorter result
                            // closes the dialog with no change.
                            if (resultBytes.length >= 4) {
                                if (card.writeBlock(addressMemory, toPrimitiveBytes(resultBytes))) {
                                    showSuccessDialog(getString("dialog_title_success_edit_memory"), getString("dialog_header_success_edit_memory"), getString("dialog_message_success_edit_memory"));
                                } else {
                                    showErrorDialog(getString("dialog_title_error_write_process"), getString("dialog_header_error_write_process"), getString("dialog_message_error_write_process"));
                                }

                                // The tag view is rebuilt through removal and detection whether or
                                // not the block write succeeded.
                                onCardRemoved(card);
                                onCardDetected(card);
                            }
                        });
                    }
                });

                // Editing is offered only on tags with authentication support and pages marked
                // partially writable (2) or readable and writable (3).
                boolean canBeEditable = card.isAuthTech() && (access == 3 || access == 2);

                mEditButton.setDisable(!canBeEditable);
                readMemoryGridPane.addColumn(2, mEditButton);
                readMemoryGridPane.addColumn(3, createBlockInfoButton(title, detailedData));
                readMemoryRowCount++;

                // 0xFF means no limit, so every page is listed. Otherwise listing stops after the
                // page equal to lastAddress; 0x2C lists pages 0 to 44.
                if (lastAddress == 0xFF || lastAddress > blockAddr) {
                    // Continue
                } else {
                    break;
                }
            }

            readMemoryGridPane.setVisible(true);
            labelWaitingMemory.setVisible(false);
        } else {
            labelWaitingMemory.setText(getString("unable_to_read_memory"));
        }
    }

    /**
     * Clears both grids and counters, restores the waiting texts, disables writing and drops the
     * decoded records. It runs on every detection and removal, so rows from a previous tag do not
     * remain.
     */
    private void resetReadView() {
        readGridPane.getChildren().clear();
        readMemoryGridPane.getChildren().clear();

        readRowCount = 0;
        readMemoryRowCount = 0;

        labelWaiting.setVisible(true);
        labelWaitingMemory.setVisible(true);

        labelWaiting.setText(getString("waiting_for_a_tag"));
        labelWaitingMemory.setText(getString("waiting_for_a_tag"));

        readGridPane.setVisible(false);
        readMemoryGridPane.setVisible(false);

        buttonWrite.setDisable(true);
        ndefRecords = null;
    }

    /**
     * Saves the tag, redraws its info and starts the memory read. The write button is re-enabled
     * only when records are queued, since resetReadView has just disabled it.
     */
    @Override
    public void onCardDetected(MifareTag card) {
        currentCard = card;

        resetReadView();

        showCardInfo(card);
        readCardMemory(card);

        if (recordEntries != null && !recordEntries.isEmpty()) {
            buttonWrite.setDisable(false);
        }
    }

    /**
     * Logs the UID, clears the view and forgets the tag. The success callbacks also call this
     * before onCardDetected to reread the same tag.
     */
    @Override
    public void onCardRemoved(MifareTag card) {
        ErrorLog.logMessage("Card removed: " + bytesToHex(card.getUid()));

        resetReadView();
        currentCard = null;
    }

    @Override
    public void onCardMemoryRead(MifareTag card) {
        showMemoryBlocks(card);
    }

    /**
     * After a successful write the tag is reread by the removal and detection pair, so the grids
     * show the new content.
     */
    @Override
    public void onWriteSucceeded(MifareTag card) {
        showSuccessDialog(getString("dialog_title_success_write"), getString("dialog_header_success_write"), getString("dialog_message_success_write"));
        onCardRemoved(card);
        onCardDetected(card);
    }

    /**
     * A failed write leaves the current view and tag as they are.
     */
    @Override
    public void onWriteFailed(MifareTag card) {
        showErrorDialog(getString("dialog_title_error_write_process"), getString("dialog_header_error_write_process"), getString("dialog_message_error_write_process"));
    }

    @Override
    public void onFormatSucceeded(MifareTag card) {
        // A successful format triggers the same reread as a write.
        showSuccessDialog(getString("dialog_title_success_format"), getString("dialog_header_success_format"), getString("dialog_message_success_format"));
        onCardRemoved(card);
        onCardDetected(card);
    }

    @Override
    public void onFormatFailed(MifareTag card) {
        showErrorDialog(getString("dialog_title_error_format_process"), getString("dialog_header_error_format_process"), getString("dialog_message_error_format_process"));
    }

    @Override
    public void onPasswordSetSucceeded(MifareTag card) {
        // After setting a password the reread shows the new protection state in the password row.
        showSuccessDialog(getString("dialog_title_success_password_set"), getString("dialog_header_success_password_set"), getString("dialog_message_success_password_set"));
        onCardRemoved(card);
        onCardDetected(card);
    }

    @Override
    public void onPasswordSetFailed(MifareTag card) {
        showErrorDialog(getString("dialog_title_error_password_set"), getString("dialog_header_error_password_set"), getString("dialog_message_error_password_set"));
    }

    @Override
    public void onPasswordUnsetSucceeded(MifareTag card) {
        // After removing a password the reread shows the protection state again.
        showSuccessDialog(getString("dialog_title_success_password_unset"), getString("dialog_header_success_password_unset"), getString("dialog_message_success_password_unset"));
        onCardRemoved(card);
        onCardDetected(card);
    }

    @Override
    public void onPasswordUnsetFailed(MifareTag card) {
        showErrorDialog(getString("dialog_title_error_password_unset"), getString("dialog_header_error_password_unset"), getString("dialog_message_error_password_unset"));
    }

    /**
     * Handles only version-check results with a non-null object, which is cast to UpdateObject.
     * When an update exists the label turns red and a confirmation offers the download page on OK;
     * otherwise the label shows the up-to-date text in dark grey.
     */
    @Override
    public void onRequestResult(String requestID, Object object) {
        if (UpdateApi.REQUEST_CHECK_VERSION.equals(requestID) && object != null) {
            UpdateObject updateObject = (UpdateObject) object;

            if (updateObject.haveUpdate) {
                labelUpdate.setText(getString("app_update_label_nok"));
                labelUpdate.setStyle("-fx-text-fill: #dd4747;");

                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(getString("dialog_title_update"));
                alert.setHeaderText(getString("dialog_header_update"));

                Label label = new Label(getString("dialog_message_update"));
                label.setWrapText(false);

                alert.getDialogPane().setContent(label);

                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(loadImage("app_icon.png"));

                if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                    alert.setResizable(true);
                }

                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    openLink("https://apps.vendor.example/ntgui/update/");
                }

            } else {
                labelUpdate.setText(getString("app_update_label_ok"));
                labelUpdate.setStyle("-fx-text-fill: #333;");
            }
        }
    }

    /**
     * Request start and finish events need no UI change; only results are handled.
     */
    @Override
    public void onRequestStarted(String requestID, Object object) {
    }

    @Override
    public void onRequestFinished(String requestID, Object object) {
    }
}
