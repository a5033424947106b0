// Stand-in for the phone maker's pay SDK (no public artifact): the payment sheet, a list of controls.
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

import java.util.ArrayList;
import java.util.List;

public class CustomSheet {

    private final List<SheetControl> controls = new ArrayList<>();

    public void addControl(SheetControl control) {
        controls.add(control);
    }

    public SheetControl getSheetControl(String controlId) {
        for (SheetControl control : controls)
            if (control.getControlId().equals(controlId))
                return control;
        return null;
    }

    public void updateControl(SheetControl control) {
        for (int i = 0; i < controls.size(); i++)
            if (controls.get(i).getControlId().equals(control.getControlId()))
                controls.set(i, control);
    }

    public List<SheetControl> getControls() {
        return controls;
    }
}
