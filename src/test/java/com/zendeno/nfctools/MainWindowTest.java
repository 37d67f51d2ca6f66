package com.zendeno.nfctools;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.desktop.settings.AppSettings;
import app.desktop.support.UidHasher;
import ndef.NdefMessage;
import ndef.types.TextRecord;
import ndef.types.UriRecord;
import support.Fx;
import support.Tags;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The jobs of the main window, started as the program starts it, against the reader stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
    private static final int ADD_TEXT = 0;
    private static final int ADD_URI = 1;
    private static final int ADD_DATA = 12;
    private static final int MORE_SAVE = 1;
    private static final int MORE_CLEAR = 3;
    private static final int MORE_IMPORT = 4;

    private static Stage stage;
    private static Parent root;

    @BeforeAll
    static void start() {
        Tags.take(0);
        Tags.take(1);
        AppSettings.getInstance().setLanguage("en");
        stage = Fx.call(() -> {
            Stage primaryStage = new Stage();
            new NFCToolsGUI().start(primaryStage);
            return primaryStage;
        });
        root = Fx.call(() -> stage.getScene().getRoot());
    }

    @AfterAll
    static void end() {
        Tags.take(0);
        Tags.take(1);
    }

    @Test
    @Order(1)
    void startsWithEveryTextAndTheFirstReader() {
        assertEquals("NFC Tools For Desktop", Fx.call(stage::getTitle));
        assertFalse(Fx.call(() -> stage.getIcons().stream().anyMatch(Image::isError) || stage.getIcons().isEmpty()));
        for (Labeled labeled : Fx.find(root, Labeled.class)) {
            String text = Fx.call(labeled::getText);
            assertTrue(text != null && !text.isEmpty() && !text.startsWith("%"), "no text on " + labeled);
        }
        assertEquals("Approach an NFC tag", Fx.call(() -> label("labelWaiting").getText()));
        assertEquals("Reader: Stand-in NFC Reader 1 (reader1.bin)", Fx.call(() -> button("buttonOptionReader").getText()));
        assertEquals("Language: English", Fx.call(() -> button("buttonOptionLang").getText()));
        assertFalse(Fx.call(() -> button("buttonNoReader1").isVisible()));
    }

    @Test
    @Order(2)
    void readsATagThenClearsTheViewWhenItIsTakenOff() {
        String longText = "x".repeat(300);
        byte[] usText = {0x05, 'e', 'n', '-', 'U', 'S', 'H', 'i'};
        tap(0, withMessage(Tags.ntag(135), message(TextRecord.createRecord(longText), UriRecord.createRecord("tel:+33123456789"),
                new ndef.NdefRecord((byte) 1, false, TextRecord.TEXT_TYPE, new byte[0], usText))));

        String view = Fx.texts(grid("readGridPane"));
        assertTrue(view.contains("Tag type: ISO 14443-3A NXP Mifare Ultralight - NTAG215"), view);
        assertTrue(view.contains("Serial number 04:5A:3C:7B:21:80:5E"), view);
        assertTrue(view.contains("ATR 3B:8F:80:01:80:4F:0C:A0:00:00:03:06:03:00:03"), view);
        assertTrue(view.contains("Memory size 540 bytes : 135 pages"), view);
        assertTrue(view.contains("Password protected No"), view);
        assertTrue(view.contains("Record 0: Text (en) " + longText), view);
        assertTrue(view.contains("Record 1: Tel +33123456789"), view);
        assertTrue(view.contains("Record 2: Text (en-US) Hi"), view);

        Tags.take(0);
        waitFor("the view is cleared", () -> label("labelWaiting").isVisible() && grid("readGridPane").getChildren().isEmpty());
    }

    @Test
    @Order(3)
    void readsTheMemoryUpToItsLastPage() {
        tap(0, Tags.blank("ntag213.bin"));

        String memory = Fx.texts(grid("readMemoryGridPane"));
        assertTrue(memory.contains("Address 00 : Serial number [ 04:5A:3C:EA ] Read only"), memory);
        assertTrue(memory.contains("Address 03 : Capability container [ E1:10:12:00 ] Readable and writable"), memory);
        assertTrue(memory.contains("Address 29 : Configuration [ 04:00:00:FF ]"), memory);
        assertTrue(memory.contains("Address 2C : Password acknowledge [ 00:00:00:00 ] Write only"), memory);
        assertFalse(memory.contains("Address 2D"), memory);
    }

    @Test
    @Order(4)
    void editsAMemoryBlock() {
        tap(0, Tags.blank("ntag213.bin"));

        Fx.click(cell(grid("readMemoryGridPane"), 0x10, 2));
        DialogPane edit = Fx.dialog();
        Fx.run(() -> Fx.fields(edit).get(0).setText("de:ad:be:eg"));
        assertTrue(Fx.call(() -> Fx.button(edit, ButtonData.OK_DONE).isDisable()));
        Fx.run(() -> Fx.fields(edit).get(0).setText("de:ad:be:ef"));
        Fx.press(edit, ButtonData.OK_DONE);
        answer("The block was written");

        assertArrayEquals(new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, Arrays.copyOfRange(Tags.image(0), 64, 68));
        waitFor("the view shows the new data", () -> Fx.texts(grid("readMemoryGridPane")).contains("Address 10 : Data [ DE:AD:BE:EF ]"));
    }

    @Test
    @Order(5)
    void composesRecordsAndMovesEditsAndDeletesTheirRows() {
        clearList();
        DialogPane text = openAddDialog(ADD_TEXT);
        assertTrue(Fx.call(() -> Fx.button(text, ButtonData.OK_DONE).isDisable()));
        fillAndConfirm(text, "Hello tag");
        addRecord(ADD_URI, "https://www.example.com/nfc");
        assertEquals("Text Hello tag", row(0));
        assertEquals("URL / URI https://www.example.com/nfc", row(1));

        Fx.click(cell(grid("writeGridPane"), 1, 3));
        waitFor("the URI moves up", () -> row(0).startsWith("URL / URI"));
        Fx.click(cell(grid("writeGridPane"), 0, 4));
        waitFor("the URI moves down", () -> row(1).startsWith("URL / URI"));

        Fx.click(cell(grid("writeGridPane"), 0, 2));
        DialogPane edit = Fx.dialog();
        assertEquals("Hello tag", Fx.call(() -> Fx.fields(edit).get(0).getText()));
        fillAndConfirm(edit, "Hello again");
        waitFor("the row is edited", () -> row(0).equals("Text Hello again"));

        Fx.click(cell(grid("writeGridPane"), 1, 5));
        waitFor("the URI row is deleted", () -> grid("writeGridPane").getChildren().size() == 6);
    }

    @Test
    @Order(6)
    void writesTheRecordsToTheTag() {
        tap(0, Tags.blank("ntag213.bin"));
        clearList();
        addRecord(ADD_TEXT, "Hello tag");
        addRecord(ADD_URI, "https://www.example.com/nfc");

        Fx.click(button("buttonWrite"));
        answer("Write complete");

        byte[] expected = message(TextRecord.createRecord("Hello tag"), UriRecord.createRecord("https://www.example.com/nfc"));
        assertArrayEquals(expected, Arrays.copyOfRange(Tags.image(0), 16, 16 + expected.length));
        waitFor("the read view shows the records", () -> Fx.texts(grid("readGridPane")).contains("Record 1: https://www. example.com/nfc"));

        addRecord(ADD_DATA, "text/plain", "y".repeat(200));
        Fx.click(button("buttonWrite"));
        answer("Not enough memory");
    }

    @Test
    @Order(7)
    void savingAnEmptyListTellsThereIsNothingToSave() {
        clearList();
        Fx.later(moreItem(MORE_SAVE)::fire);
        answer("No record to save");
    }

    @Test
    @Order(8)
    void clearsTheListOnceConfirmed() {
        addRecord(ADD_TEXT, "Hello tag");
        Fx.later(moreItem(MORE_CLEAR)::fire);
        answer("Remove all the records of the list?");
        waitFor("the list is empty", () -> grid("writeGridPane").getChildren().isEmpty());
    }

    @Test
    @Order(9)
    void importsTheRecordsOfTheTag() {
        clearList();
        tap(0, withMessage(Tags.blank("ntag213.bin"), message(TextRecord.createRecord("Hello tag"), UriRecord.createRecord("sms:0612345678?body=hi"),
                UriRecord.createRecord("mailto:a@b.c?subject=x=y"))));

        Fx.later(moreItem(MORE_IMPORT)::fire);
        waitFor("the records become rows", () -> grid("writeGridPane").getChildren().size() == 18);
        assertEquals("Text Hello tag", row(0));
        assertEquals("SMS 0612345678 hi", row(1));
        assertEquals("Mail a@b.c x=y", row(2));
    }

    @Test
    @Order(10)
    void erasesATag() {
        tap(0, withMessage(Tags.blank("ntag213.bin"), message(TextRecord.createRecord("Hello tag"))));

        Fx.click(button("buttonOtherErase"));
        answer("Write complete");

        assertArrayEquals(new byte[]{0x03, 0x04, (byte) 0xD8, 0x00, 0x00, 0x00, (byte) 0xFE}, Arrays.copyOfRange(Tags.image(0), 16, 23));
        waitFor("the tag is read again", () -> !label("labelWaitingMemory").isVisible());
        assertFalse(Fx.texts(grid("readGridPane")).contains("Record"));
    }

    @Test
    @Order(11)
    void formatsATag() {
        tap(0, withMessage(Tags.blank("ntag213.bin"), message(TextRecord.createRecord("Hello tag"))));

        Fx.click(button("buttonOtherFormat"));
        answer("Format complete");

        assertArrayEquals(new byte[36 * 4], Arrays.copyOfRange(Tags.image(0), 16, 160));
    }

    @Test
    @Order(12)
    void setsAndRemovesAPassword() {
        tap(0, Tags.blank("ntag213.bin"));

        Fx.click(button("buttonOtherSetPassword"));
        fillAndConfirm(Fx.dialog(), "secret");
        answer("Password set");
        byte[] image = Tags.image(0);
        assertArrayEquals(new byte[]{0x04, 0x00, 0x00, 0x00}, Arrays.copyOfRange(image, 164, 168));
        assertArrayEquals(Arrays.copyOf(UidHasher.hash("secret"), 4), Arrays.copyOfRange(image, 172, 176));
        waitFor("the view shows the password", () -> Fx.texts(grid("readGridPane")).contains("Password protected Yes"));

        // at the next tap the tag refuses writes until the password is given
        tap(0, image);
        Fx.click(button("buttonOtherErase"));
        answer("Write failed");

        Fx.click(button("buttonOtherUnsetPassword"));
        fillAndConfirm(Fx.dialog(), "wrong");
        answer("Cannot remove the password");

        Fx.click(button("buttonOtherUnsetPassword"));
        fillAndConfirm(Fx.dialog(), "secret");
        answer("Password removed");
        assertEquals((byte) 0xFF, Tags.image(0)[167]);
        waitFor("the view shows no password", () -> Fx.texts(grid("readGridPane")).contains("Password protected No"));
    }

    @Test
    @Order(13)
    void opensTheShopLinkOrShowsItToCopy() {
        Fx.click(button("buttonShop"));
        DialogPane link = Fx.dialog();
        assertEquals("https://redir.vendor.example/shop-en", Fx.call(() -> ((TextArea) link.getContent()).getText()));
        Fx.press(link, ButtonData.OK_DONE);
    }

    @Test
    @Order(14)
    void changesTheReaderThenReadsAndWritesTheClassicTagOnIt() {
        Tags.put(1, Tags.blank("classic1k.bin"));
        Fx.click(button("buttonOptionReader"));
        DialogPane choice = Fx.dialog();
        Fx.run(() -> Fx.find(choice, ChoiceBox.class).get(0).getSelectionModel().select(1));
        Fx.press(choice, ButtonData.OK_DONE);
        answer("Stand-in NFC Reader 2 (reader2.bin)");
        waitFor("the Classic tag is read", () -> Fx.texts(grid("readGridPane")).contains("NXP Mifare Classic 1k")
                && !label("labelWaitingMemory").isVisible());

        Fx.click(button("buttonOtherFormat"));
        answer("Tag not supported");

        clearList();
        addRecord(ADD_TEXT, "Hello classic");
        Fx.click(button("buttonWrite"));
        answer("Write complete");
        byte[] expected = message(TextRecord.createRecord("Hello classic"));
        assertArrayEquals(expected, Arrays.copyOfRange(Tags.image(1), 64 + 2, 64 + 2 + expected.length));
    }

    // ------------------------------------------------------------------ helpers

    private static byte[] message(ndef.NdefRecord... records) {
        NdefMessage message = new NdefMessage();
        for (ndef.NdefRecord record : records) {
            message.addRecord(record);
        }
        return message.toBytes();
    }

    private static byte[] withMessage(byte[] image, byte[] message) {
        System.arraycopy(message, 0, image, 16, message.length);
        return image;
    }

    /** Once a read under way is over, takes the tag off, then puts the image on the reader and waits until it is read. */
    private static void tap(int reader, byte[] image) {
        waitFor("no read is under way", () -> label("labelWaiting").isVisible() || !label("labelWaitingMemory").isVisible());
        Tags.take(reader);
        waitFor("the view is cleared", () -> label("labelWaiting").isVisible() && grid("readGridPane").getChildren().isEmpty());
        Tags.put(reader, image);
        waitFor("the tag is read", () -> !label("labelWaiting").isVisible() && !label("labelWaitingMemory").isVisible());
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (Fx.call(condition::getAsBoolean)) {
                return;
            }
            Fx.pause(100);
        }
        fail("Waited in vain: " + what);
    }

    /** Checks the header of the dialog the program shows, and presses its OK button. */
    private static void answer(String header) {
        DialogPane pane = Fx.dialog();
        assertEquals(header, Fx.header(pane));
        Fx.press(pane, ButtonData.OK_DONE);
    }

    private static DialogPane openAddDialog(int item) {
        Fx.later(Fx.call(() -> button("buttonAddRecord").getContextMenu().getItems().get(item))::fire);
        return Fx.dialog();
    }

    private static void fillAndConfirm(DialogPane pane, String... values) {
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            Fx.run(() -> Fx.fields(pane).get(index).setText(values[index]));
        }
        Fx.press(pane, ButtonData.OK_DONE);
    }

    private static void addRecord(int item, String... values) {
        int rows = Fx.call(() -> grid("writeGridPane").getChildren().size());
        fillAndConfirm(openAddDialog(item), values);
        waitFor("the row is added", () -> grid("writeGridPane").getChildren().size() == rows + 6);
    }

    private static void clearList() {
        if (!Fx.call(() -> grid("writeGridPane").getChildren().isEmpty())) {
            Fx.later(moreItem(MORE_CLEAR)::fire);
            answer("Remove all the records of the list?");
        }
    }

    private static MenuItem moreItem(int item) {
        return Fx.call(() -> button("buttonMore").getContextMenu().getItems().get(item));
    }

    private static String row(int row) {
        return Fx.texts(cell(grid("writeGridPane"), row, 1));
    }

    private static Node cell(GridPane grid, int row, int column) {
        return Fx.call(() -> grid.getChildren().stream()
                .filter(node -> GridPane.getRowIndex(node) == row && GridPane.getColumnIndex(node) == column)
                .findFirst().orElseThrow());
    }

    private static Label label(String id) {
        return (Label) root.lookup("#" + id);
    }

    private static Button button(String id) {
        return (Button) root.lookup("#" + id);
    }

    private static GridPane grid(String id) {
        return (GridPane) root.lookup("#" + id);
    }
}
