/*
 * Sends one HTTP or HTTPS request built from a URL, a method name and an optional text body, and
 * returns the response body as a string. Both public methods follow the same sequence: open the
 * connection, reject CONNECT, set the method and the shared ten-second timeouts, write the UTF-8
 * body only for methods outside NO_BODY_METHODS, then read the response through ByteConverter and
 * disconnect. Read failures are logged to ErrorLog and give a null result. Failures while building
 * the URL, setting the method or writing the body propagate to the caller.
 */
package app.desktop.support;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.Nullable;

public class HttpRequests {
    public static final int STATUS_OK = 200;
    public static final int TIMEOUT_MS = 10000;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_PATCH = "PATCH";
    public static final String METHOD_TRACE = "TRACE";
    public static final String METHOD_CONNECT = "CONNECT";
    /**
     * Requests with these methods never carry a body here, so a non-null body passed with any of
     * them is ignored rather than written.
     */
    public static final String[] NO_BODY_METHODS = new String[]{METHOD_GET, METHOD_OPTIONS, METHOD_HEAD, METHOD_TRACE, METHOD_CONNECT};

    @Nullable
    public static String sendRequest(String requestUrl, String requestMethod, String requestBody) throws Exception {
        String returnValue = null;

        boolean allowWriting = true;

        URL url = new URL(requestUrl);
        // The cast assumes an http or https URL; other schemes, such as file, give a connection
        // that isn't an HttpURLConnection and throw ClassCastException.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        // HTTP method CONNECT isn't supported by this implementation of HttpURLConnection.
        if (METHOD_CONNECT.equals(requestMethod)) {
            // CONNECT returns null before any method or timeout is set, so callers can't tell it
            // apart from a failed read.
            return null;
        }

        con.setRequestMethod(requestMethod);
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);

        if(Arrays.asList(NO_BODY_METHODS).contains(requestMethod)) {
            allowWriting = false;
        }

        con.setDoInput(true);

        if(requestBody != null && allowWriting) {
            // Output must be enabled before getOutputStream is called, and the stream is closed
            // here so the whole body is sent before the response is read.
            con.setDoOutput(true);
            DataOutputStream printout = new DataOutputStream(con.getOutputStream());
            printout.write(requestBody.getBytes(StandardCharsets.UTF_8));
            printout.flush();
            printout.close();
        }

        try {
            // getInputStream sends the request if it hasn't been sent yet and throws for error
            // statuses of 400 and above, which lands in the catch and leaves the result null.
            InputStream inputStream = new BufferedInputStream(con.getInputStream());
            returnValue = ByteConverter.inputStreamToString(inputStream);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }

        con.disconnect();

        return returnValue;
    }

    @Nullable
    public static String sendSecureRequest(String requestUrl, String requestMethod, String requestBody) throws Exception {
        String returnValue = null;

        boolean allowWriting = true;

        URL url = new URL(requestUrl);
        // Same flow as sendRequest, but this cast needs an https URL, so a plain http URL throws
        // ClassCastException here.
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        // HTTP method CONNECT isn't supported by this implementation of HttpURLConnection.
        if (METHOD_CONNECT.equals(requestMethod)) {
            return null;
        }

        con.setRequestMethod(requestMethod);
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);

        if(Arrays.asList(NO_BODY_METHODS).contains(requestMethod)) {
            allowWriting = false;
        }

        con.setDoInput(true);

        if(requestBody != null && allowWriting) {
            con.setDoOutput(true);
            DataOutputStream printout = new DataOutputStream(con.getOutputStream());
            printout.write(requestBody.getBytes(StandardCharsets.UTF_8));
            printout.flush();
            printout.close();
        }

        try {
            InputStream inputStream = new BufferedInputStream(con.getInputStream());
            returnValue = ByteConverter.inputStreamToString(inputStream);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }

        con.disconnect();

        return returnValue;
    }
}
