/*
 * Binds the autocomplete input layout. inflate adds the layout's views directly into the given
 * parent and binds the parent itself, so the parent becomes the root. bind looks up six required
 * child views by id in a fixed order and stores them in final fields, and the first one not found
 * stops the lookup with an exception naming its resource id.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;
import com.daldario.cloud.ui.views.autocomplete.CustomedAutocompleteFrame;
import com.daldario.cloud.ui.views.autocomplete.CustomedAutocompleteTextView;

public final class AutocompleteViewBinding implements ViewBinding {
  /**
   * The root is whatever view bind received, which after inflate is the parent container rather
   * than a view of the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView backImage;

  @NonNull
  public final CustomedAutocompleteFrame inputContainer;

  @NonNull
  public final AppCompatImageView inputFileUploadView;

  @NonNull
  public final AppCompatImageView inputMediaUploadView;

  @NonNull
  public final CustomedAutocompleteTextView inputView;

  @NonNull
  public final LinearLayout inputViews;

  private AutocompleteViewBinding(@NonNull View rootView, @NonNull ImageView backImage,
      @NonNull CustomedAutocompleteFrame inputContainer,
      @NonNull AppCompatImageView inputFileUploadView,
      @NonNull AppCompatImageView inputMediaUploadView,
      @NonNull CustomedAutocompleteTextView inputView, @NonNull LinearLayout inputViews) {
    this.rootView = rootView;
    this.backImage = backImage;
    this.inputContainer = inputContainer;
    this.inputFileUploadView = inputFileUploadView;
    this.inputMediaUploadView = inputMediaUploadView;
    this.inputView = inputView;
    this.inputViews = inputViews;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AutocompleteViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is required because the layout's views are attached to it and there is no separate
    // root to bind.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, so its returned view is not needed, and bind
    // then searches the parent.
    inflater.inflate(R.layout.autocomplete_view, parent);
    return AutocompleteViewBinding.bind(parent);
  }

  @NonNull
  public static AutocompleteViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the id being looked up, so after a break it names the missing view. The
    // order of the lookups decides which missing view is reported when several are absent.
    missingId: {
      id = R.id.back_image;
      ImageView backImage = ViewBindings.findChildViewById(rootView, id);
      if (backImage == null) {
        break missingId;
      }

      id = R.id.input_container;
      CustomedAutocompleteFrame inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.input_file_upload_view;
      AppCompatImageView inputFileUploadView = ViewBindings.findChildViewById(rootView, id);
      if (inputFileUploadView == null) {
        break missingId;
      }

      id = R.id.input_media_upload_view;
      AppCompatImageView inputMediaUploadView = ViewBindings.findChildViewById(rootView, id);
      if (inputMediaUploadView == null) {
        break missingId;
      }

      id = R.id.input_view;
      CustomedAutocompleteTextView inputView = ViewBindings.findChildViewById(rootView, id);
      if (inputView == null) {
        break missingId;
      }

      id = R.id.input_views;
      LinearLayout inputViews = ViewBindings.findChildViewById(rootView, id);
      if (inputViews == null) {
        break missingId;
      }

      return new AutocompleteViewBinding(rootView, backImage, inputContainer, inputFileUploadView,
          inputMediaUploadView, inputView, inputViews);
    }
    // The message carries the full resource name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
