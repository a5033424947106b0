package ixrerex.core;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonFieldWriter {
    /** Puts the field as an array when it has several values, else as its single value or "". */
    public static final void putField(JSONObject json, JsonField field) throws JSONException {
        Object firstOrNull;

        String str = field.name;
        List list = field.values;
        // Only lists with two or more values become a JSONArray. A one-element list writes the
        // bare element.
        if (list.size() > 1) {
            firstOrNull = new JSONArray(list);
        } else {
            firstOrNull = CollectionsKt.firstOrNull(list);
            // An empty list and a lone null value both write "", so the key is always present.
            if (firstOrNull == null) {
                firstOrNull = "";
            }
        }
        // JSONObject.put replaces any value already stored under this name.
        json.put(str, firstOrNull);
    }
}
