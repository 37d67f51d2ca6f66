/*
 * Converts a list of record maps to a JSON string and back, for saving and loading record sets.
 * toJson writes each map as a JSON object inside a "data" array, under a wrapper object that also
 * carries a version number. fromJson reverses this, rebuilding each map from a fixed set of known
 * keys. Record types travel as enum ordinals and NDEF records go through NdefRecord's own JSON
 * methods, so both directions must agree on these. Both methods log failures through ErrorLog
 * instead of throwing.
 */
package app.ndef.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ndef.NdefRecord;

import app.desktop.support.ErrorLog;
import app.ui.dialogs.RecordDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NdefJsonConverter {

    public static final String VERSION_KEY = "ntgui_version";
    public static final String DATA_KEY = "data";

    /**
     * Returns null when anything throws, for example a null list or a null map inside it, after
     * logging the exception.
     */
    public static String toJson(ArrayList<HashMap<String, Object>> recordList) {
        String result = null;
        try {
            JsonArray jsonArray = new JsonArray();
            for (HashMap<String, Object> curData : recordList) {
                JsonObject curJsonObject = new JsonObject();
                // Only String, Integer, RecordType and NdefRecord values are written; a value of
                // any other type, or a null value, is silently left out of the object.
                curData.forEach((key, value) -> {
                    if (value instanceof String) {
                        curJsonObject.addProperty(key, (String) value);
                    } else if (value instanceof Integer) {
                        curJsonObject.addProperty(key, (Integer) value);
                    } else if (value instanceof RecordDialogs.RecordType) {
                        RecordDialogs.RecordType selection = (RecordDialogs.RecordType) value;
                        // Stored as the ordinal, so reordering the RecordType constants changes
                        // what previously saved files decode to in fromJson.
                        curJsonObject.addProperty(key, selection.ordinal());
                    } else if (value instanceof NdefRecord) {
                        NdefRecord record = (NdefRecord) value;
                        curJsonObject.add(key, record.toJson());
                    }
                });
                jsonArray.add(curJsonObject);
            }

            // Now build final JSON string
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(VERSION_KEY, 15);
            jsonObject.add(DATA_KEY, jsonArray);
            result = jsonObject.toString();
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
        return result;
    }

    /**
     * Any parse or type error, such as a missing version or data entry, discards everything read
     * so far and yields an empty list; null or empty input yields an empty list without parsing.
     */
    public static ArrayList<HashMap<String, Object>> fromJson(String json) {
        ArrayList<HashMap<String, Object>> content = new ArrayList<>();

        if (json == null || json.isEmpty())
            return content;

        try {
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
            if (jsonObject != null) {
                // The version entry must be present, its value is not checked
                jsonObject.get(VERSION_KEY).getAsInt();
                JsonArray data = jsonObject.get(DATA_KEY).getAsJsonArray();
                for (int i = 0; i < data.size(); ++i) {
                    JsonObject item = data.get(i).getAsJsonObject();
                    if (item == null)
                        continue;
                    Set<String> keys = item.keySet();
                    HashMap<String, Object> map = new HashMap<>();

                    // Keys are matched by name and unknown keys are dropped, so a map written by
                    // toJson only survives a round trip if its keys are among these or start with
                    // kRecordField.
                    for (String key : keys) {
                        if (key.equals("kRecordSize")) {
                            map.put(key, item.get(key).getAsInt());
                        } else if (key.equals("kRecordObject")) {
                            JsonObject jsonObjectRecord = item.get(key).getAsJsonObject();
                            NdefRecord ndefRecord = NdefRecord.fromJson(jsonObjectRecord);
                            map.put(key, ndefRecord);
                        } else if (key.equals("kRecordDescription")) {
                            map.put(key, item.get(key).getAsString());
                        } else if (key.equals("kRecordSelection")) {
                            int index = item.get(key).getAsInt();
                            RecordDialogs.RecordType[] selections = RecordDialogs.RecordType.values();
                            // An out-of-range ordinal, such as -1 or one equal to the number of
                            // constants, leaves the key out of the map rather than failing the
                            // whole load.
                            if (index >= 0 && index < selections.length)
                                map.put(key, selections[index]);
                        } else if (key.startsWith("kRecordField")) {
                            map.put(key, item.get(key).getAsString());
                        }
                    }
                    content.add(map);
                }
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            content.clear();
        }
        return content;
    }
}
