/*
 * First screen of the switch request: it collects a name, a contact number, the current line type
 * and a provider, then hands them to ActivitySTSSwitchLineType. The current line type is picked in
 * a SheetCurrentLineTypes sheet, whose callback stores the chosen Line in selectedLine and shows
 * its name in the field. The action button runs onAct, which goes on only when all four inputs
 * pass their checks.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.feature.switchtostc.model.Line;
import com.selnenia.vivabahrain.feature.switchtostc.ui.view.SheetCurrentLineTypes;
import com.selnenia.vivabahrain.feature.switchtostc.ui.view.ViewSTSProviderOptions;
import com.selnenia.vivabahrain.lib.CustomEditText;
import com.selnenia.vivabahrain.lib.CustomEditTextWithPrefix;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySTS extends ActionBarActivityBase {

    private CustomEditText edtName;
    private CustomEditTextWithPrefix edtContact;
    private CustomEditText edtCurrentLineType;
    private ViewSTSProviderOptions viewProvidersOptions;
    /**
     * Set only by the line-type sheet's callback; its code, not the shown text, is what gets sent
     * on.
     */
    private Line selectedLine = null;

    /**
     * System back and toolbar back both finish with no result, unlike goBack, which returns an
     * intent holding HOME = 1.
     */
    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    @Override
    public void goBack() {
        Intent intent = new Intent();
        intent.putExtra("HOME", 1);
        finishWithIntent(intent);
    }

    @Override
    public void displayProgress() {
    }

    @Override
    public boolean hideProgress() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sts;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    protected void loadComponents() {
        edtName = findViewById(R.id.edtName);

        edtContact = findViewById(R.id.edtContactNumber);
        edtCurrentLineType = findViewById(R.id.edtCurrentLineType);
        // Only onSelectOpen does work here: opening the field shows the sheet, and the text-state
        // callbacks are left empty.
        edtCurrentLineType.setCustomTextListener(new CustomEditText.ICustomEditTextListener() {
            public void onSelectOpen() {
                displayLineTypeSheet();
            }

            public void onTextEmpty() {
            }

            public void onTextValid() {
            }

            public void onTextInvalid() {
            }
        });

        viewProvidersOptions = findViewById(R.id.viewProvidersOptions);

        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
    }

    private void displayLineTypeSheet() {
        SheetCurrentLineTypes sheetCurrentLineTypes = new SheetCurrentLineTypes(this);
        // The sheet gets the current code, or an empty string when nothing has been picked yet,
        // and each pick overwrites both selectedLine and the field text.
        sheetCurrentLineTypes.display(selectedLine == null ? "" : selectedLine.getTypeCode(), line -> {
            selectedLine = line;
            edtCurrentLineType.setText(line.getType());
        });
    }

    protected void onAct() {
        // If any of the four checks fails, the method returns without starting anything.
        if (edtName.isValid() &&
                edtCurrentLineType.isValid() &&
                edtContact.isValid() &&
                viewProvidersOptions.getSelectedProvider() != null) {

            // NAME, CONTACT, PROVIDER and CURRENT_LINE are the keys ActivitySTSSwitchLineType
            // reads in its onCreate, so renaming a key on one side alone loses that value.
            Intent intent = new Intent(this, ActivitySTSSwitchLineType.class);
            intent.putExtra("NAME", edtName.getText());
            intent.putExtra("CONTACT", edtContact.getText());
            intent.putExtra("PROVIDER", viewProvidersOptions.getSelectedProvider());
            intent.putExtra("CURRENT_LINE", selectedLine.getTypeCode());

            startActivityForResult(intent, 2231);
        }
    }

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAct();
        }
    };
}
