package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

/**
 * An abstract class responsible for reducing the size of code of writing and reading objects to and from a parcel.
 */
public abstract class StcParcelable implements Parcelable {


    /**
     * For each entry the value is written before its key. The read methods must mirror this order
     * exactly, or every entry after the first is misread.
     */
    protected <T extends Parcelable> void writeParcelableMapWithStringKey(Parcel dest, Map<String, ArrayList<T>> map) {
        // Write the size of the map.
        dest.writeInt(map.size());

        for (Map.Entry<String, ArrayList<T>> entry : map.entrySet()) {
            // Write the value in a list.
            dest.writeList(entry.getValue());
            // Write the key as a string.
            dest.writeString(entry.getKey());
        }
    }

    /**
     * Entries are added to the given map without clearing it, so existing keys are overwritten and
     * other keys are kept.
     */
    protected <T extends Parcelable> void readParcelableMapWithStringKey(Parcel in, Map<String, ArrayList<T>> map,
                                                                         Class<T> type) {
        int size = in.readInt();

        for (int i = 0; i < size; i++) {
            ArrayList<T> value = new ArrayList<>();
            // Read the next list object from the parcel.
            in.readList(value, type.getClassLoader());
            String key = in.readString();
            map.put(key, value);
        }
    }

    protected void writeMapWithStringArraylist(Parcel dest, Map<String, ArrayList<String>> map) {
        // Write the size of the map.
        dest.writeInt(map.size());

        for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            dest.writeStringList(entry.getValue());
            // Write the key as a string.
            dest.writeString(entry.getKey());
        }
    }

    /**
     * Must match writeMapWithStringArraylist: the size first, then for each entry the list before
     * the key.
     */
    protected void readMapWithStringArraylist(Parcel in, Map<String, ArrayList<String>> map) {
        int size = in.readInt();

        for (int i = 0; i < size; i++) {
            ArrayList<String> value = new ArrayList<>();
            // Read the next list object from the parcel.
            in.readStringList(value);
            String key = in.readString();
            map.put(key, value);
        }
    }

    protected <T extends Parcelable> void writeParcelableMap(Parcel dest, Map<String, T> map) {
        Map<String, T> current = map;

        // Write the size of the map.
        dest.writeInt(current.size());

        for (Map.Entry<String, T> entry : current.entrySet()) {
            // Write the value as a parcelable.
            dest.writeParcelable(entry.getValue(), 0);
            // Write the key as a string.
            dest.writeString(entry.getKey());
        }
    }

    protected <T extends Parcelable> void readParcelableMap(Parcel in, Map<String, T> map, Class<T> type) {
        int size = in.readInt();

        for (int i = 0; i < size; i++) {
            // The value is read before the key, matching writeParcelableMap.
            T value = in.readParcelable(type.getClassLoader());
            map.put(in.readString(), value);
        }
    }
}
