package com.selnenia.vivabahrain.feature.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2AlmostDone;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2ContactDetails;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2LineTypes;
import com.selnenia.vivabahrain.feature.ekyc2.ActivityEkyc2Plans;
import com.selnenia.vivabahrain.feature.ekyc2.element.BottomSheetDialogLeadCreation;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Data;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Guest SIM order (ekyc2), from the guest link "ordersim": line types, plans, ID scan. */
public class GuestSimOrderTest extends AppTestBase {

    @Before
    public void camera() {
        EkycScan.allowCamera();
    }

    /** The order the guest link "ordersim" starts (ActivityBaseGuestNativeUrlsDispatcher.openNewSimOrder). */
    private static Intent newSimOrder(Class<?> screen) {
        SimOrder order = new SimOrder();
        order.setSimType(SimOrder.SimType.NA);
        order.setUserOrigin(SimOrder.UserOrigin.RESIDENT);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("SimOrder", order);
    }

    @Test
    public void prepaidLineShowsThePlansOfTheShop() {
        Activity lineTypes = startActivity(newSimOrder(ActivityEkyc2LineTypes.class));
        waitUntil(() -> lineTypes.findViewById(R.id.viewPrepaid).hasOnClickListeners(), TIMEOUT_MS, "line types not ready");
        lineTypes.findViewById(R.id.viewPrepaid).performClick();
        Activity plans = waitForNextActivity();
        assertEquals(ActivityEkyc2Plans.class, plans.getClass());
        waitUntil(() -> visibleTexts(plans).contains("Prepaid Flex 5"), TIMEOUT_MS, "plans not shown: " + visibleTexts(plans));
    }

    @Test
    public void idNeverReadEndsOnTheCallBackForm() {
        // As the plans step hands the order on (Ekyc2ActivityBase.openEkyc2ActivityStep): the session and its data.
        Ekyc2Data data = (Ekyc2Data) DataAccess.getInstance().getEkyc2PlansNative(null, true).getData();
        Intent intent = newSimOrder(ActivityEkyc2AlmostDone.class);
        intent.putExtra("SESSIONID", data.getSessionID()).putExtra("Ekyc2Data", data);
        Activity almostDone = startActivity(intent);
        waitUntil(() -> almostDone.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "screen not ready");
        EkycScan.shortenPolls();
        almostDone.findViewById(R.id.btnContinue).performClick();
        Intent[] scan = new Intent[1];
        waitUntil(() -> (scan[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                TIMEOUT_MS, "the scan did not start");
        assertEquals(IxrerexActivity.class.getName(), scan[0].getComponent().getClassName());
        EkycScan.finish(almostDone, scan[0], true);

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialogLeadCreation, TIMEOUT_MS,
                "no call-back form after the polls");
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
    }

    @Test
    public void contactDetailsWithoutEmailGoNoFurther() {
        Ekyc2Data data = (Ekyc2Data) DataAccess.getInstance().getEkyc2PlansNative(null, true).getData();
        Intent intent = newSimOrder(ActivityEkyc2ContactDetails.class);
        intent.putExtra("SESSIONID", data.getSessionID()).putExtra("Ekyc2Data", data);
        Activity contact = startActivity(intent);
        waitUntil(() -> contact.findViewById(R.id.btnContinue).hasOnClickListeners(), TIMEOUT_MS, "screen not ready");
        ((EditText) contact.findViewById(R.id.edtContactNumber)).setText("36123456");
        ((EditText) contact.findViewById(R.id.edtConfirmContactNumber)).setText("36123456");

        contact.findViewById(R.id.btnContinue).performClick();
        runFor(500);

        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View email = contact.findViewById(R.id.viewContactEmail);
        assertEquals(ContextCompat.getColor(contact, R.color.colorred),
                ((TextView) email.findViewById(R.id.txtTopHint)).getCurrentTextColor());
    }
}
