/*
 * Builds two JavaFX dialogs that let the user pick an interface language and a card reader. Each
 * dialog shows a single ChoiceBox in a padded grid, with Cancel and OK buttons. Each preselects
 * the current setting, read from AppSettings or ReaderManager. Its result converter turns the
 * chosen row back into a value the caller can store: a code from StringResolver.LANGUAGES or an
 * index into ReaderManager's terminal list. Both dialogs yield null on cancel or when no valid row
 * is selected, so callers must treat null as no change.
 */
package app.ui.dialogs;

import app.desktop.settings.AppSettings;
import app.desktop.settings.StringResolver;
import nfc.ReaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.GridPane;

import javax.smartcardio.CardTerminal;

public class ChoiceDialogs {

    /////////////////////////////
    //           DIALOGS       //
    /////////////////////////////
    public static Dialog<String> createLanguageDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_lang_choice"));
        dialog.setHeaderText(StringResolver.getString("dialog_header_lang_choice"));

        // Add OK and cancel buttons to the dialog
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // Labels are added in the same order as StringResolver.LANGUAGES, so a row index in the
        // choice box is also the index of its language code; the converter below depends on that
        // alignment.
        ArrayList<String> langList = new ArrayList<>();
        for (String lang : StringResolver.LANGUAGES) {
            langList.add(StringResolver.getString("lang_" + lang));
        }
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(langList));
        // Preselects the current language by its localized label: a stored language X selects the
        // string looked up under "lang_X".
        choiceBox.setValue(StringResolver.getString("lang_" + AppSettings.getInstance().getLanguage()));
        grid.add(choiceBox, 0, 0);

        // Set the content
        dialog.getDialogPane().setContent(grid);

        // Convert the result when the OK button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                String value = null;
                int index = choiceBox.getSelectionModel().getSelectedIndex();
                // The bounds check keeps a missing selection (index -1) away from the array, so
                // the dialog returns null instead of throwing.
                if (index >= 0 && index < StringResolver.LANGUAGES.length)
                    value = StringResolver.LANGUAGES[index];
                return value;
            }
            return null;
        });
        return dialog;
    }

    public static Dialog<Integer> createReaderDialog() {
        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle(StringResolver.getString("dialog_title_reader_choice"));
        dialog.setHeaderText(StringResolver.getString("dialog_header_reader_choice"));

        // Add OK and cancel buttons to the dialog
        ButtonType okButton = new ButtonType(StringResolver.getString("dialog_ok_button_reader_choice"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        ArrayList<String> readerList = new ArrayList<>();
        // The converter below checks indexes against this same list, so row positions in the box
        // line up with terminal positions here.
        List<CardTerminal> terminals = ReaderManager.getInstance().getTerminals();
        for (CardTerminal terminal : terminals) {
            String name = terminal.getName();

            // If the name holds bracketed parts, keep only the text of the last one
            if (name != null && !name.isEmpty()) {
                Pattern pattern = Pattern.compile("\\[(.*?)\\]");
                Matcher matcher = pattern.matcher(name);
                // Each find() overwrites name, so only the last bracket group survives: "Foo [A]
                // [B]" becomes "B", and a name without brackets is added unchanged.
                while (matcher.find()) {
                    name = matcher.group(1);
                }
            }
            readerList.add(name);
        }
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(readerList));
        // Preselects the reader at the index ReaderManager reports as selected.
        choiceBox.getSelectionModel().select(ReaderManager.getInstance().getSelectedIndex());
        grid.add(choiceBox, 0, 0);

        // Set the content
        dialog.getDialogPane().setContent(grid);

        // Convert the result when the OK button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                Integer value = null;
                int index = choiceBox.getSelectionModel().getSelectedIndex();
                // The returned Integer is a position in the terminals list, not a name; it is null
                // when nothing is selected.
                if (index >= 0 && index < terminals.size())
                    value = index;
                return value;
            }
            return null;
        });
        return dialog;
    }
}
