package app.desktop.support;

/**
 * A basic error logging class that enables to easily disable logging from this
 * app.
 */
public class ErrorLog {

    private static final boolean DEBUG = false;

    /**
     * Logs a message in debug mode.
     *
     * @param message Message to log. It is only logged if DEBUG is true.
     */
    public static void logMessage(final String message) {
        if (DEBUG) {
            System.out.println(message);
        }
    }

    /**
     * Logs an exception and specifies where the exception occurred . It is
     * only logged if DEBUG is set to true.
     *
     * @param exception exception to log. It is only logged if DEBUG is true.
     */
    public static void logException(final Exception exception) {
        if (DEBUG) {
            exception.printStackTrace();
        }
    }
}
