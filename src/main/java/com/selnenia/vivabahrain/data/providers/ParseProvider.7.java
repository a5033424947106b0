package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.Ekyc3Data;
import com.selnenia.vivabahrain.feature.ekyc3.model.UserElligibility;
import com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting.model.DeviceTag;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * Result of the recommended-plan call. The number fields stay null when the response has no
     * recommended number, except `number`, which becomes "-". The tag fields stay null without an
     * online-exclusive tag.
     */
    public static class Ekyc3RecommendedPlan {
        public Ekyc2Plan     plan              = null;
        public String        number            = null;
        public String        numberDuration    = null;
        public String        numberCategory    = null;
        public String        numberCategoryId  = null;

        public String        tagName           = null;
        public String        tagText           = null;
    }

    /**
     * Builds an Ekyc3Data from the devices response. Missing sections are skipped, so an empty
     * object with success 1 still succeeds. `notes` is passed with every device that is added.
     */
    public DataResult parseEkyc3DevicesNative(String json, String notes) {
        if (json == null || json.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        } 
        
        try {
            JSONObject data = new JSONObject(json);
            
            // A missing or non-numeric "success" makes getInt throw; the outer catch turns that
            // into an error result.
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                Ekyc3Data devices = new Ekyc3Data();
                
                JSONObject jsonBrands = data.optJSONObject("manufacturers");
                if (jsonBrands != null) {
                    Iterator<String> iter = jsonBrands.keys();
                    
                    while(iter.hasNext()) {
                        // Brand ids come from the "manufacturer_id" field, not from the map key.
                        JSONObject jsonBrand  = jsonBrands.getJSONObject(iter.next());
                        DeviceBrand brand      = new DeviceBrand(jsonBrand.getString("manufacturer_id"), jsonBrand.getString("name"));
                        
                        if (jsonBrand.has("image")) {
                            // Image paths in the response are relative and are prefixed with the
                            // shop base URL.
                            brand.setImage("https://shop.example/" + jsonBrand.getString("image"));
                        }
                        devices.addDeviceBrand(brand);
                    }
                }
                
                JSONObject jsonCategories = data.optJSONObject("categories");
                if (jsonCategories != null) {
                    Iterator<String> iter = jsonCategories.keys();
                    
                    while(iter.hasNext()) {
                        // Category ids are the map keys themselves; the category object carries no
                        // id of its own.
                        String id = iter.next();
                        
                        JSONObject jsonCategory = jsonCategories.getJSONObject(id);
                        DeviceCategory category  = new DeviceCategory(id, jsonCategory.getString("name"), jsonCategory.optString("description", ""), StcObject.readInteger(jsonCategory, "sort_order", 0, false).intValue());
                        
                        if (jsonCategory.has("image")) {
                            category.setImage("https://shop.example/" + jsonCategory.getString("image"));
                        }                        
                        devices.addDeviceCategory(category);
                    }
                }
                
                JSONObject productTags = data.optJSONObject("product_tags");
                if (productTags != null) {
                    Iterator<String> iter = productTags.keys();
                    
                    while(iter.hasNext()) {
                        JSONObject tag  = productTags.getJSONObject(iter.next());
                        devices.addDeviceTag(DeviceTag.fromJsonObject(tag));
                    }
                }
                
                // Eligibility is parsed before the device loop so the same instance can be
                // attached to every device.
                UserElligibility elligibility = null;
                JSONObject jsonUserElligibility = data.optJSONObject("user_eligibility_info");
                
                if (jsonUserElligibility != null) {
                    try {
                        elligibility = UserElligibility.createObject(jsonUserElligibility);
                    } catch (Exception e) {
                        // In staging a bad eligibility block fails the whole parse through the
                        // outer catch; elsewhere it is ignored and devices get no eligibility.
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
                JSONArray jsonDevices = data.optJSONArray("devices");
                
                if (jsonDevices != null) {
                        
                    for (int i = 0; i < jsonDevices.length(); i++) {
                        try {
                            JSONObject jsonDevice = jsonDevices.getJSONObject(i);

                            Device device = Device.fromJSONObject(jsonDevice);
                            // Devices out of stock are dropped here, but a failure to parse them
                            // is still handled by the catch below.
                            if (device.isAvailableStock()) {
                                devices.addDevice(device, notes);
                            }
                            
                            // Set after addDevice on the same device object.
                            if (elligibility != null) {
                                device.setUserElligibility(elligibility);
                            }
                        } catch (Exception e) {
                            // In staging one malformed device fails the whole response; elsewhere
                            // it is skipped and the loop continues with the next index.
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                    
                }
                
                // Sorting runs once, after every device has been added.
                devices.sortDevices();
                return new DataResult().succeeds(devices);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    
    public DataResult parseEkyc3DeviceNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                Device       device         = null;
                JSONObject   jsonDevice     = data.optJSONObject("device");

                if (jsonDevice != null) {
                    try {
                        // Outside staging a bad "device" object leaves device null, and the result
                        // succeeds with null.
                        device = Device.fromJSONObject(jsonDevice);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
                
                JSONObject jsonUserElligibility = data.optJSONObject("user_eligibility_info");
                if (jsonUserElligibility != null) {
                    try {
                        device.setUserElligibility(UserElligibility.createObject(jsonUserElligibility));
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
                
                return new DataResult().succeeds(device);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    
    public DataResult parseEkyc3DeviceRecommendedPlanNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                Ekyc3RecommendedPlan      recommendedPlan = new Ekyc3RecommendedPlan();
                
                // "recommendedplan" is required; getJSONObject throws if it is absent, and that
                // becomes an error result.
                JSONObject jsonPlan = data.getJSONObject("recommendedplan");
                // The presence of "benefits" is what marks a plan as postpaid; both kinds are read
                // as voice plans.
                if (jsonPlan.has("benefits")) {
                    recommendedPlan.plan = SimPostpaidPlan.fromJsonObject("voice", jsonPlan);
                } else {
                    recommendedPlan.plan = SimPrepaidPlan.fromJsonObject("voice", jsonPlan);
                }

                
                JSONObject recommendedNumber = data.optJSONObject("recommendednumber");
                if (recommendedNumber != null) {
                    recommendedPlan.number   = recommendedNumber.getString("number");

                    recommendedPlan.numberDuration = StcObject.readString(recommendedNumber, "duration", false);
                    recommendedPlan.numberCategory = StcObject.readString(recommendedNumber, "category", false);
                    recommendedPlan.numberCategoryId = StcObject.readString(recommendedNumber, "categoryid", false);
                } else {
                    // Placeholder shown when the response carries no recommended number.
                    recommendedPlan.number   = "-";
                }
                
                // optJSONObject returns null both when the key is absent and when it is not an
                // object, so the getJSONObject below cannot throw.
                if (jsonPlan.optJSONObject("tag_online_exclusive") != null) {
                    JSONObject tag = jsonPlan.getJSONObject("tag_online_exclusive");

                    recommendedPlan.tagText = StcObject.readString(tag, "text", false);
                    recommendedPlan.tagName = StcObject.readString(tag, "name", false);
                }
                
                return new DataResult().succeeds(recommendedPlan);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    public DataResult parseEkyc3AddToCartNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                // A successful add-to-cart carries no payload; only the success flag matters.
                return new DataResult().succeeds(null);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
    
    public DataResult parseEkyc3ClearCartNative(String json) {
        if (json == null || json.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        
        try {
            JSONObject data = new JSONObject(json);
            
            if (data.getInt("success") != 1) {
                return parseFailure(data);
            } else {
                return new DataResult().succeeds(null);
            }
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
}
