package api;

import com.sun.net.httpserver.HttpServer;
import com.zendeno.libs.api.models.UpdateObject;
import com.zendeno.nfctools.NFCToolsGUI;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import app.desktop.settings.AppSettings;
import support.Fx;
import support.Tags;
import updateserver.UpdateServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The update check, against the update server stand-in. */
class UpdateApiTest {

    @Test
    void tellsWhetherTheServerKnowsANewerVersion() throws Exception {
        HttpServer newer = UpdateServer.start("9.0.0", 0);
        HttpServer same = UpdateServer.start(UpdateApi.APP_VERSION, 0);
        try {
            UpdateObject update = check(newer);
            assertTrue(update.haveUpdate);
            assertEquals("9.0.0", update.version);
            assertFalse(check(same).haveUpdate);
        } finally {
            newer.stop(0);
            same.stop(0);
        }
        assertNull(check(newer), "no server, no answer");
    }

    @Test
    void theWindowShowsTheUpdateInRedWithItsDialog() throws Exception {
        HttpServer newer = UpdateServer.start("9.0.0", 0);
        System.setProperty(UpdateApi.SERVER_PROPERTY, "http://127.0.0.1:" + newer.getAddress().getPort() + "/version");
        AppSettings.getInstance().setLanguage("en");
        try {
            Stage stage = Fx.call(() -> {
                Stage primaryStage = new Stage();
                new NFCToolsGUI().start(primaryStage);
                return primaryStage;
            });
            DialogPane update = Fx.dialog();
            assertEquals("A new version is available", Fx.header(update));
            Fx.press(update, ButtonData.CANCEL_CLOSE);
            Label label = Fx.call(() -> (Label) stage.getScene().getRoot().lookup("#labelUpdate"));
            assertEquals("An update is available", Fx.call(label::getText));
            assertTrue(Fx.call(label::getStyle).contains("#dd4747"));
        } finally {
            newer.stop(0);
        }
    }

    private static UpdateObject check(HttpServer server) {
        System.setProperty(UpdateApi.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        Fx.start();
        Tags listener = new Tags();
        new UpdateApi(listener).check();
        listener.expect("onRequestStarted");
        listener.expect("onRequestResult " + UpdateApi.REQUEST_CHECK_VERSION);
        listener.expect("onRequestFinished");
        return (UpdateObject) listener.result;
    }
}
