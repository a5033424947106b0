package com.selnenia.vivabahrain.data.providers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

    public static class EoaCartItem
    {
        public Ekyc3CartPricing pricing;
        public ArrayList<EoaCartItem> additionalItems = new ArrayList<>();

        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;

        public Ekyc3CartBroadbandEquipment broadbandequipment = null;

        public Ekyc3CartBroadbandEquipment mifiequipment = null;
        public Ekyc3CartDiscountedEquipment discountedequipment = null;
    }

    private void fillCartItems(JSONArray array, EoaCart cart) throws Exception
    {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            EoaCartItem item = readCartItem(jsonObject, cart);
            // A missing or non-array "AdditionalItems" gives null and is skipped.
            JSONArray additionalItemsArray = jsonObject.optJSONArray("AdditionalItems");
            if(additionalItemsArray != null) {
                for (int j = 0; j < additionalItemsArray.length(); j++) {
                    // Additional items are read one level deep and attached even when they have
                    // neither equipment nor a plan.
                    EoaCartItem additionalItem = readCartItem(additionalItemsArray.getJSONObject(j), cart);
                    item.additionalItems.add(additionalItem);
                }
            }
            // Only entries carrying equipment or a plan are registered, keyed by their cart id
            if (item.equipment != null || item.plan != null)
            {
                cart.cartItems.add(item);
                // When both are set, the equipment's cart id is the key; a repeated id replaces
                // the map entry while the list keeps both items.
                cart.mapCartItems.put(item.equipment != null? item.equipment.eshopCartId : item.plan.eshopCartId, item);
            }
        }
    }

}
