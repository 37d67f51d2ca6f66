/*
 * Supplies small JavaFX building blocks for showing information. These are a two-part styled text
 * block, a "..." button that opens a read-only information dialog, and an icon chosen by NDEF
 * record type. The methods are independent static factories with no shared state, and each call
 * returns a new node. Text labels come from StringResolver, and images and the stylesheet are
 * loaded through UiHelper.
 */
package app.ui.dialogs;

import app.desktop.support.HardwareId;
import app.desktop.support.UiHelper;
import app.desktop.settings.StringResolver;
import ndef.NdefRecord;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class InfoWidgets {

    /////////////////////////////
    //     CUSTOM COMPONENTS   //
    /////////////////////////////
    public static TextFlow createInfoText(String title, String description) {
        // Title and description are separate Text nodes so each keeps its own color and size; the
        // leading newline on the description starts it on the line below the title inside the
        // TextFlow.
        Text textTitle = new Text(title);
        textTitle.setFill(Color.ORANGE);
        textTitle.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 18));

        Text textDescription = new Text("\n" + description);
        textDescription.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 14));

        return new TextFlow(textTitle, textDescription);
    }

    public static Button createInfoButton(String title, String description) {
        Button infoButton = new Button();
        infoButton.getStyleClass().add("custom-button");
        infoButton.setText("...");
        // A new dialog is built on every click, so repeated clicks open separate windows, each
        // using the title and description captured when the button was created.
        infoButton.setOnMouseClicked(event -> {

            Dialog dialog = new Dialog();
            dialog.setTitle(StringResolver.getString("dialog_title_information"));
            dialog.setHeaderText(title);
            dialog.setResizable(false);
            // These sizes set the initial window; the minimum sizes on the dialog pane below keep
            // its content at least 500 by 400.
            dialog.setWidth(500);
            dialog.setHeight(400);

            // Add simple text contents
            TextArea text = new TextArea();
            text.setText(description);
            // Read-only, so the text can still be scrolled and selected but not changed.
            text.setEditable(false);
            // The TextArea gets the global stylesheet directly because it lives in the dialog's
            // own scene.
            text.getStylesheets().add(UiHelper.getStyleSheetUrl("global.css"));

            dialog.getDialogPane().setContent(text);
            dialog.getDialogPane().setMinWidth(500);
            dialog.getDialogPane().setMinHeight(400);
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(StringResolver.getString("dialog_close_button"), ButtonBar.ButtonData.OK_DONE));

            // Add icon
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(UiHelper.loadImage("app_icon.png"));

            // Resizing stays off on every platform except Linux, where the flag cleared earlier is
            // turned back on just before showing.
            if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX)
                dialog.setResizable(true);
            // show() does not block, so the click handler returns at once and the dialog closes
            // through its single close button.
            dialog.show();
        });
        return infoButton;
    }

    public static ImageView createTypeIcon(NdefRecord.RecordType type) {
        // Fallback image for any record type that none of the switch cases below names.
        String imageURI = "nfc_type_unknown.png";
        // A switch on a null enum throws NullPointerException, so callers must pass a non-null
        // type.
        switch (type) {
            case URI:
                imageURI = "nfc_type_uri.png";
                break;
            case TEXT:
                imageURI = "nfc_type_text.png";
                break;
            case ANDROID_PKG:
                imageURI = "nfc_type_app.png";
                break;
            case SMS:
                imageURI = "nfc_type_sms.png";
                break;
            case TEL:
                imageURI = "nfc_type_tel.png";
                break;
            case MAIL:
                imageURI = "nfc_type_mail.png";
                break;
            case FILE:
                imageURI = "nfc_type_file.png";
                break;
            case GEO:
                imageURI = "nfc_type_geo.png";
                break;
            case VCARD:
                imageURI = "nfc_type_contact.png";
                break;
            case WIFI:
                imageURI = "nfc_type_wifi.png";
                break;
            case BLUETOOTH:
                imageURI = "nfc_type_bluetooth.png";
                break;
            case FACEBOOK:
                imageURI = "nfc_type_facebook.png";
                break;
            case TWITTER:
                imageURI = "nfc_type_twitter.png";
                break;
            case GOOGLEPLUS:
                imageURI = "nfc_type_googleplus.png";
                break;
            case LINKEDIN:
                imageURI = "nfc_type_linkedin.png";
                break;
            case PINTEREST:
                imageURI = "nfc_type_pinterest.png";
                break;
            case INSTAGRAM:
                imageURI = "nfc_type_instagram.png";
                break;
            case DRIBBBLE:
                imageURI = "nfc_type_dribbble.png";
                break;
            case FLICKR:
                imageURI = "nfc_type_flickr.png";
                break;
            case TUMBLR:
                imageURI = "nfc_type_tumblr.png";
                break;
            case GITHUB:
                imageURI = "nfc_type_github.png";
                break;
            case SLACK:
                imageURI = "nfc_type_slack.png";
                break;
            case SKYPE:
                imageURI = "nfc_type_skype.png";
                break;
            case SNAPCHAT:
                imageURI = "nfc_type_snapchat.png";
                break;
            case REDDIT:
                imageURI = "nfc_type_reddit.png";
                break;
            case SOUNDCLOUD:
                imageURI = "nfc_type_soundcloud.png";
                break;
            case STEAM:
                imageURI = "nfc_type_steam.png";
                break;
            case TWITCH:
                imageURI = "nfc_type_twitch.png";
                break;
            case BITCOIN:
                imageURI = "nfc_type_bitcoin.png";
                break;
        }
        // Only the file name is chosen here; UiHelper.loadIcon turns it into the returned
        // ImageView.
        return UiHelper.loadIcon(imageURI);
    }

}
