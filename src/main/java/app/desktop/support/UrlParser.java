/*
 * Parses a URL string into its path and its query parameters, decoded as UTF-8, through the static
 * parse factory. Instances are only created there and are read through the getters afterwards.
 */
package app.desktop.support;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UrlParser {
    private HashMap<String, String> params;
    private String path = null;

    /**
     * Returns null only for a null argument; a malformed URL is logged and yields a parser with no
     * params and a null path.
     */
    public static UrlParser parse(String url) {
        UrlParser parsedUrlString = null;

        if(url != null) {
            parsedUrlString = new UrlParser();

            URL currentURL = null;
            try {
                currentURL = new URL(url);
            } catch (Exception e) {
                ErrorLog.logException(e);
            }

            if(currentURL != null) {
                String query = currentURL.getQuery();

                // Splits the query string, if any, in pieces which
                // represent pairs of parameter-values:
                if(query != null) {
                    String[] queries = query.split("&");

                    for(String q: queries) {
                        // Splits each piece in the name and value:
                        String[] nameVal = q.split("=", 2);

                        if(nameVal.length != 0) {
                            try {
                                String key = URLDecoder.decode(nameVal[0], StandardCharsets.UTF_8);
                                // URLDecoder turns "+" into a space and percent escapes such as
                                // "%2F" into their characters.
                                String value = nameVal.length > 1 ? URLDecoder.decode(nameVal[1], StandardCharsets.UTF_8) : null;
                                // A repeated name keeps its last value, so "x=1&x=2" maps x to
                                // "2"; an empty piece from "&&" stores an empty key with a null
                                // value.
                                parsedUrlString.params.put(key, value);
                            } catch (Exception e) {
                                ErrorLog.logException(e);
                            }
                        }
                    }
                }

                parsedUrlString.path = currentURL.getPath();
            }
        }

        return parsedUrlString;
    }

    public String getParam(String name) {
        // Gives null both for an absent name and for a name given without "=", so use
        // getParams().containsKey to tell them apart.
        return this.params.getOrDefault(name, null);
    }

    public String getPath() {
        return this.path;
    }

    public Map<String, String> getParams() {
        // Returns the internal map itself, so changes made through it alter this parser's
        // parameters.
        return this.params;
    }

    private UrlParser() {
        this.params = new HashMap<>();
    }
}
