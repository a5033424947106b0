/*
 * Binds the file preview card layout and exposes its root and ten named descendants as final
 * fields. inflate creates the view, optionally attaches it and passes it to bind. bind casts the
 * root and looks up each descendant by id in a fixed order, and the first id not found stops the
 * lookup and raises an exception naming it.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FilePreviewCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the root view itself, the same object as rootView, not a looked-up child.
   */
  @NonNull
  public final ConstraintLayout constrainLayout;

  /**
   * A descendant with id constraintLayout, distinct from constrainLayout, which is the root.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageButton dismissButton;

  @NonNull
  public final TextView fileExtension;

  @NonNull
  public final TextView fileName;

  /**
   * It is looked up under id file_preview_card, so it is a descendant and not the root returned by
   * getRoot.
   */
  @NonNull
  public final ConstraintLayout filePreviewCard;

  @NonNull
  public final FrameLayout filePreviewFrame;

  @NonNull
  public final ConstraintLayout fileToUploadName;

  @NonNull
  public final ImageView fileToUploadPreview;

  @NonNull
  public final TextView fileToUploadSize;

  /**
   * This type comes from the Material components library, so the binding needs that dependency on
   * the class path.
   */
  @NonNull
  public final CircularProgressIndicator progressBar;

  private FilePreviewCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constrainLayout, @NonNull ConstraintLayout constraintLayout,
      @NonNull ImageButton dismissButton, @NonNull TextView fileExtension,
      @NonNull TextView fileName, @NonNull ConstraintLayout filePreviewCard,
      @NonNull FrameLayout filePreviewFrame, @NonNull ConstraintLayout fileToUploadName,
      @NonNull ImageView fileToUploadPreview, @NonNull TextView fileToUploadSize,
      @NonNull CircularProgressIndicator progressBar) {
    this.rootView = rootView;
    this.constrainLayout = constrainLayout;
    this.constraintLayout = constraintLayout;
    this.dismissButton = dismissButton;
    this.fileExtension = fileExtension;
    this.fileName = fileName;
    this.filePreviewCard = filePreviewCard;
    this.filePreviewFrame = filePreviewFrame;
    this.fileToUploadName = fileToUploadName;
    this.fileToUploadPreview = fileToUploadPreview;
    this.fileToUploadSize = fileToUploadSize;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilePreviewCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the view is neither attached nor given a container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilePreviewCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflating, so parent must not be null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.file_preview_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilePreviewCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The root is taken by cast rather than lookup, since the child search covers only views
      // beneath rootView. A root that is not a ConstraintLayout throws a ClassCastException here.
      ConstraintLayout constrainLayout = (ConstraintLayout) rootView;

      // Each step stores the id before the search, so when a view is missing the break leaves id
      // naming it. The first missing view in this order is the one reported.
      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.dismissButton;
      ImageButton dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.file_extension;
      TextView fileExtension = ViewBindings.findChildViewById(rootView, id);
      if (fileExtension == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_preview_card;
      ConstraintLayout filePreviewCard = ViewBindings.findChildViewById(rootView, id);
      if (filePreviewCard == null) {
        break missingId;
      }

      // Ids in this layout mix camel case and underscores, so each R.id name must match the layout
      // file exactly for this to compile.
      id = R.id.filePreviewFrame;
      FrameLayout filePreviewFrame = ViewBindings.findChildViewById(rootView, id);
      if (filePreviewFrame == null) {
        break missingId;
      }

      id = R.id.fileToUploadName;
      ConstraintLayout fileToUploadName = ViewBindings.findChildViewById(rootView, id);
      if (fileToUploadName == null) {
        break missingId;
      }

      id = R.id.fileToUploadPreview;
      ImageView fileToUploadPreview = ViewBindings.findChildViewById(rootView, id);
      if (fileToUploadPreview == null) {
        break missingId;
      }

      id = R.id.fileToUploadSize;
      TextView fileToUploadSize = ViewBindings.findChildViewById(rootView, id);
      if (fileToUploadSize == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // This is reached only when all ten lookups succeeded. rootView is cast again for the root
      // field, giving the same object as constrainLayout.
      return new FilePreviewCardBinding((ConstraintLayout) rootView, constrainLayout,
          constraintLayout, dismissButton, fileExtension, fileName, filePreviewCard,
          filePreviewFrame, fileToUploadName, fileToUploadPreview, fileToUploadSize, progressBar);
    }
    // getResourceName turns the stored id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
