package app.ui.dialogs;

import app.desktop.support.UiHelper;
import app.desktop.settings.StringResolver;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class PasswordDialogs {

    /////////////////////////////
    //           DIALOGS       //
    /////////////////////////////
    public static Dialog<String> createSetPasswordDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_set_password"));
        dialog.setHeaderText(StringResolver.getString("dialog_header_set_password"));
        dialog.setGraphic(UiHelper.loadIcon("set_password.png"));

        // Add OK and cancel buttons to the dialog
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        grid.add(new Label(StringResolver.getString("set_password_warning_text")), 0, 0);

        TextField mText = new TextField();
        mText.setPrefWidth(200);
        mText.setPromptText(StringResolver.getString("set_password_hint_text"));

        grid.add(new Label(StringResolver.getString("set_password_title_text")), 0, 1);
        grid.add(mText, 0, 2);

        // Enable the OK button only once a password was entered
        Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);

        // Do some validation (using the Java 8 lambda syntax).
        mText.textProperty().addListener((observable, oldValue, newValue) -> {
            okButtonNode.setDisable(newValue.trim().isEmpty());
        });

        // Set the content
        dialog.getDialogPane().setContent(grid);

        // Convert the result when the OK button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                return mText.getText();
            }
            return null;
        });
        return dialog;
    }

    public static Dialog<String> createUnsetPasswordDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_unset_password"));
        dialog.setHeaderText(StringResolver.getString("dialog_header_unset_password"));
        dialog.setGraphic(UiHelper.loadIcon("unset_password.png"));

        // Add OK and cancel buttons to the dialog
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        TextField mText = new TextField();
        mText.setPrefWidth(200);
        mText.setPromptText(StringResolver.getString("unset_password_hint_text"));

        grid.add(new Label(StringResolver.getString("unset_password_title_text")), 0, 0);
        grid.add(mText, 1, 0);

        // Enable the OK button only once a password was entered
        Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);

        // Do some validation (using the Java 8 lambda syntax).
        mText.textProperty().addListener((observable, oldValue, newValue) -> {
            okButtonNode.setDisable(newValue.trim().isEmpty());
        });

        // Set the content
        dialog.getDialogPane().setContent(grid);

        // Convert the result when the OK button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                return mText.getText();
            }
            return null;
        });
        return dialog;
    }
}
