package app.desktop.settings;

import app.desktop.support.ErrorLog;

import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings of the application, kept across starts in the user preferences
 */
public class AppSettings {
    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "en";

    private static AppSettings instance;

    private final Preferences preferences;
    private String language;
    private boolean initialized = false;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private AppSettings() {
        preferences = Preferences.userNodeForPackage(AppSettings.class);

        // Default to the system language when it is translated, else English
        String systemLanguage = Locale.getDefault().getLanguage();
        if (!Arrays.asList(StringResolver.LANGUAGES).contains(systemLanguage)) {
            systemLanguage = DEFAULT_LANGUAGE;
        }

        language = preferences.get(KEY_LANGUAGE, systemLanguage);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        preferences.put(KEY_LANGUAGE, language);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            ErrorLog.logException(e);
        }
    }
}
