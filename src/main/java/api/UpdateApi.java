package api;

import com.google.gson.Gson;
import com.zendeno.libs.api.models.UpdateObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import app.desktop.support.ErrorLog;
import app.desktop.support.HttpRequests;
import nfc.RequestListener;

/**
 * Asks the update server for the newest version of the application
 */
public class UpdateApi {
    public static final String REQUEST_CHECK_VERSION = "kCheckVersion";
    public static final String APP_VERSION = "1.0.0";

    // The server address is a setting: a system property over the vendor's address
    public static final String SERVER_PROPERTY = "nfctools.update.url";
    public static final String DEFAULT_SERVER = "https://apps.vendor.example/ntgui/api/version";

    private final RequestListener listener;

    public UpdateApi(RequestListener listener) {
        this.listener = listener;
    }

    public void check() {
        Thread thread = new Thread(() -> {
            Platform.runLater(() -> listener.onRequestStarted(REQUEST_CHECK_VERSION, null));

            UpdateObject updateObject = null;
            try {
                String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)
                        + "?version=" + URLEncoder.encode(APP_VERSION, StandardCharsets.UTF_8);
                String answer = url.startsWith("https://")
                        ? HttpRequests.sendSecureRequest(url, HttpRequests.METHOD_GET, null)
                        : HttpRequests.sendRequest(url, HttpRequests.METHOD_GET, null);
                if (answer != null) {
                    updateObject = new Gson().fromJson(answer, UpdateObject.class);
                }
            } catch (Exception e) {
                ErrorLog.logException(e);
            }

            final UpdateObject result = updateObject;
            Platform.runLater(() -> {
                listener.onRequestResult(REQUEST_CHECK_VERSION, result);
                listener.onRequestFinished(REQUEST_CHECK_VERSION, result);
            });
        }, "UpdateApi");
        thread.setDaemon(true);
        thread.start();
    }
}
