package app.desktop.settings;

import java.util.ResourceBundle;

/**
 * Gives the translated strings of the bundle loaded at start
 */
public class StringResolver {
    // Codes of the languages that have a translation file
    public static final String[] LANGUAGES = new String[]{"en", "fr"};

    private static StringResolver instance;

    private ResourceBundle bundle;

    public static synchronized StringResolver getInstance() {
        if (instance == null) {
            instance = new StringResolver();
        }
        return instance;
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static String getString(String key) {
        return getInstance().bundle.getString(key);
    }
}
