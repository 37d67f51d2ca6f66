package app.desktop.settings;

import com.zendeno.nfctools.NFCToolsGUI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import app.desktop.support.UiHelper;
import ndef.types.WifiRecord;
import support.Fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The language option, and the translations and images the code asks for. */
class LanguageTest {

    @Test
    void theChosenLanguageIsKeptAndUsedAtTheNextStart() {
        AppSettings.getInstance().setLanguage("en");
        Parent root = start();
        Button language = Fx.call(() -> (Button) root.lookup("#buttonOptionLang"));

        Fx.click(language);
        DialogPane choice = Fx.dialog();
        ChoiceBox<?> box = Fx.find(choice, ChoiceBox.class).get(0);
        assertEquals("English", Fx.call(box::getValue));
        Fx.run(() -> box.getSelectionModel().select(1));
        Fx.press(choice, ButtonData.OK_DONE);
        DialogPane changed = Fx.dialog();
        assertEquals("The language was changed", Fx.header(changed));
        Fx.press(changed, ButtonData.OK_DONE);

        assertEquals("Language: Français", Fx.call(language::getText));
        assertEquals("fr", Preferences.userNodeForPackage(AppSettings.class).get("language", null));
        String french = Fx.texts(start());
        assertTrue(french.contains("Effacer le tag Formater le tag") && french.endsWith("Lire Mémoire Écrire Autres Options À propos"), french);
        AppSettings.getInstance().setLanguage("en");
    }

    @Test
    void everyTextAndImageTheCodeAsksForIsThere() throws IOException {
        String code = read(Paths.get("src", "main", "java"), ".java") + read(Paths.get("src", "main", "resources"), ".fxml");
        List<String> keys = find(code, "getString\\(\"([a-z0-9_]+)\"\\)|=\"%([a-z0-9_]+)\"");
        keys.addAll(List.of(WifiRecord.AUTH_RESOURCE_KEYS));
        keys.addAll(List.of(WifiRecord.ENCRYPT_RESOURCE_KEYS));
        for (String language : StringResolver.LANGUAGES) {
            keys.add("lang_" + language);
        }
        for (String language : StringResolver.LANGUAGES) {
            assertTrue(Files.exists(Paths.get("src/main/resources/com/zendeno/nfctools/res/translations_" + language + ".properties")));
            ResourceBundle bundle = ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale(language));
            List<String> missing = keys.stream().filter(key -> !bundle.containsKey(key)).collect(Collectors.toList());
            assertTrue(missing.isEmpty(), language + " lacks " + missing);
        }

        List<String> images = find(code, "\"([a-z0-9_]+\\.png)\"");
        assertFalse(images.isEmpty());
        for (String image : images) {
            assertFalse(Fx.call(() -> UiHelper.loadImage(image).isError()), image);
        }
    }

    private static Parent start() {
        return Fx.call(() -> {
            Stage stage = new Stage();
            new NFCToolsGUI().start(stage);
            return stage.getScene().getRoot();
        });
    }

    private static String read(Path folder, String ending) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(path -> path.toString().endsWith(ending)).collect(Collectors.toList())) {
                text.append(Files.readString(file));
            }
        }
        return text.toString();
    }

    private static List<String> find(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return found;
    }
}
