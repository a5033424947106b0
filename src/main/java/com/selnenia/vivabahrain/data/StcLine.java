/*
 * Holds one subscriber line's account, plan, billing and balance details, mostly as raw strings,
 * built from a JSON object by createObject and passed between Android components as a Parcelable.
 * createObject reads each field under a JSON key, and for a few fields it tries a second spelling
 * when the first read yields null. The Parcel constructor and writeToParcel copy every field
 * declared here in one fixed order that both sides must share. getServiceType derives a coarse
 * category from serviceType and servicePackage, and isPostpaid builds on that category.
 * getMsisdnStripped also derives its result, and getLineStatusColor normalizes its field when
 * read; the other accessors store and return values as given.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Extends StcObject, whose static readers (readString, readInteger, readDouble, readBoolean)
 * createObject calls without qualification, and implements Parcelable through CREATOR, the Parcel
 * constructor and writeToParcel.
 */
public class StcLine extends StcObject implements Parcelable {
    /**
     * These three fields have no initializers, so lineStatus and unbilledUsage start as null.
     * billMonth is a Boolean with three states, and null is kept apart from true and false even
     * through parceling.
     */
    private String lineStatus;
    private String unbilledUsage;
    private Boolean billMonth;

    /**
     * Most fields are unparsed strings, with amounts and dates kept as text; null is their
     * starting value and remains whenever a reader returns null.
     */
    private String msisdn = null;
    private String accountID = null;
    private String parentAccountNumber = null;
    private String parentAccountID = null;
    private String accountNumber = null;
    private String accountStatus = null;
    private String creditLimit = null;
    private String serviceType = null;
    private String serviceTypeLocalized = null;
    private String servicePlan = null;
    private String servicePlanCategory = null;
    private String productPartNumber = null;
    private String primaryFlag = null;
    private String sharedBBFlag = null;
    private String primarySANFlag = null;
    private String STCServiceProfileType = null;
    private String openSR = null;
    private String billProfilePaymentMethod = null;
    private String portalAdmin = null;
    private String activationDate = null;
    private String PaymentMSISDN = null;
    private String nickname = null;
    private String signature = null;
    private String servicePackage = null;
    private String planName = null;
    private String billDate = null;
    private String amountDue = null;
    private String billDueDate =null;
    private String totalAmountDue =null;
    private String roamingCreditLimit = null;
    private String consumptionWarning = null;
    private String  billingAccountNumber = null;
    private String lastBillDate = null;
    private String billedAmount = null;
    /**
     * These numeric counterparts are Double rather than String, start at 0.0 and are parceled with
     * writeDouble.
     */
    private Double billedAmountDue = 0.0;
    private String balanceLabel = null;
    private Double balanceNum = 0.0;
    private String balanceValue = null;
    private String balanceVal = null;
    private String expiryDateLabel = null;
    private String expiryDateValue = null;
    private String lineStatusColor = null;
    /**
     * This is a primitive int, so it starts at 0 and travels through the parcel as an int.
     */
    private int remainingDaysToBill;
    /**
     * Stored as a Boolean but parceled as 1 or 0.
     */
    private Boolean autoSubscribe = false;

    /**
     * Leaves every field at its declared initial value; createObject starts from this state and
     * fills the fields one by one.
     */
    public StcLine() {

    }

    /**
     * Rebuilds a line from a Parcel filled by writeToParcel. The reads must follow exactly the
     * same order and types as the writes. Inserting, removing or reordering one read shifts every
     * later value into the wrong field; for example, reading unbilledUsage before billDueDate
     * would swap those two strings.
     */
    public StcLine(Parcel in) {
        msisdn = in.readString();
        accountID = in.readString();
        parentAccountNumber = in.readString();
        parentAccountID = in.readString();
        accountNumber = in.readString();
        accountStatus = in.readString();
        creditLimit = in.readString();
        serviceType = in.readString();
        serviceTypeLocalized = in.readString();
        servicePlan = in.readString();
        servicePlanCategory = in.readString();
        productPartNumber = in.readString();
        primaryFlag = in.readString();
        sharedBBFlag = in.readString();
        primarySANFlag = in.readString();
        STCServiceProfileType = in.readString();
        openSR = in.readString();
        billProfilePaymentMethod = in.readString();
        portalAdmin = in.readString();
        activationDate = in.readString();
        PaymentMSISDN = in.readString();
        nickname = in.readString();
        signature = in.readString();
        servicePackage = in.readString();
        planName = in.readString();
        billDate = in.readString();
        // remainingDaysToBill is read as an int between billDate and amountDue. This matches its
        // position in writeToParcel, not its position among the field declarations.
        remainingDaysToBill = in.readInt();
        amountDue = in.readString();
        billDueDate = in.readString();
        unbilledUsage = in.readString();
        // -1 encodes a null billMonth
        int tmpBillMonth = in.readInt();
        // Traced: -1 gives null, 1 gives true, and any other value, including 0, gives false.
        billMonth = tmpBillMonth == -1 ? null : ( tmpBillMonth == 1 );
        totalAmountDue = in.readString();
        roamingCreditLimit = in.readString();
        consumptionWarning = in.readString();
        // lineStatus is declared first but travels here, after consumptionWarning; its position
        // must match writeToParcel, not the declaration order.
        lineStatus = in.readString();
        billingAccountNumber = in.readString();
        lastBillDate = in.readString();
        billedAmount = in.readString();
        billedAmountDue = in.readDouble();
        balanceLabel = in.readString();
        balanceNum = in.readDouble();
        balanceValue = in.readString();
        balanceVal = in.readString();
        expiryDateLabel = in.readString();
        expiryDateValue = in.readString();
        lineStatusColor = in.readString();
        // Only exactly 1 restores true, and 0 gives false.
        autoSubscribe = in.readInt() == 1;
    }

    /**
     * Android looks up this public static CREATOR to recreate StcLine instances when unparceling;
     * createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Creator<StcLine> CREATOR = new Creator<StcLine>() {
        @Override
        public StcLine createFromParcel(Parcel in) {
            return new StcLine(in);
        }

        @Override
        public StcLine[] newArray(int size) {
            // Only allocates the array; its slots stay null until the caller fills them.
            return new StcLine[size];
        }
    };

    /**
     * Builds a line from one JSON object by reading each field under its key, and any exception a
     * reader throws propagates with no line returned. For msisdn, serviceType, servicePlan and
     * creditLimit, two spellings are tried in turn. The second key is read only when the first
     * yields null, so when both keys are present the first one wins; for example, MSISDN A plus
     * msisdn B gives A. Keys not named here are ignored.
     */
    public static StcLine createObject(JSONObject object) throws Exception{
        StcLine stcLine = new StcLine();
        stcLine.msisdn = readString(object, "MSISDN", false);
        if(stcLine.msisdn == null){
            // This is the one read here whose last argument is true; every other read passes
            // false.
            stcLine.msisdn = readString(object, "msisdn", true);
        }

        stcLine.serviceType = readString(object, "service_type", false);
        if(stcLine.serviceType == null){
            stcLine.serviceType = readString(object, "serviceType", false);
        }

        // serviceTypeLocalized has a single key and no alternate spelling.
        stcLine.serviceTypeLocalized = readString(object, "service_type_localized", false);

        stcLine.servicePlan = readString(object, "servicePlan", false);
        if (stcLine.servicePlan == null) {
            stcLine.servicePlan = readString(object, "service_plan", false);
        }
        stcLine.creditLimit = readString(object, "creditLimit", false);
        if (stcLine.creditLimit == null) {
            stcLine.creditLimit = readString(object, "credit_limit", false);
        }

        // Each key in this block is read under one spelling only, with exact casing: accountId
        // fills accountID, and Payment_MSISDN and Nickname fill PaymentMSISDN and nickname.
        stcLine.accountID = readString(object, "accountId", false);
        stcLine.parentAccountNumber = readString(object, "parentAccountNumber", false);
        stcLine.parentAccountID = readString(object, "parentAccountID", false);
        stcLine.accountNumber = readString(object, "accountNumber", false);
        stcLine.accountStatus = readString(object, "accountStatus", false);
        stcLine.servicePlanCategory = readString(object, "servicePlanCategory", false);
        stcLine.productPartNumber = readString(object, "productPartNumber", false);
        stcLine.primaryFlag = readString(object, "primaryFlag", false);
        stcLine.sharedBBFlag = readString(object, "sharedBBFlag", false);
        stcLine.primarySANFlag = readString(object, "primarySANFlag", false);
        stcLine.STCServiceProfileType = readString(object, "STCServiceProfileType", false);
        stcLine.openSR = readString(object, "openSR", false);
        stcLine.billProfilePaymentMethod = readString(object, "billProfilePaymentMethod", false);
        stcLine.portalAdmin = readString(object, "portalAdmin", false);
        stcLine.activationDate = readString(object, "activationDate", false);
        stcLine.PaymentMSISDN = readString(object, "Payment_MSISDN", false);
        stcLine.nickname = readString(object, "Nickname", false);
        stcLine.signature = readString(object, "signature", false);

        // servicePackage falls back to the servicePlanCategory key, so one JSON value can end up
        // in both servicePackage and servicePlanCategory. getServiceType then classifies the line
        // with it; a category of voice, for example, yields a VOICE type.
        stcLine.servicePackage = readString(object, "service_package", false);
        if(stcLine.servicePackage == null){
            stcLine.servicePackage = readString(object, "servicePlanCategory", false);
        }

        stcLine.planName = readString(object, "plan_name", false);
        stcLine.billDate = readString(object, "bill_date", false);
        // The result is assigned to a primitive int field.
        stcLine.remainingDaysToBill = readInteger(object, "remaining_days_to_bill", false);
        stcLine.amountDue = readString(object, "amount_due", false);
        stcLine.billDueDate = readString(object, "bill_due_date", false);
        stcLine.unbilledUsage = readString(object, "unbilled_usage", false);
        // billMonth keeps whatever readBoolean returns, including null, and that null survives
        // parceling through the -1 encoding.
        stcLine.billMonth = readBoolean(object, "bill_month", false);
        stcLine.totalAmountDue = readString(object, "total_amount_due", false);
        stcLine.roamingCreditLimit = readString(object, "roaming_credit_limit", false);
        stcLine.consumptionWarning = readString(object, "consumption_warning", false);
        stcLine.lineStatus = readString(object, "line_status", false);
        stcLine.billingAccountNumber = readString(object, "billing_account_number", false);
        stcLine.lastBillDate = readString(object, "last_bill_date", false);
        stcLine.billedAmount = readString(object, "billed_amount", false);
        // This key is camel case, billedAmountDue, unlike the snake_case keys around it, so the
        // JSON must use that exact spelling.
        stcLine.billedAmountDue = readDouble(object, "billedAmountDue", false);
        stcLine.balanceLabel = readString(object, "balance_label", false);
        stcLine.balanceNum = readDouble(object, "balance_num", false);
        stcLine.balanceValue = readString(object, "balance_value", false);
        stcLine.balanceVal = readString(object, "balance_val", false);
        // The expiry fields are read from the keys exipry_date_label and exipry_date_value exactly
        // as spelled here; JSON that uses other spellings leaves both fields null.
        stcLine.expiryDateLabel = readString(object, "exipry_date_label", false);
        stcLine.expiryDateValue = readString(object, "exipry_date_value", false);
        // Passes 0 as an extra argument to readInteger and sets true only when the result equals
        // 1; a value of 2, for example, gives false.
        stcLine.autoSubscribe = readInteger(object, "auto_subscribe", 0, false) == 1;
        // Passes a literal colour string that already begins with #, the same form that
        // getLineStatusColor returns.
        stcLine.lineStatusColor = readString(object, "line_status_color", "#0D524A", false);

        return stcLine;
    }

    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Recomputes the result on every call by passing the stored msisdn to
     * Environment.removeCodeFromMsisdn; the field itself stays unchanged.
     */
    public String getMsisdnStripped() {
         return Environment.removeCodeFromMsisdn(msisdn);
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getParentAccountNumber() {
        return parentAccountNumber;
    }

    public void setParentAccountNumber(String parentAccountNumber) {
        this.parentAccountNumber = parentAccountNumber;
    }

    public String getParentAccountID() {
        return parentAccountID;
    }

    public void setParentAccountID(String parentAccountID) {
        this.parentAccountID = parentAccountID;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(String creditLimit) {
        this.creditLimit = creditLimit;
    }

    /**
     * Returns the raw serviceType string; getServiceType returns the derived enum instead.
     */
    public String getServiceTypeStr() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServicePlan() {
        return servicePlan;
    }

    public void setServicePlan(String servicePlan) {
        this.servicePlan = servicePlan;
    }

    public String getServicePlanCategory() {
        return servicePlanCategory;
    }

    public void setServicePlanCategory(String servicePlanCategory) {
        this.servicePlanCategory = servicePlanCategory;
    }

    public String getProductPartNumber() {
        return productPartNumber;
    }

    public void setProductPartNumber(String productPartNumber) {
        this.productPartNumber = productPartNumber;
    }

    public String getPrimaryFlag() {
        return primaryFlag;
    }

    public void setPrimaryFlag(String primaryFlag) {
        this.primaryFlag = primaryFlag;
    }

    public String getSharedBBFlag() {
        return sharedBBFlag;
    }

    public void setSharedBBFlag(String sharedBBFlag) {
        this.sharedBBFlag = sharedBBFlag;
    }

    public String getPrimarySANFlag() {
        return primarySANFlag;
    }

    public void setPrimarySANFlag(String primarySANFlag) {
        this.primarySANFlag = primarySANFlag;
    }

    public String getSTCServiceProfileType() {
        return STCServiceProfileType;
    }

    public void setSTCServiceProfileType(String STCServiceProfileType) {
        this.STCServiceProfileType = STCServiceProfileType;
    }

    public String getOpenSR() {
        return openSR;
    }

    public void setOpenSR(String openSR) {
        this.openSR = openSR;
    }

    public String getBillProfilePaymentMethod() {
        return billProfilePaymentMethod;
    }

    public void setBillProfilePaymentMethod(String billProfilePaymentMethod) {
        this.billProfilePaymentMethod = billProfilePaymentMethod;
    }

    public String getPortalAdmin() {
        return portalAdmin;
    }

    public void setPortalAdmin(String portalAdmin) {
        this.portalAdmin = portalAdmin;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public String getPaymentMSISDN() {
        return PaymentMSISDN;
    }

    public void setPaymentMSISDN(String PaymentMSISDN) {
        this.PaymentMSISDN = PaymentMSISDN;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public void setServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public int getRemainingDaysToBill() {
        return remainingDaysToBill;
    }

    public void setRemainingDaysToBill(int remainingDaysToBill) {
        this.remainingDaysToBill = remainingDaysToBill;
    }

    public String getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(String amountDue) {
        this.amountDue = amountDue;
    }

    public String getBillDueDate() {
        return billDueDate;
    }

    public void setBillDueDate(String billDueDate) {
        this.billDueDate = billDueDate;
    }

    public String getUnbilledUsage() {
        return unbilledUsage;
    }

    public void setUnbilledUsage(String unbilledUsage) {
        this.unbilledUsage = unbilledUsage;
    }

    /**
     * isBillMonth and getBillMonth return the same field, which can be null. Unboxing the result
     * into a boolean would then throw NullPointerException, so callers that need a primitive must
     * check for null first.
     */
    public Boolean isBillMonth() {
        return billMonth;
    }

    public void setBillMonth(Boolean billMonth) {
        this.billMonth = billMonth;
    }

    public String getTotalAmountDue() {
        return totalAmountDue;
    }

    public void setTotalAmountDue(String totalAmountDue) {
        this.totalAmountDue = totalAmountDue;
    }

    public String getRoamingCreditLimit() {
        return roamingCreditLimit;
    }

    public void setRoamingCreditLimit(String roamingCreditLimit) {
        this.roamingCreditLimit = roamingCreditLimit;
    }

    public String getConsumptionWarning() {
        return consumptionWarning;
    }

    public void setConsumptionWarning(String consumptionWarning) {
        this.consumptionWarning = consumptionWarning;
    }

    public String getLineStatus() {
        return lineStatus;
    }

    public void setLineStatus(String lineStatus) {
        this.lineStatus = lineStatus;
    }

    public String getBillingAccountNumber() {
        return billingAccountNumber;
    }

    public void setBillingAccountNumber(String billingAccountNumber) {
        this.billingAccountNumber = billingAccountNumber;
    }

    public String getLastBillDate() {
        return lastBillDate;
    }

    public void setLastBillDate(String lastBillDate) {
        this.lastBillDate = lastBillDate;
    }

    public String getBilledAmount() {
        return billedAmount;
    }

    public void setBilledAmount(String billedAmount) {
        this.billedAmount = billedAmount;
    }

    public Double getBilledAmountDue() {
        return billedAmountDue;
    }

    public void setBilledAmountDue(Double billedAmountDue) {
        this.billedAmountDue = billedAmountDue;
    }

    public String getBalanceLabel() {
        return balanceLabel;
    }

    public void setBalanceLabel(String balanceLabel) {
        this.balanceLabel = balanceLabel;
    }

    public Double getBalanceNum() {
        return balanceNum;
    }

    public void setBalanceNum(Double balanceNum) {
        this.balanceNum = balanceNum;
    }

    public String getBalanceValue() {
        return balanceValue;
    }

    public void setBalanceValue(String balanceValue) {
        this.balanceValue = balanceValue;
    }

    public String getBalanceVal() {
        return balanceVal;
    }

    public void setBalanceVal(String balanceVal) {
        this.balanceVal = balanceVal;
    }

    public String getExpiryDateLabel() {
        return expiryDateLabel;
    }

    public void setExpiryDateLabel(String expiryDateLabel) {
        this.expiryDateLabel = expiryDateLabel;
    }

    /**
     * Returns the Boolean field; it is false unless set otherwise by createObject, a setter or
     * unparceling.
     */
    public Boolean isAutoSubscribe() {
        return autoSubscribe;
    }

    public void setAutoSubscribe(Boolean autoSubscribe) {
        this.autoSubscribe = autoSubscribe;
    }

    public Boolean getBillMonth() {
        return billMonth;
    }

    public void setLineStatusColor(String val){
        this.lineStatusColor = val;
    }

    /**
     * Adds a leading # when it is missing and writes the result back to the field. For example, a
     * stored ABC becomes #ABC on the first read, and later calls find it already prefixed. Reading
     * therefore changes state, and a later writeToParcel carries the prefixed value.
     */
    public String getLineStatusColor(){
        if (!lineStatusColor.startsWith("#")) {
            lineStatusColor = "#" + lineStatusColor;
        }
        return lineStatusColor;

    }

    public String getExpiryDateValue() {
        return expiryDateValue;
    }

    public void setExpiryDateValue(String expiryDateValue) {
        this.expiryDateValue = expiryDateValue;
    }

    /**
     * Classifies the line by comparing serviceType and servicePackage case-insensitively. A null
     * in either field gives NA. Otherwise postpaid and prepaid split on whether servicePackage
     * equals voice, and any other package counts as BB. For example, Postpaid with Data gives
     * POSTPAIDBB, PREPAID with VOICE gives PREPAIDVOICE, and a type of hybrid gives NA.
     */
    public ServiceTypeEnum getServiceType(){

       if(serviceType == null || servicePackage == null){
           return ServiceTypeEnum.NA;
       }

       if(serviceType.equalsIgnoreCase("postpaid")){
           if(servicePackage.equalsIgnoreCase("voice")){
               return ServiceTypeEnum.POSTPAIDVOICE;
           }else{
               return ServiceTypeEnum.POSTPAIDBB;
           }
       }else if(serviceType.equalsIgnoreCase("prepaid")){
           if(servicePackage.equalsIgnoreCase("voice")){
               return ServiceTypeEnum.PREPAIDVOICE;
           }else{
               return ServiceTypeEnum.PREPAIDBB;
           }
       }
       return ServiceTypeEnum.NA;
   }

    /**
     * True for either postpaid value. NA and both prepaid values give false, so a line missing
     * serviceType or servicePackage is never postpaid.
     */
    public boolean isPostpaid(){
        ServiceTypeEnum stcLineType = getServiceType();
        return (stcLineType == ServiceTypeEnum.POSTPAIDBB || stcLineType == ServiceTypeEnum.POSTPAIDVOICE);

    }

    public String getServiceTypeLocalized() {
        return serviceTypeLocalized;
    }

    /**
     * Returns 0, reporting no special contents such as file descriptors in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the fixed order that the Parcel constructor reads them. Any added field
     * must be written and read at the same position on both sides. The flags argument is not
     * consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msisdn);
        dest.writeString(accountID);
        dest.writeString(parentAccountNumber);
        dest.writeString(parentAccountID);
        dest.writeString(accountNumber);
        dest.writeString(accountStatus);
        dest.writeString(creditLimit);
        dest.writeString(serviceType);
        dest.writeString(serviceTypeLocalized);
        dest.writeString(servicePlan);
        dest.writeString(servicePlanCategory);
        dest.writeString(productPartNumber);
        dest.writeString(primaryFlag);
        dest.writeString(sharedBBFlag);
        dest.writeString(primarySANFlag);
        dest.writeString(STCServiceProfileType);
        dest.writeString(openSR);
        dest.writeString(billProfilePaymentMethod);
        dest.writeString(portalAdmin);
        dest.writeString(activationDate);
        dest.writeString(PaymentMSISDN);
        dest.writeString(nickname);
        dest.writeString(signature);
        dest.writeString(servicePackage);
        dest.writeString(planName);
        dest.writeString(billDate);
        dest.writeInt(remainingDaysToBill);
        dest.writeString(amountDue);
        dest.writeString(billDueDate);
        dest.writeString(unbilledUsage);
        // Encodes the three-state billMonth as one int: null as -1, true as 1 and false as 0.
        dest.writeInt( ( billMonth == null ) ? -1 : ( billMonth ? 1 : 0) );
        dest.writeString(totalAmountDue);
        dest.writeString(roamingCreditLimit);
        dest.writeString(consumptionWarning);
        dest.writeString(lineStatus);
        dest.writeString(billingAccountNumber);
        dest.writeString(lastBillDate);
        dest.writeString(billedAmount);
        dest.writeDouble(billedAmountDue);
        dest.writeString(balanceLabel);
        dest.writeDouble(balanceNum);
        dest.writeString(balanceValue);
        dest.writeString(balanceVal);
        dest.writeString(expiryDateLabel);
        dest.writeString(expiryDateValue);
        dest.writeString(lineStatusColor);
        // autoSubscribe is flattened to 1 or 0 and read back by comparing with 1.
        dest.writeInt(autoSubscribe ? 1 : 0);
    }

    /**
     * These are the coarse categories getServiceType returns; NA covers missing or unrecognized
     * inputs.
     */
    public enum ServiceTypeEnum{
        NA, POSTPAIDVOICE, POSTPAIDBB, PREPAIDVOICE, PREPAIDBB
    }
}
