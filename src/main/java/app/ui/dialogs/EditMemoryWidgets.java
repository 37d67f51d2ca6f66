/*
 * Builds JavaFX pieces for showing and editing memory blocks: a styled title-and-description text,
 * a button that opens a read-only information dialog, an icon-only edit button, and a dialog for
 * typing a block's bytes as hex. The edit dialog shows the current bytes and keeps its OK button
 * disabled while the typed text fails hex validation. When OK is pressed, it converts the accepted
 * text to a Byte array. Labels and titles come from StringResolver and images from UiHelper.
 */
package app.ui.dialogs;

import app.desktop.support.ByteConverter;
import app.desktop.support.HexValidator;
import app.desktop.support.HardwareId;
import app.desktop.support.UiHelper;
import app.desktop.settings.StringResolver;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class EditMemoryWidgets {

    /////////////////////////////
    //     CUSTOM COMPONENTS   //
    /////////////////////////////
    public static TextFlow createBlockText(String title, String description) {
        Text textTitle = new Text(title);
        textTitle.setFill(Color.ORANGE);
        textTitle.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 18));

        // The description is prefixed with a newline so it starts on its own line under the orange
        // title within one TextFlow.
        Text textDescription = new Text("\n" + description);
        textDescription.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 14));

        return new TextFlow(textTitle, textDescription);
    }

    public static Button createBlockInfoButton(String title, String description) {
        Button infoButton = new Button();
        infoButton.getStyleClass().add("custom-button");
        infoButton.setText("...");
        // A new dialog is built on each click and shown with show(), so it does not block and
        // several can be open at once.
        infoButton.setOnMouseClicked(event -> {
            Dialog dialog = new Dialog();
            dialog.setTitle(StringResolver.getString("dialog_title_information"));
            dialog.setHeaderText(title);
            dialog.setResizable(false);
            dialog.setWidth(500);
            dialog.setHeight(400);

            // Add simple text contents
            TextArea text = new TextArea();
            text.setText(description);
            text.setEditable(false);
            text.getStylesheets().add(UiHelper.getStyleSheetUrl("global.css"));

            dialog.getDialogPane().setContent(text);
            dialog.getDialogPane().setMinWidth(500);
            dialog.getDialogPane().setMinHeight(400);
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(StringResolver.getString("dialog_close_button"), ButtonBar.ButtonData.OK_DONE));

            // Add icon
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(UiHelper.loadImage("app_icon.png"));

            // Resizing is enabled only on Linux; elsewhere the dialog keeps its fixed size.
            if (HardwareId.detectPlatform() == HardwareId.OsType.LINUX)
                dialog.setResizable(true);
            dialog.show();
        });
        return infoButton;
    }

    /////////////////////////////
    //           DIALOGS       //
    /////////////////////////////
    public static Button createEditButton(byte address, byte[] data) {
        // Only styles the button and sets its icon; no click handler is attached here.
        Button editButton = new Button();
        editButton.getStyleClass().add("custom-button");
        editButton.setGraphic(UiHelper.loadSizedImageView("item_edit.png", 15, 15));
        return editButton;
    }

    public static Dialog<Byte[]> createEditMemoryDialog(byte address, byte[] data) {
        Dialog<Byte[]> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_edit_memory"));
        dialog.setHeaderText(StringResolver.getString("nfc_title_block_addr") + " " + ByteConverter.bytesToHex(new byte[]{address}));
        dialog.setGraphic(UiHelper.loadIcon("memory_icon.png"));

        // Add OK and cancel buttons to the dialog
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button_edit_memory"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // The current bytes rendered as hex with ':' separators; this string both prefills the
        // field and is shown read-only as the previous value.
        String previousData = ByteConverter.insertSeparator(ByteConverter.bytesToHex(data), ":", 2, false);

        TextField mText = new TextField();
        mText.setPromptText(StringResolver.getString("data_hint_edit_memory"));
        mText.setPrefWidth(200);
        mText.setText(previousData);

        grid.add(new Label(StringResolver.getString("previous_data_title_edit_memory")), 0, 0);
        grid.add(new Label(previousData), 1, 0);

        grid.add(new Label(StringResolver.getString("data_title_edit_memory")), 0, 1);
        grid.add(mText, 1, 1);

        // Enable the OK button only while the entered data is valid hex
        Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        // The initial state mirrors the listener below, since the listener only fires on later
        // edits.
        okButtonNode.setDisable(!HexValidator.isValid(previousData.toUpperCase()));

        mText.textProperty().addListener((observable, oldValue, newValue) -> {
            okButtonNode.setDisable(!HexValidator.isValid(newValue.toUpperCase()));
        });

        // Set the content
        dialog.getDialogPane().setContent(grid);

        // Convert the result when the OK button is clicked.
        dialog.setResultConverter(dialogButton -> {
            // Returns null both on Cancel and when OK is pressed with text that, once the colons
            // are removed, is shorter than 8 hex characters.
            if (dialogButton == okButton) {
                Byte[] byteArray = null;
                // Upper-cased as in the listener, so the same text that enabled OK is checked
                // again here.
                String content = mText.getText().toUpperCase();
                if (HexValidator.isValid(content)) {
                    content = content.replace(":", "");
                    // At least 8 hex digits, that is 4 bytes, are required: "01:02:03:04" becomes
                    // "01020304" and is converted, while "01:02:03" leaves 6 digits and yields
                    // null. Longer input is not trimmed.
                    if (content.length() >= 8) {
                        byteArray = ByteConverter.toByteObjects(ByteConverter.hexToBytes(content));
                    }
                }
                return byteArray;
            }
            return null;
        });
        return dialog;
    }
}
