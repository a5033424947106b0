/*
 * Contact form screen: it collects name, email, mobile and free text plus three spinner choices,
 * validates them, and then sends them as an email in two background steps. Submitting first
 * fetches the destination address from DataAccess, and only a successful String result leads to
 * sendEmail, which builds the body and sends it. Each step runs on a new thread and posts its
 * result to the inherited handler, where progress is hidden and a snackbar is shown. Button clicks
 * and the keyboard Done action on the description field both enter through onSubmit. Service-type
 * selections and submits are logged to analytics.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBaseWithBanners;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;

public class FragmentContactUs extends FragmentBaseWithBanners {

    /**
     * Widgets are looked up in onInitialize and stay null until then, so onSubmit and sendEmail
     * must not run earlier.
     */
    private EditText edtName = null;
    private EditText edtEmail = null;
    private EditText edtMobile = null;
    private EditText edtDescription = null;
    private Button btnSubmit = null;

    private Spinner spRelationship = null;
    private Spinner spServiceType = null;
    private Spinner spQueryType = null;

    /**
     * Validation runs in a fixed order and shows only the first failing message: any empty field
     * first, then email format, then mobile length. Name, email and description are trimmed, but
     * mobile is not, so spaces count toward its length.
     */
    private void onSubmit() {
        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString();
        String description = edtDescription.getText().toString().trim();

        // For example, mobile "3600 123" is 8 characters and passes the length check, while
        // "3600123" is 7 and gets err_invalidmobile.
        if (name.length() == 0 || email.equals("") || mobile.length() == 0 || description.length() == 0)
            this.displayErrorSnackBar(R.string.err_datamissing);
        else if (!Environment.isValidEmail(email))
            this.displayErrorSnackBar(R.string.err_invalidemail);
        else if (mobile.length() != 8)
            this.displayErrorSnackBar(R.string.err_invalidmobile);
        else {
            // The keyboard is hidden using whichever view holds focus now, before the progress
            // indicator appears.
            View currentView = getActivity().getCurrentFocus();
            Environment.hideSoftKeyboard(getActivity(), currentView);

            // Progress stays visible across both background steps, and each branch below hides it
            // when the flow ends; on the success path sendEmail hides it instead.
            this.displayProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // DataAccess is called on this worker thread, and on success its data is
                    // expected to be the destination address as a String.
                    final DataResult result = DataAccess.getInstance().getContactEmail();

                    // Results are posted to the handler so widgets and snackbars are touched there
                    // rather than on the worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                                // Only a String payload continues to sendEmail, which leaves
                                // progress up and hides it itself; any other payload ends with a
                                // generic error.
                                if (result.getData() != null && result.getData() instanceof String)
                                    sendEmail((String) result.getData());
                                else {
                                    hideProgress();
                                    displayErrorSnackBar(R.string.err_generic);
                                }
                            } else {
                                hideProgress();
                                displayErrorSnackBar(result, -1, null);
                            }
                        }
                    });
                }
            }).start();
        }
        // This runs after the branch whatever validation decided, so rejected submits are logged
        // as well as accepted ones.
        logFirebaseContactUsSubmitEvent();
    }

    /**
     * The form is read again at send time, so the body reflects the fields as they are when the
     * address arrives, not as they were at validation.
     */
    private void sendEmail(String emailAddress) {
        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString();
        String description = edtDescription.getText().toString().trim();

        // Fields are appended in a fixed, labelled order, including the display text of each
        // spinner selection; the mobile gets 973 in front, so 36001234 becomes "Mobile:
        // 97336001234".
        StringBuffer sb = new StringBuffer();
        sb.append("Name: ").append(name)
                .append("\\r\\n").append("Mobile: 973").append(mobile)
                .append("\\r\\n").append("Email: ").append(email)
                .append("\\r\\n").append("Relationship with VIVA: ").append(spRelationship.getSelectedItem().toString())
                .append("\\r\\n").append("Service type: ").append(spServiceType.getSelectedItem().toString())
                .append("\\r\\n").append("Query type: ").append(spQueryType.getSelectedItem().toString())
                .append("\\r\\n").append("TEXT: ").append(description);
        final String body = sb.toString();

        // The parameter is copied into a final local so the anonymous Runnable can capture it.
        final String toEmail = emailAddress;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DataResult result = DataAccess.getInstance().sendEmail(toEmail, body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress indicator started in onSubmit ends here for both outcomes.
                        hideProgress();
                        // On success the confirmation string goes through the same snackbar helper
                        // used for errors, and then goBack leaves the screen.
                        if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                            displayErrorSnackBar(R.string.contactus_emailsent);
                            goBack();
                        } else
                            displayErrorSnackBar(result, -1, null);

                    }
                });
            }
        }).start();

    }

    /**
     * The superclass runs first. Each spinner is then bound to its own string-array resource with
     * the shared spinneritem layout, and the form widgets are looked up and wired to onSubmit.
     */
    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);

        this.spRelationship = v.findViewById(R.id.spRelationShipViva);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(), R.array.arr_relationshipwithviva, R.layout.spinneritem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRelationship.setAdapter(adapter);

        this.spServiceType = v.findViewById(R.id.spServicetype);
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.arr_servicetype, R.layout.spinneritem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spServiceType.setAdapter(adapter);

        this.spQueryType = v.findViewById(R.id.spQuerytype);
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.arr_querytype, R.layout.spinneritem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spQueryType.setAdapter(adapter);

        this.edtName = v.findViewById(R.id.edtName);
        this.edtEmail = v.findViewById(R.id.edtEmail);
        this.edtMobile = v.findViewById(R.id.edtMobile);
        this.edtDescription = v.findViewById(R.id.edtDescription);
        this.btnSubmit = v.findViewById(R.id.btnSubmit);
        this.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });

        // The Done action on the description keyboard submits just like the button. Any other
        // action returns false so default handling still runs.
        this.edtDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit();
                    handled = true;
                }
                return handled;
            }
        });

        // Each service-type selection is logged with its displayed text; the query-type listener
        // below does nothing.
        spServiceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String serviceType = (String) parent.getItemAtPosition(position);
                logFirebaseContactUsClickEvent(serviceType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spQueryType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The label joins a fixed prefix ending in an en dash, a space and the service type, so a
     * selection X gives "Contact Us - Service Type – X".
     */
    private void logFirebaseContactUsClickEvent(String serviceType) {
        Bundle bundle = new Bundle();

        bundle.putString("event_category", "Help");

        bundle.putString("event_action", "Information - Option Selector");

        bundle.putString("event_label", "Contact Us - Service Type \u2013" + " " + serviceType);

        firebaseAnalytics.logEvent("option_click", bundle);
    }


    /**
     * This logs a fixed button_click event whose bundle does not depend on what was submitted or
     * whether it passed validation.
     */
    private void logFirebaseContactUsSubmitEvent() {
        Bundle bundle = new Bundle();

        bundle.putString("event_category", "Help");

        bundle.putString("event_action", "Information - Submit Button");

        bundle.putString("event_label", "Contact Us - SUBMIT");

        firebaseAnalytics.logEvent("button_click", bundle);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_contactus;
    }

    @Override
    protected void onInitializeListeners(Context context) {
    }

    @Override
    public void update(Object... args) {
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    @Override
    protected void onRefreshNeeded() {
    }
}
