package de.ralrorix.catalog.helper;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONToInternalDataModel {

    /**
     * Creates <code>String</code> from attribute <code>key</code> in <code>JSONObject</code> <code>json
     * </code>
     *
     * @param key <code>String</code> key for value in <code>JSONObject</code> json
     * @param json <code>JSONObject</code> in which value is to be looked up
     * @return <code>String</code> as representation of value in <code>JSONObject</code> json
     */
    public static String JSONObjectToString(String key, JSONObject json) {
        String fieldString = "";
        try {
            Object partialRecord = json.get(key);
            if (partialRecord.getClass() == String.class) {
                fieldString = (String) partialRecord;
                // String values are HTML-decoded, so entities and tags become plain text.
                fieldString = String.valueOf(Html.fromHtml(fieldString));
            } else if (partialRecord.getClass() == JSONArray.class) {
                String valueString = "";
                // Array elements are joined with "; ". An element that is an object contributes
                // all its values, joined the same way through recursion. Example: ["a",
                // {"x":"b","y":"c"}] gives "a; b; c", in the key order names() returns.
                for (int i = 0; i < ((JSONArray) partialRecord).length(); i++) {
                    Object value = ((JSONArray) partialRecord).get(i);

                    if (value.getClass() == JSONObject.class) {
                        // names() returns null for an empty object, which contributes nothing.
                        JSONArray jsonObjectKeyArray = ((JSONObject) value).names();
                        for (int j = 0; jsonObjectKeyArray != null && j < jsonObjectKeyArray.length(); j++) {
                            valueString += JSONObjectToString(jsonObjectKeyArray.getString(j),
                                    (JSONObject) value);
                            if (j != jsonObjectKeyArray.length() - 1)
                                valueString += "; ";
                        }
                    } else
                        valueString += Html.fromHtml(((JSONArray) partialRecord).getString(i));

                    if (i != ((JSONArray) partialRecord).length() - 1)
                        valueString += "; ";
                }
                // Each element was decoded once: plain ones above, values from nested objects by the
                // recursive call.
                fieldString = valueString;
            } else if (partialRecord instanceof Number || partialRecord instanceof Boolean)
                fieldString = String.valueOf(partialRecord);
        } catch (Exception e) {
            e.printStackTrace();
            fieldString = "";
        }
        return fieldString;
    }
}
