/*
 * Binds the bottom sheet menu layout, whose root LinearLayout is also its menu container, so no
 * child lookup can fail. A root of another type fails the cast with a ClassCastException.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.daldario.cloud.ui.R;

public final class BottomSheetMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menuContainer;

  private BottomSheetMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuContainer) {
    this.rootView = rootView;
    this.menuContainer = menuContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is neither attached nor given a container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching and added afterwards, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetMenuBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // menuContainer and the root are the same object.
    LinearLayout menuContainer = (LinearLayout) rootView;

    return new BottomSheetMenuBinding((LinearLayout) rootView, menuContainer);
  }
}
