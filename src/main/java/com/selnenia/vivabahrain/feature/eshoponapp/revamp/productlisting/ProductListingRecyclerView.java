/*
 * RecyclerView that reports when a touch gesture ends. When an ACTION_UP event arrives and a
 * listener is set, it calls the listener with itself. It then lets RecyclerView handle the event
 * as usual, so scrolling and flinging are unaffected.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.revamp.productlisting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ProductListingRecyclerView extends RecyclerView {

    public interface OnFingerLiftListener {
        void onFingerLift(RecyclerView recyclerView);
    }

    private OnFingerLiftListener onFingerLiftListener;

    public ProductListingRecyclerView(Context context) {
        super(context);
    }

    public ProductListingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductListingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setOnFingerLiftListener(OnFingerLiftListener onFingerLiftListener) {
        this.onFingerLiftListener = onFingerLiftListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // getAction() is compared unmasked, so only a plain ACTION_UP matches. A second finger's
        // pointer-up or a cancel has a different action value and never fires the listener.
        if (e.getAction() == MotionEvent.ACTION_UP && onFingerLiftListener != null) {
            onFingerLiftListener.onFingerLift(this);
        }
        return super.onTouchEvent(e);
    }
}
