/*
 * Wraps one provider cart item and flattens it, together with its nested additional items, into a
 * numbered list of display rows. The constructor classifies the item by which equipment fields and
 * plan fields are set, fixes a row count for that type, and recursively wraps each additional
 * item, adding that item's whole row count to its own. Most per-row accessors take one flat index:
 * an index below this item's own row count picks a row by item type, and a larger index is shifted
 * down and handed to the additional item that holds it. Order status entries are stored
 * separately, in a list and in a map keyed by step, for progress lookups.
 */
package com.selnenia.vivabahrain.feature.orders.model;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Item type, row count and eSim fields are fixed when the object is built; the status fields are
 * filled in afterwards through the setters and addStatus.
 */
public class OrderCartItem {

    /**
     * Chosen by the constructor from which equipment fields of the cart item are non-null and
     * whether the plan has shared SIMs. The type decides how many own rows the item has and what
     * each row shows. The constructor shown never assigns NA.
     */
    public enum CartItemType {
        NA, NEW_PLAN_ONLY, NEW_PLAN_DEVICE, EXISTING_PLAN_DEVICE, DEVICE_FULL_PRICE, HBB_FULL, HBB_ROUTER, HBB_ROUTER_SIM, HBB_ROUTER_DEVICE,
        MBB_FULL, MBB_MIFI, MBB_MIFI_SIM, MBB_MIFI_ROUTER, MBB_SIM
    }

    /**
     * One progress entry for the item. Its step is the key matched by getStatus and getStepStatus,
     * and isLate is what hasIssue reports.
     */
    public static class Status {
        public String orderStatusId;
        public String statusName;
        public int step = 0;
        public String description;
        public String dateAdded;
        public boolean isLate = false;
    }

    /**
     * Wrapped additional items, in the cart's order. Their counts are already summed into count,
     * and flat indices past this item's own rows are routed through them in this order.
     */
    private final ArrayList<OrderCartItem> additionalOrderCartItems = new ArrayList<>();
    /**
     * Every added status, in insertion order. getStatus scans this list and returns the first
     * entry whose step matches.
     */
    private final ArrayList<Status> statuses = new ArrayList<>();
    /**
     * Holds only the first status added for each step; later statuses with the same step appear
     * only in the list.
     */
    private final HashMap<Integer,Status> mapStatuses = new HashMap<>();
    /**
     * The constructor rewrites or clears image fields on this object itself, so callers of
     * getCartItem see the changed values.
     */
    private final ParseProvider.EoaCartItem cartItem;
    private final CartItemType itemType;
    private String status;
    private int statusStep;
    /**
     * Total rows of this item plus all of its additional items at every depth; valid flat indices
     * run from 0 to count - 1.
     */
    private int count;

    /**
     * These three values are set only in the constructor: the flag for NEW_PLAN_DEVICE and
     * NEW_PLAN_ONLY items, and the profile fields for NEW_PLAN_ONLY only. In every other case they
     * keep these defaults.
     */
    private boolean eSimInstantActivation = false;
    private String eSimProfileSimNumber = null;
    private String eSimProfileActivationCode = null;

    /**
     * Branches are tested in a fixed order: device equipment first, then MiFi equipment, then
     * broadband equipment, then plan only. Every branch outside the device one reads
     * plan.sharedSimsCount without a null check, so those cart items need a plan, and
     * additionalItems must be non-null. Example: broadband equipment with discounted equipment and
     * sharedSimsCount 2 gives HBB_FULL with count 4; one plan-only additional item with no shared
     * SIMs adds 1, making 5.
     */
    public OrderCartItem(ParseProvider.EoaCartItem item) {
        cartItem = item;

        if (cartItem.equipment != null) {
            // Equipment images are served from the shop's image path
            cartItem.equipment.image = cartItem.equipment.image.replace("https://shop.example/", "https://shop.example/image/");

            // For an existing plan the plan row is counted only when the plan was migrated or
            // upgraded. That matches isWithPlan, which getCountWithoutAdditionalItems uses for
            // device items, so both agree on 1 or 2 own rows.
            if (cartItem.plan != null && cartItem.plan.isExisting == 1) {
                itemType = CartItemType.EXISTING_PLAN_DEVICE;
                count = (cartItem.plan.isMigrated() || cartItem.plan.isUpgraded()) ? 2 : 1;
            }
            else if (cartItem.plan != null) {
                itemType = CartItemType.NEW_PLAN_DEVICE;
                // The instant-activation flag is copied from the plan for a new plan with a
                // device; the eSim profile is read only in the plan-only branch.
                eSimInstantActivation = cartItem.plan != null ? cartItem.plan.isEsimInstantActivation() : eSimInstantActivation;
                count = 2;
            }
            else {
                itemType = CartItemType.DEVICE_FULL_PRICE;
                count = 1;
            }
        }
        else if (cartItem.mifiequipment != null) {

            // Rows build up from the plan row and the MiFi row (2), plus one for broadband
            // equipment and one for shared SIMs. A MiFi with router and SIMs is MBB_FULL with 4
            // rows; a MiFi alone is MBB_MIFI with 2 rows.
            if (cartItem.broadbandequipment != null) {
                if (cartItem.plan.sharedSimsCount > 0) {
                    itemType = CartItemType.MBB_FULL;
                    count = 4;
                }
                else {
                    itemType = CartItemType.MBB_MIFI_ROUTER;
                    count = 3;
                }
            }
            else {
                if (cartItem.plan.sharedSimsCount > 0) {
                    itemType = CartItemType.MBB_MIFI_SIM;
                    count = 3;
                }
                else {
                    itemType = CartItemType.MBB_MIFI;
                    count = 2;
                }
            }

        }
        else if (cartItem.broadbandequipment != null) {

            // Clearing the router image here makes hasImageUrl and getImageUrl report no URL for
            // the router row of the HBB types. The MiFi branch does not clear it, so MBB router
            // rows can still have an image.
            if (cartItem.broadbandequipment.image != null) {
                cartItem.broadbandequipment.image = null;
            }

            if (cartItem.discountedequipment != null) {
                // The discounted device image is rewritten in the same way as the device image
                // above. Row 2 of HBB_FULL and HBB_ROUTER_DEVICE then reports it through
                // hasImageUrl and getImageUrl.
                cartItem.discountedequipment.image = cartItem.discountedequipment.image.replace("https://shop.example/", "https://shop.example/image/");

                if (cartItem.plan.sharedSimsCount > 0) {
                    itemType = CartItemType.HBB_FULL;
                    count = 4;
                }
                else {
                    itemType = CartItemType.HBB_ROUTER_DEVICE;
                    count = 3;
                }
            }
            else if (cartItem.plan.sharedSimsCount > 0) {
                itemType = CartItemType.HBB_ROUTER_SIM;
                count = 3;
            }
            else {
                itemType = CartItemType.HBB_ROUTER;
                count = 2;
            }

        }
        else {
            // A plan with no equipment but with shared SIMs becomes MBB_SIM, with two rows: the
            // plan row and the SIM row.
            if (cartItem.plan.sharedSimsCount > 0) {
                itemType = CartItemType.MBB_SIM;
                count = 2;
            }
            else {
                itemType = CartItemType.NEW_PLAN_ONLY;
                eSimInstantActivation = cartItem.plan != null ? cartItem.plan.isEsimInstantActivation() : eSimInstantActivation;
                // The eSim profile is read only when it is present; otherwise the number and
                // activation code stay null.
                if (cartItem.plan != null && cartItem.plan.eSimProfile != null) {
                    eSimProfileSimNumber = cartItem.plan.eSimProfile.simNumber;
                    eSimProfileActivationCode = cartItem.plan.eSimProfile.activationCode;
                }
                count = 1;
            }
        }

        // Each additional item is wrapped by the same constructor, so it is classified on its own
        // and may have further additional items. Its full count, including its own nested items,
        // is added here.
        for (ParseProvider.EoaCartItem additionalItem : cartItem.additionalItems) {
            OrderCartItem orderCartItem = new OrderCartItem(additionalItem);
            additionalOrderCartItems.add(orderCartItem);
            count += orderCartItem.count;
        }

    }

    // Number of rows this item shows, not counting its additional items
    public int getCountWithoutAdditionalItems() {
        // Device items are counted from isWithPlan rather than from itemType. A device with an
        // existing plan that was neither upgraded nor migrated therefore has one row, the same as
        // the constructor set.
        if (cartItem.equipment != null) {

            if (!isWithPlan())
                return 1;

            return cartItem.plan == null ? 1 : 2;
        }

        // These values match the counts the constructor assigned, minus the additional items. For
        // example, HBB_ROUTER_SIM gives 3: plan, router and SIMs. The default covers NEW_PLAN_ONLY
        // and NA.
        switch (itemType) {
            case HBB_ROUTER_SIM:
            case HBB_ROUTER_DEVICE:
            case MBB_MIFI_SIM:
            case MBB_MIFI_ROUTER:
                return 3;

            case MBB_FULL:
                return 4;

            case HBB_FULL:
                return 4;

            case HBB_ROUTER:
            case MBB_MIFI:
            case MBB_SIM:
                return 2;

            default:
                return 1;
        }
    }

    /**
     * This includes additional items at every depth, so it is the number of flat indices the row
     * accessors accept.
     */
    public int getCount() {
        return count;
    }

    public boolean hasImageUrl(int index) {

        // Routing worked through: with 3 own rows and additional items of counts 1 and 2, index 5
        // becomes 2. The first item (count 1) does not cover it, so it drops to 1. The second item
        // (count 2) covers 1 and is asked for its row 1. Past the last row the method returns
        // false.
        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.hasImageUrl(newIndex);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return false;
        }

        // Only some rows carry a downloadable image: the device row, the router row when its image
        // is non-empty, and the discounted device row.
        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                return index == 0;

            case HBB_FULL:
            case HBB_ROUTER_DEVICE:
                // Because && binds tighter than ||, row 2 (discounted device) is always true,
                // while row 1 needs a non-empty router image. Images are cleared in the
                // constructor for HBB types, so row 1 is false for items built there.
                return index == 2 || index == 1 && cartItem.broadbandequipment.image != null && cartItem.broadbandequipment.image.length() > 0;

            case HBB_ROUTER:
            case HBB_ROUTER_SIM:
                return index == 1 && cartItem.broadbandequipment.image != null && cartItem.broadbandequipment.image.length() > 0;

            case MBB_FULL:
            case MBB_MIFI_ROUTER:
                return index == 2 && cartItem.broadbandequipment.image != null && cartItem.broadbandequipment.image.length() > 0;

            // A full-price device has one own row, and that row always reports an image URL.
            case DEVICE_FULL_PRICE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Unlike the other row accessors, this does not route indices into additional items. For the
     * four MiFi types, row 1 is the MiFi row; nothing else reports a local image resource here.
     */
    public boolean hasImageResource(int index) {
        switch (itemType) {
            case MBB_FULL:
            case MBB_MIFI:
            case MBB_MIFI_SIM:
            case MBB_MIFI_ROUTER:
                return index == 1;

            default:
                return false;
        }
    }

    public String getImageUrl(int index) {

        // Same index routing as hasImageUrl; an index past all rows returns null.
        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.getImageUrl(newIndex);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return null;
        }

        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                if (index == 0)
                    return cartItem.equipment.image;
                else
                    return null;

            case DEVICE_FULL_PRICE:
                return cartItem.equipment.image;

            // These two types test row 1 rather than the given index, so the router image is
            // returned for any index whenever row 1 has one.
            case HBB_ROUTER:
            case HBB_ROUTER_SIM:
                if (hasImageUrl(1))
                    return cartItem.broadbandequipment.image;
                else
                    return null;

            // Here the given index is passed on, so only row 2, the router row of these MiFi
            // types, can return the router image.
            case MBB_FULL:
            case MBB_MIFI_ROUTER:
                if (hasImageUrl(index))
                    return cartItem.broadbandequipment.image;
                else
                    return null;

            // Row 2 returns the discounted device image without a null check. Any other index
            // returns the router image only when row 1 has one.
            case HBB_FULL:
            case HBB_ROUTER_DEVICE:
                if (index == 2)
                    return cartItem.discountedequipment.image;
                else if (hasImageUrl(1))
                    return cartItem.broadbandequipment.image;
                else
                    return null;

            default:
                return null;
        }
    }

    /**
     * An empty string means no glyph for that row. An index past all rows also returns an empty
     * string.
     */
    public String getImageFontCode(int index) {

        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.getImageFontCode(newIndex);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return "";
        }

        // For each type the glyphed rows line up with the drawable rows in getImageResId.
        // DEVICE_FULL_PRICE returns null rather than an empty string, so callers must handle both.
        // The default (NEW_PLAN_ONLY, NA) uses the same glyph as the plan row of device items.
        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                return index == 1 ? "\uf303" : "";

            case HBB_ROUTER:
                // HBB_ROUTER has two own rows, so every index other than 0 is the router row.
                return index == 0 ? "\uf2de" : "\uf346";

            case HBB_ROUTER_SIM:
                return index == 0 ? "\uf2de" : index == 1 ? "\uf346" : index == 2 ? "\uf304" : "";

            case HBB_ROUTER_DEVICE:
                return index == 0 ? "\uf2de" : index == 1 ? "\uf346" : "";

            case HBB_FULL:
                return index == 0 ? "\uf2de" : index == 1 ? "\uf346" : index == 3 ? "\uf304" :"";

            case MBB_FULL:
                return index == 0 ? "\uf2de" : index == 2 ? "\uf346" : index == 3 ? "\uf304" :"";

            case MBB_MIFI:
                return index == 0 ? "\uf2de" : "";

            case MBB_MIFI_SIM:
                return index == 0 ? "\uf2de" : index == 2 ? "\uf304" : "";

            case MBB_MIFI_ROUTER:
                return index == 0 ? "\uf2de" : index == 2 ? "\uf346" : "";

            case MBB_SIM:
                return index == 0 ? "\uf2de" : index == 1 ? "\uf304" : "";

            case DEVICE_FULL_PRICE:
                return null;

            default:
                return "\uf303";
        }
    }

    /**
     * -1 means no drawable for the row. An index past all rows returns the SIM drawable, not -1.
     */
    public int getImageResId(int index) {

        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.getImageResId(newIndex);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return R.drawable.ic_orders_sim;
        }

        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                return index == 1 ? R.drawable.ic_orders_sim : -1;

            case HBB_ROUTER:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : R.drawable.ic_orders_hbb;

            case HBB_ROUTER_SIM:
                // Any index from 2 up falls to the SIM drawable, which for this three-row type is
                // the SIM row.
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_orders_hbb : R.drawable.ic_orders_hbb_sim;

            case HBB_ROUTER_DEVICE:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_orders_hbb : -1;

            case MBB_MIFI:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_eoa_mbb_mifi : -1;

            case MBB_MIFI_SIM:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_eoa_mbb_mifi : index == 2 ? R.drawable.ic_orders_hbb_sim : -1;

            case MBB_MIFI_ROUTER:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_eoa_mbb_mifi : index == 2 ? R.drawable.ic_orders_hbb : -1;

            case MBB_SIM:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_orders_hbb_sim : -1;

            case HBB_FULL:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_orders_hbb : index == 3 ? R.drawable.ic_orders_hbb_sim : -1;

            case MBB_FULL:
                return index == 0 ? R.drawable.ic_orders_hbb_plan : index == 1 ? R.drawable.ic_eoa_mbb_mifi : index == 2 ? R.drawable.ic_orders_hbb : index == 3 ? R.drawable.ic_orders_hbb_sim : -1;

            // A full-price device shows only its downloaded image, so it has no drawable.
            case DEVICE_FULL_PRICE:
                return -1;

            default:
                return R.drawable.ic_orders_sim;
        }
    }

    /**
     * Every branch applies the same rule: a duration that is non-null, non-empty and not "0" is
     * formatted into orders_contract_duration, otherwise orders_no_contract is used. The device
     * row of device plans falls back to orders_full_price instead. For example "24" gives the
     * formatted string and "0" gives the fallback. Past the last row the method returns null.
     */
    public String getContractDuration(int index, Context context) {

        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.getContractDuration(newIndex, context);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return null;
        }

        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                // Row 1 is the plan; any other own index is the device row, whose empty duration
                // means the device was bought outright.
                if (index == 1) {
                    return cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                            String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) : context.getString(R.string.orders_no_contract);
                }
                else
                    return cartItem.equipment.contractDuration != null && cartItem.equipment.contractDuration.length() != 0 && !cartItem.equipment.contractDuration.equalsIgnoreCase("0") ?
                            String.format(context.getString(R.string.orders_contract_duration), cartItem.equipment.contractDuration) : context.getString(R.string.orders_full_price);

            case DEVICE_FULL_PRICE:
                return context.getString(R.string.orders_full_price);

            case HBB_ROUTER:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 1 ?
                                (cartItem.broadbandequipment.contractDuration != null && cartItem.broadbandequipment.contractDuration.length() != 0 && !cartItem.broadbandequipment.contractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.broadbandequipment.contractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                null;

            // The SIM row (2) shows the plan's duration, because shared SIMs have no contract of
            // their own.
            case HBB_ROUTER_SIM:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 1 ?
                                (cartItem.broadbandequipment.contractDuration != null && cartItem.broadbandequipment.contractDuration.length() != 0 && !cartItem.broadbandequipment.contractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.broadbandequipment.contractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                index == 2 ?
                                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                                context.getString(R.string.orders_no_contract)) :
                                        null;

            // Row 1, the MiFi row, gets null, so only the plan row shows a duration.
            case MBB_MIFI:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        null;

            case MBB_MIFI_ROUTER:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 2 ?
                                (cartItem.broadbandequipment.contractDuration != null && cartItem.broadbandequipment.contractDuration.length() != 0 && !cartItem.broadbandequipment.contractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.broadbandequipment.contractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                null;

            case HBB_ROUTER_DEVICE:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 1 ?
                                (cartItem.broadbandequipment.contractDuration != null && cartItem.broadbandequipment.contractDuration.length() != 0 && !cartItem.broadbandequipment.contractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.broadbandequipment.contractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                index == 2 ?
                                        (cartItem.discountedequipment.contractDuration != null && cartItem.discountedequipment.contractDuration.length() != 0 && !cartItem.discountedequipment.contractDuration.equalsIgnoreCase("0") ?
                                                String.format(context.getString(R.string.orders_contract_duration), cartItem.discountedequipment.contractDuration) :
                                                context.getString(R.string.orders_no_contract)) :
                                        null;

            case HBB_FULL:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 1 ?
                                (cartItem.broadbandequipment.contractDuration != null && cartItem.broadbandequipment.contractDuration.length() != 0 && !cartItem.broadbandequipment.contractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.broadbandequipment.contractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                index == 2 ?
                                        (cartItem.discountedequipment.contractDuration != null && cartItem.discountedequipment.contractDuration.length() != 0 && !cartItem.discountedequipment.contractDuration.equalsIgnoreCase("0") ?
                                                String.format(context.getString(R.string.orders_contract_duration), cartItem.discountedequipment.contractDuration) :
                                                context.getString(R.string.orders_no_contract)) :
                                        index == 3 ?
                                                (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                                        context.getString(R.string.orders_no_contract)) :
                                                null;

            // Row 1, the MiFi, gets null here too. Row 3, the SIMs, repeats the plan's duration.
            case MBB_FULL:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 2 ?
                                (cartItem.broadbandequipment.contractDuration != null && cartItem.broadbandequipment.contractDuration.length() != 0 && !cartItem.broadbandequipment.contractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.broadbandequipment.contractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                index == 3 ?
                                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                                context.getString(R.string.orders_no_contract)) :
                                        null;

            case MBB_MIFI_SIM:
                return index == 0 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        index == 2 ?
                                (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                        String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                        context.getString(R.string.orders_no_contract)) :
                                null;

            // Both rows, the plan and the SIMs, show the plan's duration.
            case MBB_SIM:
                return index == 0 || index == 1 ?
                        (cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                                String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) :
                                context.getString(R.string.orders_no_contract)) :
                        null;

            // Covers NEW_PLAN_ONLY (and NA); plan must be non-null here.
            default:
                return cartItem.plan.planContractDuration != null && cartItem.plan.planContractDuration.length() != 0 && !cartItem.plan.planContractDuration.equalsIgnoreCase("0") ?
                        String.format(context.getString(R.string.orders_contract_duration), cartItem.plan.planContractDuration) : context.getString(R.string.orders_no_contract);
        }
    }

    public String getDisplayText(int index, Context context) {

        // Same index routing as hasImageUrl; an index past all rows gives an empty string.
        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.getDisplayText(newIndex, context);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return "";
        }

        switch (itemType) {
            case NEW_PLAN_ONLY:
                return cartItem.plan.planName;

            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                // Index 0 is the device name; any other own index is the plan name.
                return index == 0 ? cartItem.equipment.ocProductName : cartItem.plan.planName;

            case HBB_ROUTER:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.broadbandequipment.ocProductName :
                                "";

            case HBB_ROUTER_SIM:
                // The SIM row is formatted from orders_hbb_sims with sharedSimsCount as an int
                // argument, so that string must take a matching format specifier.
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.broadbandequipment.ocProductName :
                                index == 2 ?
                                        String.format(context.getString(R.string.orders_hbb_sims), cartItem.plan.sharedSimsCount) :
                                        "";

            case MBB_MIFI:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.mifiequipment.ocProductName :
                                "";

            case MBB_MIFI_SIM:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.mifiequipment.ocProductName :
                                index == 2 ?
                                        String.format(context.getString(R.string.orders_hbb_sims), cartItem.plan.sharedSimsCount) :
                                        "";

            case MBB_MIFI_ROUTER:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.mifiequipment.ocProductName :
                                index == 2 ?
                                        cartItem.broadbandequipment.ocProductName :
                                        "";

            case MBB_SIM:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                String.format(context.getString(R.string.orders_hbb_sims), cartItem.plan.sharedSimsCount) :
                                "";

            case HBB_FULL:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.broadbandequipment.ocProductName :
                                index == 2 ?
                                        cartItem.discountedequipment.ocProductName :
                                        index == 3 ?
                                                String.format(context.getString(R.string.orders_hbb_sims), cartItem.plan.sharedSimsCount) :
                                                "";

            case HBB_ROUTER_DEVICE:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.broadbandequipment.ocProductName :
                                index == 2 ?
                                        cartItem.discountedequipment.ocProductName :
                                        "";

            case MBB_FULL:
                return index == 0 ?
                        cartItem.plan.planName :
                        index == 1 ?
                                cartItem.mifiequipment.ocProductName :
                                index == 2 ?
                                        cartItem.broadbandequipment.ocProductName :
                                        index == 3 ?
                                                String.format(context.getString(R.string.orders_hbb_sims), cartItem.plan.sharedSimsCount) :
                                                "";

            // A full-price device has only the one device row.
            case DEVICE_FULL_PRICE:
                return cartItem.equipment.ocProductName;

            // Only NA reaches this branch, since every other type is handled above.
            default:
                return "";
        }
    }

    /**
     * No routing into additional items: an index past this item's own rows returns false even when
     * it lands on an equipment row of an additional item. The main row is the device row, or the
     * router row for broadband types.
     */
    public boolean isMainEquipment(int index) {

        if (index >=  getCountWithoutAdditionalItems())
            return false;

        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                return index == 0;

            case DEVICE_FULL_PRICE:
                return true;

            case HBB_FULL:
            case HBB_ROUTER:
            case HBB_ROUTER_SIM:
            case HBB_ROUTER_DEVICE:
                return index == 1;

            case MBB_FULL:
            case MBB_MIFI_ROUTER:
                return index == 2;
        }

        return false;
    }

    public String getDisplaySubText(int index) {

        // Same index routing as hasImageUrl; an index past all rows gives an empty string.
        if (index >=  getCountWithoutAdditionalItems()) {
            int newIndex = index - getCountWithoutAdditionalItems();

            for (OrderCartItem additionalItem : additionalOrderCartItems) {
                if (additionalItem.getCount() > newIndex)
                    return additionalItem.getDisplaySubText(newIndex);
                else
                    newIndex = newIndex - additionalItem.getCount();
            }

            return "";
        }

        switch (itemType) {
            case NEW_PLAN_DEVICE:
            case EXISTING_PLAN_DEVICE:
                // Storage and colour are joined as "storage, color" when both are non-empty. If
                // only the colour is non-empty it is used alone; otherwise the storage name is
                // returned as it is, even null or empty.
                String storageColor = cartItem.equipment.selectedStorageName != null &&
                        cartItem.equipment.selectedStorageName.length() > 0 &&
                        cartItem.equipment.selectedColorName != null &&
                        cartItem.equipment.selectedColorName.length() > 0 ? cartItem.equipment.selectedStorageName + ", " + cartItem.equipment.selectedColorName : cartItem.equipment.selectedColorName != null &&
                        cartItem.equipment.selectedColorName.length() > 0 ? cartItem.equipment.selectedColorName : cartItem.equipment.selectedStorageName;

                // Row 1 shows the plan's selected number after it passes through
                // Environment.removeCodeFromMsisdn.
                return index == 0 ?
                        storageColor :
                        Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber);

            case HBB_ROUTER:
            case HBB_ROUTER_SIM:
            case HBB_ROUTER_DEVICE:
            case HBB_FULL:
            case MBB_FULL:
            case MBB_MIFI:
            case MBB_MIFI_SIM:
            case MBB_MIFI_ROUTER:
            case MBB_SIM:
                // Only the plan row has a subtext; every other own row returns null, not an empty
                // string.
                return index == 0 ? Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber) : null;

            case DEVICE_FULL_PRICE:

                // Reuses the storageColor variable declared in the earlier case, since all cases
                // of a switch share one scope, and applies the same rule.
                storageColor = cartItem.equipment.selectedStorageName != null &&
                        cartItem.equipment.selectedStorageName.length() > 0 &&
                        cartItem.equipment.selectedColorName != null &&
                        cartItem.equipment.selectedColorName.length() > 0 ? cartItem.equipment.selectedStorageName + ", " + cartItem.equipment.selectedColorName : cartItem.equipment.selectedColorName != null &&
                        cartItem.equipment.selectedColorName.length() > 0 ? cartItem.equipment.selectedColorName : cartItem.equipment.selectedStorageName;

                return storageColor;

            default:
                // Covers NEW_PLAN_ONLY and NA, and needs a plan with a selected number.
                return Environment.removeCodeFromMsisdn(cartItem.plan.planSelectedNumber);
        }
    }

    /**
     * Builds a one-line summary of the whole item, joining parts with ", " in a fixed order:
     * device, plan, MiFi, broadband, discounted device, SIMs, then additional items.
     */
    public String getDisplayText(Context context) {
        final StringBuilder text = new StringBuilder();

        if (cartItem.equipment != null) {
            text.append(text.length() != 0 ? ", " : "").append(cartItem.equipment.ocProductName);

            // The colour needs at least two characters and is title-cased, so "BLACK" becomes
            // "(Black)". A one-character colour is skipped.
            if (cartItem.equipment.selectedColorName != null && cartItem.equipment.selectedColorName.length() > 1)
                text.append(" (").append(cartItem.equipment.selectedColorName.substring(0, 1).toUpperCase()).append(cartItem.equipment.selectedColorName.substring(1).toLowerCase()).append(")");

            if (cartItem.equipment.selectedStorageName != null && cartItem.equipment.selectedStorageName.length() > 0)
                text.append(" ").append(cartItem.equipment.selectedStorageName);
        }

        // The plan name is left out for an existing plan that was neither upgraded nor migrated,
        // since isWithPlan is false there.
        if (isWithPlan())
            text.append(text.length() != 0 ? ", " : "").append(cartItem.plan.planName);

        if (cartItem.mifiequipment != null)
            text.append(text.length() != 0 ? ", " : "").append(cartItem.mifiequipment.ocProductName);

        if (cartItem.broadbandequipment != null)
            text.append(text.length() != 0 ? ", " : "").append(cartItem.broadbandequipment.ocProductName);

        if (cartItem.discountedequipment != null)
            text.append(text.length() != 0 ? ", " : "").append(cartItem.discountedequipment.ocProductName);

        if (cartItem.plan != null && cartItem.plan.sharedSimsCount > 0)
            text.append(text.length() != 0 ? ", " : "").append(String.format(context.getString(R.string.orders_hbb_sims), cartItem.plan.sharedSimsCount));

        // Additional summaries are added recursively and always after ", ", even when the text so
        // far is empty or the added summary is empty.
        for (OrderCartItem additionalItem : additionalOrderCartItems)
            text.append(", ").append(additionalItem.getDisplayText(context));

        return text.toString();
    }

    /**
     * Set by the caller after construction; no status is derived here.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Picks which Status hasIssue and getCurrentStatusText read.
     */
    public void setStatusStep(int statusStep) {
        this.statusStep = statusStep;
    }

    /**
     * Returns the internal list. count was summed at construction and does not follow any later
     * change to this list.
     */
    public ArrayList<OrderCartItem> getAdditionalOrderCartItems() {
        return additionalOrderCartItems;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusStep() {
        return statusStep;
    }

    public CartItemType getItemType() {
        return itemType;
    }

    /**
     * The fields seen here include the image changes the constructor made.
     */
    public ParseProvider.EoaCartItem getCartItem() {
        return cartItem;
    }

    /**
     * Reports false when no status has the current step.
     */
    public boolean hasIssue() {
        Status status = getStatus(statusStep);
        return status != null ? status.isLate : false;
    }

    /**
     * Null when no status has the current step.
     */
    public String getCurrentStatusText() {
        Status status = getStatus(statusStep);
        return status != null ? status.description : null;
    }

    /**
     * The list keeps every status, but the map keeps only the first status seen for each step.
     */
    public void addStatus(Status status) {
        statuses.add(status);

        if (!mapStatuses.containsKey(status.step))
            mapStatuses.put(status.step, status);
    }

    public Status getStepStatus(int step) {
        // Returns the first status added for the step, or null; this agrees with getStatus(int),
        // whose list scan also stops at the first match.
        return mapStatuses.containsKey(step) ? mapStatuses.get(step) : null;
    }

    public ArrayList<Status> getStatuses() {
        return statuses;
    }

    /**
     * Linear scan of the list in insertion order; returns null when the step is absent.
     */
    public Status getStatus(int statusStep) {
        for (Status status : statuses) {
            if (status.step == statusStep)
                return status;
        }

        return null;
    }

    public boolean isWithPlan() {
        // True for any new plan (isExisting other than 1) and for an existing plan that was
        // upgraded or migrated, and false when there is no plan. For example, isExisting 1 with
        // neither flag set gives false.
        return (cartItem.plan != null && cartItem.plan.isExisting != 1) || (cartItem.plan != null && cartItem.plan.isUpgraded()) || (cartItem.plan != null && cartItem.plan.isMigrated());
    }

    /**
     * False unless the constructor copied the flag from the plan.
     */
    public boolean iseSimInstantActivation() {
        return eSimInstantActivation;
    }

    /**
     * Null unless a NEW_PLAN_ONLY item carried an eSim profile.
     */
    public String geteSimProfileActivationCode() {
        return eSimProfileActivationCode;
    }

    public String geteSimProfileSimNumber() {
        return eSimProfileSimNumber;
    }
}
