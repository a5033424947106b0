/*
 * Shows an error as a bottom sheet whose content a subclass builds in initializeLayout, with two
 * action buttons and a header close icon. The constructor calls initializeLayout before it looks
 * up btn1, btn2 and ivHeaderClose, so the subclass must supply a layout holding all three. Either
 * action button passes the constructor's layout object to the current listener and then dismisses
 * the sheet. display and displayModal store the title, text and listener in protected fields, set
 * whether the sheet can be cancelled, then show it.
 */
package com.selnenia.vivabahrain.element;

import android.content.Context;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public abstract class BottomSheetBaseError<T> extends BottomSheetBase
{
    public interface BottomSheetErrorListener<T>
    {
        /**
         * Both callbacks receive the same layout object that was given to the constructor, not the
         * clicked view.
         */
        public void onActMain(T layout);
        public void onActSecondary(T layout);
    }

    protected boolean cancellable = true;
    protected BottomSheetErrorListener<T> listener = null;
    protected T layoutView;

    protected String customErrorTitle = null;
    protected String customError = null;

    protected abstract void initializeLayout(T layout);

    public BottomSheetBaseError(Context context, T layout)
    {
        super(context);

        this.layoutView = layout;
        // Runs inside this constructor, before any subclass constructor body, so fields that a
        // subclass assigns in its own constructor are still unset here.
        initializeLayout(layoutView);

        OnSingleClickListener lMainButtonPressed = new OnSingleClickListener()
        {
            @Override
            public void onPerformClick(View v 	)
            {
                // With no listener set, the button does nothing at all, not even dismiss the
                // sheet.
                if( listener == null )
                    return;

                listener.onActMain(layout);
                dismiss();
            }
        };

        (findViewById(R.id.btn1)).setOnClickListener(lMainButtonPressed);

        OnSingleClickListener lSecondaryButtonPressed = new OnSingleClickListener()
        {
            @Override
            public void onPerformClick(View v 	)
            {
                if( listener == null )
                    return;

                listener.onActSecondary(layout);
                dismiss();
            }
        };

        (findViewById(R.id.btn2)).setOnClickListener(lSecondaryButtonPressed);

        (findViewById(R.id.ivHeaderClose)).setOnClickListener(v -> dismiss());
    }

    @Override
    public void setCancelable(boolean cancelable)
    {
        // Stored so that onBackPressed can read it; the base class gives no getter for this state
        // here.
        cancellable = cancelable;

        if( cancelable )
        {
            getBehavior().setHideable(true);
            setCanceledOnTouchOutside(true);
        }
        else
        {
            // A non-hideable behaviour stops the sheet being dragged away, and with the
            // outside-touch change the sheet can then be closed only by the buttons or the close
            // icon.
            getBehavior().setHideable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while the sheet is not cancellable, which completes the modal state that
        // setCancelable sets.
        if( cancellable )
            super.onBackPressed();
    }

    /**
     * The strings are stored before show(), and the sheet can be dismissed by back, an outside
     * touch or a swipe.
     */
    public void display(String errorTitle, String errorText, BottomSheetErrorListener<T> listener)
    {
        this.listener = listener;
        this.customErrorTitle = errorTitle;
        this.customError = errorText;

        this.setCancelable(true);
        this.show();
    }

    /**
     * Same as display but not cancellable, so the sheet closes only through btn1, btn2 or
     * ivHeaderClose.
     */
    public void displayModal(String errorTitle, String errorText, BottomSheetErrorListener<T> listener)
    {
        this.listener = listener;
        this.customErrorTitle = errorTitle;
        this.customError = errorText;

        this.setCancelable(false);
        this.show();
    }
}
