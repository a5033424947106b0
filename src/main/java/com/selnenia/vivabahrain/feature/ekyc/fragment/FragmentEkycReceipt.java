/*
 * Fills the eKYC receipt screen from the current order's receipt. The success message depends on
 * whether the chosen SIM card type is an eSIM. Four reusable rows show the date and time, the
 * order number or transaction id, the number and the amount. The email field is prefilled from the
 * delivery details. The single button ends the whole eKYC process through the activity callback.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.model.Receipt;

public class FragmentEkycReceipt extends FragmentEkycBase
{
    /**
     * Kept as a field so one instance is attached in onInitialize; a tap ends the process through
     * the activity callback instead of moving to another step.
     */
    private final View.OnClickListener  clickListenerHome       = (View view) -> {this.homeClick();};

    public FragmentEkycReceipt(IEkycActivity ekycActivity)
    {
        super(ekycActivity);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.fragment_ekyc_receipt;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        loadComponents();
        this.v.findViewById(R.id.btn1).setOnClickListener(this.clickListenerHome);
    }

    @Override
    protected void updateUI()
    {
        Receipt receipt = order.getReceipt();
        // The null check runs first, so an order with no SIM card type shows the delivery message
        // instead of failing on isESim.
        if ((this.order.getSimCardType() != null) && (this.order.getSimCardType().isESim()))
            ((TextView)this.v.findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.ekyc_receipt_esimready);
        else
            ((TextView)this.v.findViewById(R.id.txtPaymentSuccessMessage)).setText(R.string.ekyc_receipt_delivery);

        // Every receipt row uses the same child ids, so each lookup is scoped to the row view; the
        // unit label is hidden in the first three rows.
        View view = this.v.findViewById(R.id.viewDateAndTime);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_dateandtime);
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(receipt.getDateAndTime());
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        view = this.v.findViewById(R.id.viewOrder);
        // If the order number is null or empty (for example ""), the row switches to the
        // transaction id label and shows the order's transaction id instead.
        if ((receipt.getOrderNumber() == null) || (receipt.getOrderNumber().length() == 0))
        {
            ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.bill_payment_transactionid);
            ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(this.order.getTransactionID());
        }
        else
        {
            ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_ordernumber);
            ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(receipt.getOrderNumber());
        }
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        view = this.v.findViewById(R.id.viewStcNumber);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_number);
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(receipt.getStcNumber());
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.GONE);

        view = this.v.findViewById(R.id.viewAmountPaid);
        ((TextView)view.findViewById(R.id.txtReceiptTitle)).setText(R.string.ekyc_receipt_amount);
        ((TextView)view.findViewById(R.id.txtReceiptValue)).setText(receipt.getAmountPaid());
        // Only the amount row keeps its unit label visible.
        view.findViewById(R.id.txtReceiptValueUnit).setVisibility(View.VISIBLE);

        ((EditText)this.v.findViewById(R.id.edtBillConfirmationEmail)).setText(this.order.getDeliveryDetails().getEmail());
    }

    private void homeClick()
    {
        this.activityCallBack.endProcess();
    }

    private void loadComponents()
    {}

}
