/*
 * Shows the application's modal message dialogs, loads images and stylesheets from classpath
 * resources, and opens URLs in the system browser. The four show…Dialog methods share one pattern:
 * an Alert of the given type, the message in a non-wrapping Label, the window icon from
 * app_icon.png, resizing turned on only on Linux as reported by HardwareId, and a blocking
 * showAndWait. Image helpers resolve names under IMAGE_PATH and stylesheet names under STYLE_PATH.
 * openLink falls back to a dialog that shows the URL when the desktop browser can't be used.
 */
package app.desktop.support;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import app.desktop.settings.StringResolver;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class UiHelper {
    /**
     * Sentinel for keeping the image's own size; loadSizedImageView sets a fit dimension only for
     * values above it.
     */
    public static final int NO_SIZE = -1;
    /**
     * Side length in pixels of the square graphics shown in the success and error dialogs.
     */
    public static final int ICON_SIZE = 40;

    private static final String IMAGE_PATH = "/com/zendeno/nfctools/images/";
    private static final String STYLE_PATH = "/com/zendeno/nfctools/styles/";

    public static void showInfoDialog(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);

        Label label = new Label(message);
        // With wrapping off, the dialog widens to fit the longest line; explicit line breaks in
        // the message still split it into lines.
        label.setWrapText(false);
        alert.getDialogPane().setContent(label);

        // The Alert's dialog pane already has a scene whose window is a Stage, which lets the icon
        // be attached before the alert is shown.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(loadImage("app_icon.png"));

        // Linux is the only platform on which these alerts become resizable.
        if(HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
            alert.setResizable(true);
        }

        // showAndWait blocks until the user closes the alert and must be called on the JavaFX
        // application thread.
        alert.showAndWait();
    }

    public static void showSuccessDialog(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        // Unlike the info dialog, this replaces the default information graphic with a 40-pixel
        // success icon.
        alert.setGraphic(loadIcon("success.png"));
        alert.setTitle(title);
        alert.setHeaderText(header);

        Label label = new Label(message);
        label.setWrapText(false);
        alert.getDialogPane().setContent(label);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(loadImage("app_icon.png"));

        if(HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
            alert.setResizable(true);
        }

        alert.showAndWait();
    }

    public static void showWarningDialog(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(header);

        Label label = new Label(message);
        label.setWrapText(false);
        alert.getDialogPane().setContent(label);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(loadImage("app_icon.png"));

        if(HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
            alert.setResizable(true);
        }

        alert.showAndWait();
    }

    public static void showErrorDialog(String title, String header, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        // The error icon replaces the Alert's built-in error graphic at the same 40-pixel size.
        alert.setGraphic(loadIcon("error.png"));
        alert.setTitle(title);
        alert.setHeaderText(header);

        Label label = new Label(message);
        label.setWrapText(false);
        alert.getDialogPane().setContent(label);

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(loadImage("app_icon.png"));

        if(HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
            alert.setResizable(true);
        }

        alert.showAndWait();
    }

    public static ImageView loadImageView(String imageName) {
        return loadSizedImageView(imageName, NO_SIZE, NO_SIZE);
    }

    public static ImageView loadIcon(String imageName) {
        return loadSizedImageView(imageName, ICON_SIZE, ICON_SIZE);
    }

    public static ImageView loadSizedImageView(String imageName, int width, int height) {
        // A missing resource gives a null stream, which the Image constructor rejects with
        // NullPointerException, so an unknown name fails here instead of producing an empty view.
        ImageView image = new ImageView(new Image(UiHelper.class.getResourceAsStream(IMAGE_PATH + imageName)));
        // A value of 0 passes this test and sets a fit of 0, which ImageView treats as no fit on
        // that axis; loadIcon, for example, gives a 40 by 40 view.
        if(width > NO_SIZE) {
            image.setFitWidth(width);
        }
        if(height > NO_SIZE) {
            image.setFitHeight(height);
        }
        return image;
    }

    public static java.awt.Image loadAwtImage(String path, int width, int height) {
        java.awt.Image img = null;
        // try-with-resources closes the stream even when decoding or scaling fails; any failure is
        // logged and null is returned.
        try (InputStream stream = UiHelper.class.getResourceAsStream(IMAGE_PATH + path)) {
            img = ImageIO.read(stream);
            // A negative width or height, such as NO_SIZE, makes getScaledInstance keep the aspect
            // ratio taken from the other dimension.
            img = img.getScaledInstance(width, height, java.awt.Image.SCALE_DEFAULT);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
        return img;
    }

    @NotNull
    @Contract("_ -> new")
    public static Image loadImage(String imageName) {
        return new Image(UiHelper.class.getResourceAsStream(IMAGE_PATH + imageName));
    }

    public static String getStyleSheetUrl(String styleSheetName) {
        // Returns the resource URL as text, the form JavaFX stylesheet lists expect; a name not on
        // the classpath makes getResource return null and this line throw NullPointerException.
        return UiHelper.class.getResource(STYLE_PATH + styleSheetName).toExternalForm();
    }

    public static void openLink(String url) {
        try {
            // getDesktop throws UnsupportedOperationException where the desktop API isn't
            // supported, and browse throws for a malformed URI or a failed launch; all of these
            // take the fallback below.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            // Show a dialog with the url to copy/paste if Desktop.browse fails
            Dialog dialog = new Dialog();
            dialog.setTitle(StringResolver.getString("dialog_title_open_url_alternative"));
            dialog.setHeaderText(StringResolver.getString("dialog_message_open_url_alternative"));
            // Fixed at 500 pixels wide by default; on Linux it is made resizable below, matching
            // the alert dialogs.
            dialog.setResizable(false);
            dialog.setWidth(500);

            TextArea text = new TextArea();
            text.setText(url);
            // A read-only text area lets the user select and copy the URL without changing it.
            text.setEditable(false);
            text.getStylesheets().add(UiHelper.getStyleSheetUrl("global.css"));

            dialog.getDialogPane().setContent(text);
            dialog.getDialogPane().setMinWidth(500);
            dialog.getDialogPane().setMinHeight(100);
            // A JavaFX Dialog can only be closed through its window controls when it has a button,
            // so this close button is what makes the dialog dismissible.
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(StringResolver.getString("dialog_close_button"), ButtonBar.ButtonData.OK_DONE));

            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(loadImage("app_icon.png"));

            if(HardwareId.detectPlatform() == HardwareId.OsType.LINUX) {
                dialog.setResizable(true);
            }

            // show returns at once instead of waiting, so openLink doesn't block its caller even
            // on this fallback path.
            dialog.show();
        }
    }
}
