/*
 * Builds an immutable-looking snapshot of router and device offers, plus the shared SIM pricing,
 * from a server JSON response. Each of three static factories fills exactly one of the device
 * lists. Each parses every array entry through HBBDevice.fromJSONObject and sorts that list by the
 * device sort order. Each then reads the shared SIM fields, and some also read the discount and
 * cashback fields. The getters expose the live lists rather than copies, so callers can change the
 * parsed data.
 */
package com.selnenia.vivabahrain.feature.home5gbb.data;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class EoaHbbData {
    public enum TypeOfDevice {
        ROUTER, DEVICE
    };

    /**
     * Filled by mbbRoutersFromJSONObject with the optional free router, or by
     * routersFromJSONObject with the whole devices array.
     */
    private final ArrayList<HBBDevice> routers = new ArrayList<>();
    private final ArrayList<HBBDevice> devices = new ArrayList<>();
    private final ArrayList<HBBDevice> extraRouters = new ArrayList<>();

    private String sharedSimPriceStr;
    /**
     * Stays zero when shared_sim_price is absent or empty, so callers can use it without a null
     * check.
     */
    private BigDecimal sharedSimPrice = BigDecimal.ZERO;
    private int countFreeSharedSims = 0;
    private int countMaxSharedSims = 0;

    /**
     * Defaults to 1, so hasEligibleDiscountedDevices is true unless the response says otherwise;
     * devicesFromJSONObject never reads the key, so it stays 1 there.
     */
    private int eligibleDiscountedDevices = 1;

    /**
     * Set only by routersFromJSONObject; the other factories leave it false.
     */
    private boolean supportsHbbCashback = false;

    public ArrayList<HBBDevice> getRouters() {
        return routers;
    }
    public ArrayList<HBBDevice> getDevices() {
        return devices;
    }
    public ArrayList<HBBDevice> getExtraRouters() {
        return extraRouters;
    }

    public void setCountFreeSharedSims(int countFreeSharedSims) {
        this.countFreeSharedSims = countFreeSharedSims;
    }

    public void setSharedSimPrice(BigDecimal sharedSimPrice) {
        this.sharedSimPrice = sharedSimPrice;
    }

    public void setSharedSimPriceStr(String sharedSimPriceStr) {
        this.sharedSimPriceStr = sharedSimPriceStr;
    }

    public void setCountMaxSharedSims(int countMaxSharedSims) {
        this.countMaxSharedSims = countMaxSharedSims;
    }

    public int getCountFreeSharedSims() {
        return countFreeSharedSims;
    }

    public BigDecimal getSharedSimPrice() {
        return sharedSimPrice;
    }

    public int getCountMaxSharedSims() {
        return countMaxSharedSims;
    }

    public String getSharedSimPriceStr() {
        return sharedSimPriceStr;
    }

    /**
     * Only the exact value 1 counts; a server value of 0 or 2 both give false.
     */
    public boolean hasEligibleDiscountedDevices() {
        return eligibleDiscountedDevices == 1;
    }

    public boolean supportsHbbCashback() {
        return supportsHbbCashback;
    }

    public static EoaHbbData mbbRoutersFromJSONObject(JSONObject json) throws Exception {
        EoaHbbData data = new EoaHbbData();

        // The free router, when present, becomes the single entry of routers and is not sorted
        // with the extra routers.
        JSONObject freeRouterJson = json.optJSONObject("free_router");
        if (freeRouterJson != null) {
            HBBDevice hbbDeviceModel = HBBDevice.fromJSONObject(freeRouterJson);
            data.routers.add(hbbDeviceModel);
        }

        JSONArray deviceArray = json.optJSONArray("devices");
        if (deviceArray != null) {
            for (int i = 0; i < deviceArray.length(); i++) {
                // Entries are parsed one at a time, so outside staging a malformed entry is
                // dropped and the rest still load; in staging the exception propagates so bad data
                // shows up early.
                try {
                    HBBDevice hbbDeviceModel = HBBDevice.fromJSONObject(deviceArray.getJSONObject(i));
                    data.extraRouters.add(hbbDeviceModel);
                } catch (Exception ex) {
                    if (Environment.STAGING) throw ex;
                }
            }
        }
        // Ascending by sort order; Collections.sort is stable, so devices with equal sort orders
        // keep their JSON order.
        Collections.sort(data.extraRouters, (deviceA, deviceB) -> Long.compare(deviceA.getDevice().getSortOrder(), deviceB.getDevice().getSortOrder()));

        data.sharedSimPriceStr = StcObject.readString(json, "shared_sim_price", false);
        if (data.sharedSimPriceStr != null && !data.sharedSimPriceStr.isEmpty()) {
            // Goes through double, so "2.50" becomes 2.5 while the original text stays in
            // sharedSimPriceStr; a non-numeric string throws NumberFormatException out of the
            // factory.
            data.sharedSimPrice = BigDecimal.valueOf(Double.parseDouble(data.sharedSimPriceStr));
        }
        data.countFreeSharedSims = StcObject.readInteger(json, "free_shared_sim", 0, false);
        data.countMaxSharedSims = StcObject.readInteger(json, "max_shared_sim", 0, false);
        // The key is read with this exact spelling, so the server must send it the same way or the
        // default of 1 applies.
        data.eligibleDiscountedDevices = StcObject.readInteger(json, "has_eligibile_discounted_devices", 1, false);

        return data;
    }

    /**
     * Same steps as mbbRoutersFromJSONObject, except that the devices array goes into routers
     * rather than extraRouters, there is no free router, and the cashback flag is also read.
     */
    public static EoaHbbData routersFromJSONObject(JSONObject json) throws Exception {
        EoaHbbData data = new EoaHbbData();

        JSONArray deviceArray = json.optJSONArray("devices");
        if (deviceArray != null) {
            for (int i = 0; i < deviceArray.length(); i++) {
                try {
                    HBBDevice hbbDeviceModel = HBBDevice.fromJSONObject(deviceArray.getJSONObject(i));
                    data.routers.add(hbbDeviceModel);
                } catch (Exception ex) {
                    if (Environment.STAGING) throw ex;
                }
            }
        }
        Collections.sort(data.routers, (deviceA, deviceB) -> Long.compare(deviceA.getDevice().getSortOrder(), deviceB.getDevice().getSortOrder()));

        data.sharedSimPriceStr = StcObject.readString(json, "shared_sim_price", false);
        if (data.sharedSimPriceStr != null && !data.sharedSimPriceStr.isEmpty()) {
            data.sharedSimPrice = BigDecimal.valueOf(Double.parseDouble(data.sharedSimPriceStr));
        }
        data.countFreeSharedSims = StcObject.readInteger(json, "free_shared_sim", 0, false);
        data.countMaxSharedSims = StcObject.readInteger(json, "max_shared_sim", 0, false);
        data.eligibleDiscountedDevices = StcObject.readInteger(json, "has_eligibile_discounted_devices", 1, false);
        // Missing or unreadable values fall back to false.
        data.supportsHbbCashback = StcObject.readBoolean(json, "supports_hbb_cashback", false, false);

        return data;
    }

    /**
     * Fills only devices and the shared SIM fields, leaving the discount flag at its default and
     * cashback off.
     */
    public static EoaHbbData devicesFromJSONObject(JSONObject json) throws Exception {
        EoaHbbData data = new EoaHbbData();

        JSONArray deviceArray = json.optJSONArray("devices");
        if (deviceArray != null) {
            for (int i = 0; i < deviceArray.length(); i++) {
                try {
                    HBBDevice hbbDeviceModel = HBBDevice.fromJSONObject(deviceArray.getJSONObject(i));
                    data.devices.add(hbbDeviceModel);
                } catch (Exception ex) {
                    if (Environment.STAGING) throw ex;
                }
            }
        }
        Collections.sort(data.devices, (deviceA, deviceB) -> Long.compare(deviceA.getDevice().getSortOrder(), deviceB.getDevice().getSortOrder()));

        data.sharedSimPriceStr = StcObject.readString(json, "shared_sim_price", false);
        if (data.sharedSimPriceStr != null && !data.sharedSimPriceStr.isEmpty()) {
            data.sharedSimPrice = BigDecimal.valueOf(Double.parseDouble(data.sharedSimPriceStr));
        }
        data.countFreeSharedSims = StcObject.readInteger(json, "free_shared_sim", 0, false);
        data.countMaxSharedSims = StcObject.readInteger(json, "max_shared_sim", 0, false);

        return data;
    }

    /**
     * Returns false for every instance, whatever extraRouters holds.
     */
    public boolean hasExtraRouters() {
        return false;
    }
}
