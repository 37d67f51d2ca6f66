package com.zendeno.nfctools;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import app.desktop.settings.AppSettings;
import support.Fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start with no reader: the error dialog, then the "cannot connect" texts and the "get a reader" buttons. */
class NoReaderTest {

    @Test
    void startsWithTheErrorThenOffersToGetAReader() {
        System.setProperty("nfcstub.tags", "");
        AppSettings.getInstance().setLanguage("en");
        Stage stage = Fx.call(Stage::new);
        Fx.later(() -> {
            try {
                new NFCToolsGUI().start(stage);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        DialogPane error = Fx.dialog();
        assertEquals("Cannot initialize the reader", Fx.header(error));
        Fx.press(error, ButtonData.OK_DONE);

        for (int i = 0; i < 100 && !Fx.call(stage::isShowing); i++) {
            Fx.pause(100);
        }
        Parent root = Fx.call(() -> stage.getScene().getRoot());
        assertEquals("No NFC reader is connected", Fx.call(() -> ((Label) root.lookup("#labelWaiting")).getText()));
        assertEquals("No NFC reader is connected", Fx.call(() -> ((Label) root.lookup("#labelWaitingMemory")).getText()));
        assertEquals("Reader: none", Fx.call(() -> ((Button) root.lookup("#buttonOptionReader")).getText()));
        Button getReader = Fx.call(() -> (Button) root.lookup("#buttonNoReader1"));
        assertTrue(Fx.call(() -> getReader.isVisible() && root.lookup("#buttonNoReader2").isVisible()));

        Fx.click(getReader);
        DialogPane link = Fx.dialog();
        assertEquals("https://redir.vendor.example/getreader-en", Fx.call(() -> ((TextArea) link.getContent()).getText()));
    }
}
