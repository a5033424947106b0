/*
 * Holds an in-memory catalogue of devices, categories, brands and tags, along with indexes that
 * are built up as devices are added. addDevice appends to the flat list and fills the per-category
 * device lists, the per-category and global brand counters, the brand id-to-name map and the
 * per-category tag lists. Tags must be registered with addDeviceTag before the devices that use
 * them, because addDevice only links tags it can already find by id. sortDevices orders the flat
 * list and every per-category list, clone copies another instance into this one, and clear empties
 * everything. Getters such as getDevices and getMapDevices return the live collections, so changes
 * made by callers change this object.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.model.DeviceTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Ekyc3Data {

    private final ArrayList<Device> listDevices = new ArrayList<>();
    private final HashMap<String, DeviceCategory> mapDeviceCategories = new HashMap<>();
    private final HashMap<String, DeviceBrand> mapDeviceBrands = new HashMap<>();
    /**
     * Maps a category id to the devices in that category; a device appears at most once per list
     * because addDevice checks contains before adding.
     */
    private final HashMap<String, ArrayList<Device>> mapDevices = new HashMap<>();
    /**
     * Maps a category id to a map from manufacturer name to how many devices of that manufacturer
     * were filed under the category.
     */
    private final HashMap<String, HashMap<String, Integer>> mapCategoryBrandFilters = new HashMap<>();
    /**
     * Maps a manufacturer name to a count summed over every category a device was filed under, so
     * one device in two categories adds 2; getMapCategoryBrandFilters returns this map for
     * category "-1".
     */
    private final HashMap<String, Integer> mapAllCategoryBrands = new HashMap<>();
    /**
     * Maps a manufacturer id to the first manufacturer name seen for it; later devices never
     * overwrite an existing entry.
     */
    private final HashMap<String, String> mapBrandIdsBrandNames = new HashMap<>();
    private final HashMap<Long, DeviceTag> mapAllTags = new HashMap<>();
    /**
     * Every tag passed to addDeviceTag, in arrival order, with repeats included.
     */
    private final ArrayList<DeviceTag> allTags = new ArrayList<>();
    /**
     * Maps a category id to the distinct tags of its devices; when addDevice gets a null category,
     * the key is null.
     */
    private final HashMap<String, ArrayList<DeviceTag>> mapCategoriesTags = new HashMap<>();

    /**
     * Replaces the device list, categories, brands and tag list with the source's contents. The
     * other maps are merged instead: a key already present here keeps its own value, and only
     * missing keys are taken from the source. Per-category lists and maps are stored by reference,
     * so afterwards they are shared with the source.
     */
    public void clone(Ekyc3Data data) {
        listDevices.clear();
        listDevices.addAll(data.listDevices);

        mapDeviceCategories.clear();
        mapDeviceCategories.putAll(data.mapDeviceCategories);

        mapDeviceBrands.clear();
        mapDeviceBrands.putAll(data.mapDeviceBrands);

        for (Map.Entry<String, ArrayList<Device>> entry : data.mapDevices.entrySet()) {
            if (!mapDevices.containsKey(entry.getKey())) {
                mapDevices.put(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, HashMap<String, Integer>> entry : data.mapCategoryBrandFilters.entrySet()) {
            if (!mapCategoryBrandFilters.containsKey(entry.getKey())) {
                mapCategoryBrandFilters.put(entry.getKey(), entry.getValue());
            }
        }

        allTags.clear();
        allTags.addAll(data.allTags);

        for (Map.Entry<Long, DeviceTag> entry : data.mapAllTags.entrySet()) {
            if (!mapAllTags.containsKey(entry.getKey())) {
                mapAllTags.put(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, ArrayList<DeviceTag>> entry : data.mapCategoriesTags.entrySet()) {
            if (!mapCategoriesTags.containsKey(entry.getKey())) {
                mapCategoriesTags.put(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, Integer> entry : data.mapAllCategoryBrands.entrySet()) {
            if (!mapAllCategoryBrands.containsKey(entry.getKey())) {
                mapAllCategoryBrands.put(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, String> entry : data.mapBrandIdsBrandNames.entrySet()) {
            if (!mapBrandIdsBrandNames.containsKey(entry.getKey())) {
                mapBrandIdsBrandNames.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public ArrayList<Device> getDevices() {
        return listDevices;
    }

    /**
     * An unknown category gets a new empty list, so adding to that list registers nothing; a known
     * category returns the live list.
     */
    public ArrayList<DeviceTag> getCategoryTags(String categoryId) {
        if ( !mapCategoriesTags.containsKey (categoryId) ) {
            return new ArrayList<> ();
        } else {
            return mapCategoriesTags.get (categoryId);
        }
    }

    public void addDeviceCategory(DeviceCategory deviceCategory) {
        mapDeviceCategories.put(deviceCategory.getId(), deviceCategory);
    }

    public void addDeviceBrand(DeviceBrand deviceBrand) {
        mapDeviceBrands.put(deviceBrand.getId(), deviceBrand);
    }

    /**
     * The first tag with a given id keeps the lookup slot, but every call appends to allTags, so a
     * repeated id appears there twice.
     */
    public void addDeviceTag(DeviceTag deviceTag) {
        if ( !mapAllTags.containsKey (deviceTag.getId() ) ) {
            mapAllTags.put(deviceTag.getId(), deviceTag);
        }

        allTags.add (deviceTag);
    }

    public DeviceTag getTag(long id) {
       if ( !mapAllTags.containsKey (id) ) {
           return null;
        } else {
            return mapAllTags.get (id);
        }
    }

    public DeviceCategory getDeviceCategory(String id) {
        return mapDeviceCategories.get(id);
    }

    public HashMap<String, DeviceBrand> getMapDeviceBrands() {
        return mapDeviceBrands;
    }

    public DeviceBrand getDeviceBrand(String id) {
        return mapDeviceBrands.get(id);
    }

    /**
     * Scans the brands linearly and returns the first whose name equals the argument, or null if
     * none does. If names repeat, the result follows HashMap iteration order. A null name throws
     * NullPointerException.
     */
    public DeviceBrand getDeviceBrandByName(String name) {
        for (Map.Entry<String, DeviceBrand> entry : mapDeviceBrands.entrySet()) {
            if ( name.equals(entry.getValue().getName()) ) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Sorts ascending by sort order with Long.compare, which avoids the overflow that subtracting
     * longs can cause; Collections.sort is stable, so devices with equal orders keep their
     * insertion order.
     */
    public void sortDevices() {
        Collections.sort(listDevices, (device, t1) -> Long.compare(device.getSortOrder(), t1.getSortOrder()));

        for (Map.Entry<String, ArrayList<Device>> entry : getMapDevices().entrySet()) {
            Collections.sort(entry.getValue(), (device, t1) -> Long.compare(device.getSortOrder(), t1.getSortOrder()));
        }
    }

    /**
     * With a non-null categoryId, the device is filed only under that id, and only if the device
     * lists it among its own category ids. A null categoryId files it under each of its category
     * ids.
     */
    public void addDevice(Device device, String categoryId) {
        listDevices.add(device);

        if (!mapBrandIdsBrandNames.containsKey(device.getManufacturerId())) {
            mapBrandIdsBrandNames.put(device.getManufacturerId(), device.getManufacturer());
        }

        for (String key : device.getCategoryIds()) {

            if ( categoryId != null && !categoryId.equals ( key ) ) {
                continue;
            }

            if (!mapDevices.containsKey(key)) {
                mapDevices.put(key, new ArrayList<>());
            }

            // Skipping a device already in this category's list also skips both brand counters, so
            // adding the same device again does not inflate counts.
            if (mapDevices.get(key).contains(device)) {
                continue;
            }

            mapDevices.get(key).add(device);

            if (!mapCategoryBrandFilters.containsKey(key)) {
                mapCategoryBrandFilters.put(key, new HashMap<>());
            }

            // Increments the global manufacturer counter: an absent entry gives 1, a stored n
            // becomes n + 1, and a stored null is treated as 0. Example: two devices of one
            // manufacturer in one category, then a third in another category, give a global count
            // of 3.
            Integer globalCount = 1;
            if (!Objects.requireNonNull(mapAllCategoryBrands).containsKey(device.getManufacturer())) {
                mapAllCategoryBrands.put(device.getManufacturer(), 1);
            } else {
                globalCount = mapAllCategoryBrands.get(device.getManufacturer());
                mapAllCategoryBrands.remove(device.getManufacturer());
                if (globalCount != null) {
                    mapAllCategoryBrands.put(device.getManufacturer(), globalCount + 1);
                } else {
                    mapAllCategoryBrands.put(device.getManufacturer(), 1);
                }
            }

            // Applies the same increment to this category's own brand counter; for example, the
            // second device of a brand in category "5" raises that count from 1 to 2.
            HashMap<String, Integer> mapBrandDevices = mapCategoryBrandFilters.get(key);
            Integer count = 1;
            if (!Objects.requireNonNull(mapBrandDevices).containsKey(device.getManufacturer())) {
                mapBrandDevices.put(device.getManufacturer(), 1);
            } else {
                count = mapBrandDevices.get(device.getManufacturer());
                mapBrandDevices.remove(device.getManufacturer());
                if (count != null) {
                    mapBrandDevices.put(device.getManufacturer(), count + 1);
                } else {
                    mapBrandDevices.put(device.getManufacturer(), 1);
                }
            }
        }

        // Tags are keyed by the categoryId argument, not by the loop keys, so a null argument
        // collects them under a null key; this step runs even when every category was skipped
        // above.
        if ( !mapCategoriesTags.containsKey ( categoryId ) ) {
            mapCategoriesTags.put (categoryId, new ArrayList<> ());
        }

        // Tag ids with no tag registered through addDeviceTag are ignored, and each tag is kept
        // only once per category.
        for ( long id : device.getTagIds() ) {
            DeviceTag tag = getTag(id);
            if ( tag != null && !mapCategoriesTags.get (categoryId).contains (tag)) {
                mapCategoriesTags.get (categoryId).add (tag);
            }
        }
    }

    public HashMap<String, ArrayList<Device>> getMapDevices() {
        return mapDevices;
    }

    /**
     * The id "-1", matched ignoring case, selects the global counter map. An unknown id gets a new
     * empty map that is not stored, and a null id throws NullPointerException.
     */
    public HashMap<String, Integer> getMapCategoryBrandFilters(String categoryId) {
        if ( categoryId.equalsIgnoreCase ("-1") ) {
            return mapAllCategoryBrands;
        } else {
            if ( !mapCategoryBrandFilters.containsKey(categoryId) || mapCategoryBrandFilters.get(categoryId) == null ) {
                return new HashMap<> ();
            }

            return mapCategoryBrandFilters.get(categoryId);
        }
    }

    public HashMap<String, DeviceCategory> getMapDeviceCategories() {
        return mapDeviceCategories;
    }

    /**
     * Empties every collection in place; because the fields are final, references handed out
     * earlier now see the empty state.
     */
    public void clear() {
        listDevices.clear();
        mapDeviceCategories.clear();
        mapDeviceBrands.clear();
        mapDevices.clear();
        mapCategoryBrandFilters.clear();
        mapAllCategoryBrands.clear();
        mapBrandIdsBrandNames.clear();
        allTags.clear();
        mapAllTags.clear();
        mapCategoriesTags.clear();
    }
}
