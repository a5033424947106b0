/*
 * Builds an order from a JSON object and collects its cart items, pricing figures and eSIM details
 * for display. createObject reads the order-level fields and the optional pricing block, turning
 * each decimal string into a BigDecimal and using zero when a value is missing or empty.
 * addCartItem is then called once per cart item to attach its status history, add its count to the
 * item total and pick up eSIM activation data. The display helpers join item texts and address
 * parts with commas that appear only between non-empty parts.
 */
package com.selnenia.vivabahrain.feature.orders.model;

import android.content.Context;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Order
{
    private String orderId;
    private String paymentMethod;
    private String orderDate;
    /**
     * Amounts start at zero, and createObject puts zero in place of any missing value, so the
     * amount getters do not return null.
     */
    private BigDecimal totalPaid = BigDecimal.ZERO;
    private BigDecimal overduePayment = BigDecimal.ZERO;
    /**
     * Sum of the counts of every item passed to addCartItem, including items later dropped because
     * their status data failed to parse.
     */
    private int itemsCount = 0;
    private String totalPaidStr;
    private String overduePaymentStr;
    private DeliveryAddress address;
    private final ArrayList<OrderCartItem> cartItems = new ArrayList<>();

    private BigDecimal discount       = BigDecimal.ZERO;
    private BigDecimal currentLoan    = BigDecimal.ZERO;
    private BigDecimal advancePayment = BigDecimal.ZERO;
    private BigDecimal upfront        = BigDecimal.ZERO;
    private BigDecimal planMrc        = BigDecimal.ZERO;
    private BigDecimal productMrc     = BigDecimal.ZERO;
    private BigDecimal fullInsurance  = BigDecimal.ZERO;
    private BigDecimal insuranceMrc   = BigDecimal.ZERO;
    private BigDecimal vat            = BigDecimal.ZERO;
    private BigDecimal delivery       = BigDecimal.ZERO;
    private String deliveryMethod;

    private boolean eSimInstantActivation = false;
    private String eSimProfileSimNumber = null;
    private String eSimProfileActivationCode = null;
    private OrderCartItem eSimCartItem = null;
    private boolean eSimAllowDownload = false;

    /**
     * Each decimal string goes through Double.parseDouble, so a non-numeric value throws
     * NumberFormatException out of this method.
     */
    public static Order createObject(JSONObject jsonObj) throws Exception
    {
        Order order = new Order();

        order.orderId = StcObject.readString(jsonObj, "order_id", true);
        order.paymentMethod = StcObject.readString(jsonObj, "payment_method", false);
        order.totalPaidStr = StcObject.readString(jsonObj, "total_paid", false);
        // Converting through a double normalises the text: "12.500" parses to 12.5 and becomes
        // BigDecimal 12.5 with scale 1, while totalPaidStr keeps the raw text for display.
        order.totalPaid = order.totalPaidStr == null || order.totalPaidStr.length() == 0 ? BigDecimal.ZERO :
                BigDecimal.valueOf(Double.parseDouble(order.totalPaidStr));
        order.orderDate = StcObject.readString(jsonObj, "order_date", false);

        JSONObject jsonObjAddress = jsonObj.optJSONObject("shipping_address");
        if (jsonObjAddress != null)
        {
            order.address = DeliveryAddress.createObjectForOrders(jsonObjAddress);
        }

        order.deliveryMethod = StcObject.readString(jsonObj, "delivery_method", false);

        // optJSONObject returns null when pricing is not an object, so a pricing value given as a
        // string or number is ignored and every amount stays zero.
        if (jsonObj.has("pricing") && !jsonObj.isNull("pricing"))
        {
            JSONObject jsonObjPricing = jsonObj.optJSONObject("pricing");
            if (jsonObjPricing != null)
            {
                // Each pricing field uses the same rule: null or empty text gives zero, otherwise
                // the text is parsed as a double.
                String tmp = StcObject.readString(jsonObjPricing, "discount", false);
                order.discount = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "current_loan", false);
                order.currentLoan = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "advancepayment", false);
                order.advancePayment = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "upfront", false);
                order.upfront = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "planmrc", false);
                order.planMrc = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "productmrc", false);
                order.productMrc = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "fullInsurance", false);
                order.fullInsurance = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "insurancemrc", false);
                order.insuranceMrc = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "vat", false);
                order.vat = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                tmp = StcObject.readString(jsonObjPricing, "delivery", false);
                order.delivery = tmp == null || tmp.length() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(tmp));

                // A top-level delivery_method wins; the pricing block's value is used only when
                // the top-level one is absent.
                if (order.deliveryMethod == null)
                {
                    order.deliveryMethod = StcObject.readString(jsonObjPricing, "delivery_method", false);
                }

                // Overdue payment
                order.overduePaymentStr = StcObject.readString(jsonObjPricing, "overduePayment", false);
                // overduePaymentStr keeps the raw text, while overduePayment holds the parsed
                // value, or zero when the text is empty.
                order.overduePayment = order.overduePaymentStr == null || order.overduePaymentStr.length() == 0 ?
                        BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(order.overduePaymentStr));
            }
        }

        return order;
    }

    /**
     * Called once per cart item. jsonObj supplies that item's order status, current step and
     * status history.
     */
    public void addCartItem(ParseProvider.EoaCartItem eoaCartItem, JSONObject jsonObj)
    {
        OrderCartItem itemtem = new OrderCartItem(eoaCartItem);
        // The flag is overwritten by every added item, so it reflects only the last one. The SIM
        // number, activation code and eSIM cart item keep the values of the most recent
        // instant-activation item: items [instant, regular] leave the flag false but eSimCartItem
        // set.
        if (eSimInstantActivation = itemtem.iseSimInstantActivation())
        {
            eSimProfileSimNumber = itemtem.geteSimProfileSimNumber();
            eSimProfileActivationCode = itemtem.geteSimProfileActivationCode();
            eSimCartItem = itemtem;
        }

        // Counted before parsing, so an item whose status fields throw is still counted but is
        // never added to cartItems.
        itemsCount += itemtem.getCount();
        try
        {
            itemtem.setStatus(StcObject.readString(jsonObj, "eshop_order_status", false));
            itemtem.setStatusStep(StcObject.readInteger(jsonObj, "eshop_order_status_step", false));

            JSONObject jsonObjStatus = jsonObj.optJSONObject("statuses");
            if (jsonObjStatus != null)
            {
                // Each key is a step number in string form, mapping to one status object.
                Iterator<String>keys = jsonObjStatus.keys();
                while (keys.hasNext())
                {
                    // Malformed statuses are skipped
                    try
                    {
                        // A non-numeric key throws and only that status is skipped. Because the
                        // object is read back under Integer.toString(sk), a key like "03" parses
                        // to 3, the lookup of "3" fails, and that status is skipped too.
                        int sk = Integer.parseInt(keys.next());

                        JSONObject jsonObjStatuses = jsonObjStatus.getJSONObject(Integer.toString(sk));
                        OrderCartItem.Status status = new OrderCartItem.Status();
                        status.statusName = StcObject.readString(jsonObjStatuses, "status", false);
                        status.dateAdded = StcObject.readString(jsonObjStatuses, "date_added", false);
                        status.orderStatusId = StcObject.readString(jsonObjStatuses, "order_status_id", false);
                        status.isLate = StcObject.readBoolean(jsonObjStatuses, "islate", false, false);
                        status.description = StcObject.readString(jsonObjStatuses, "status_description", false);
                        status.step = sk;
                        itemtem.addStatus(status);
                    }
                    catch (Exception ignored) {}
                }
            }

            // Reached only when the item's status and step were read without an exception.
            cartItems.add(itemtem);
        }
        catch (Exception ignored) {}
    }

    public ArrayList<OrderCartItem> getCartItems()
    {
        return cartItems;
    }

    public BigDecimal getTotalPaid() {
        return totalPaid;
    }

    public BigDecimal getOverduePayment() {
        return overduePayment;
    }

    public DeliveryAddress getAddress() {
        return address;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getTotalPaidStr() {
        return totalPaidStr;
    }

    public String getOverduePaymentStr() {
        return overduePaymentStr;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public String getDisplayText(Context context)
    {
        StringBuilder displayTxt = new StringBuilder();
        for (OrderCartItem item : cartItems)
        {
            // A comma is added only when text already exists and this item's text is non-empty, so
            // item texts "A", "" and "B" give "A, B".
            displayTxt.append((displayTxt.length() != 0 && item.getDisplayText(context).length() > 0 ? ", ":""));
            displayTxt.append(item.getDisplayText(context));
        }
        return displayTxt.toString();
    }

    /**
     * Joins building, road and block, each prefixed with its label, skipping empty parts. With
     * labels "Bldg", "Road", "Block", building "12", an empty road and block "340", the result is
     * "Bldg 12, Block 340"; with no address the result is an empty string.
     */
    public String getDeliveryAddress1(String buildingRes, String roadRes, String blockRes)
    {
        if (address != null)
        {
            String addressTxt = (address.getBuilding() != null && address.getBuilding().length() > 0 ? buildingRes + " " +
                    address.getBuilding() : "");
            addressTxt += (addressTxt != null && addressTxt.length() > 0 && address.getRoad() != null &&
                    address.getRoad().length() > 0 ? ", " : "");

            addressTxt += (address.getRoad() != null && address.getRoad().length() > 0 ? roadRes + " " +
                    address.getRoad() : "");
            addressTxt += (addressTxt != null && addressTxt.length() > 0 && address.getBlock() != null &&
                    address.getBlock().length() > 0 ? ", " : "");

            addressTxt += (address.getBlock() != null && address.getBlock().length() > 0 ? blockRes + " " +
                    address.getBlock() : "");
            return addressTxt;
        }
        return "";
    }

    /**
     * Joins the city and the given text with a comma only when both are non-empty: "C" and "D"
     * give "C, D", while an empty city gives "D".
     */
    public String getDeliveryAddress2(String dud)
    {
        if (address != null)
        {
            String addressTxt = (address.getCity() != null && address.getCity().length() > 0 ? address.getCity() : "");
            addressTxt += (addressTxt != null && addressTxt.length() > 0 && dud != null &&
                    dud.length() > 0 ? ", " : "");

            addressTxt += dud != null && dud.length() > 0 ? dud : "";
            return addressTxt;
        }
        return "";
    }

    public BigDecimal getAdvancePayment() {
        return advancePayment;
    }

    public BigDecimal getCurrentLoan() {
        return currentLoan;
    }

    public BigDecimal getDelivery() {
        return delivery;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public BigDecimal getFullInsurance() {
        return fullInsurance;
    }

    public BigDecimal getInsuranceMrc() {
        return insuranceMrc;
    }

    public BigDecimal getPlanMrc() {
        return planMrc;
    }

    public BigDecimal getProductMrc() {
        return productMrc;
    }

    public BigDecimal getUpfront() {
        return upfront;
    }

    public BigDecimal getVat() {
        return vat;
    }

    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    /**
     * Reflects the last cart item added, not whether any item needs instant activation.
     */
    public boolean iseSimInstantActivation()
    {
        return eSimInstantActivation;
    }

    public String geteSimProfileSimNumber()
    {
        return eSimProfileSimNumber;
    }

    public String geteSimProfileActivationCode()
    {
        return eSimProfileActivationCode;
    }

    /**
     * Overwrites the value taken from the cart item during addCartItem.
     */
    public void seteSimProfileActivationCode(String eSimProfileActivationCode)
    {
        this.eSimProfileActivationCode = eSimProfileActivationCode;
    }

    public void seteSimProfileSimNumber(String eSimProfileSimNumber)
    {
        this.eSimProfileSimNumber = eSimProfileSimNumber;
    }

    public OrderCartItem geteSimCartItem() {
        return eSimCartItem;
    }

    public boolean iseSimAllowDownload() {
        return eSimAllowDownload;
    }

    /**
     * Neither createObject nor addCartItem sets this, so it stays false until this setter is
     * called.
     */
    public void seteSimAllowDownload(boolean eSimAllowDownload) {
        this.eSimAllowDownload = eSimAllowDownload;
    }
}
