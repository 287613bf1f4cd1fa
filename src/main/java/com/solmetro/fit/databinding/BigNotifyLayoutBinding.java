/*
 * Inflates the big_notify_layout resource into a FrameLayout root and exposes its record text,
 * content text and background image as typed fields. inflate creates the tree and hands the root
 * to bind. bind looks up the three children by id in order and builds the binding only when all
 * three are present; otherwise it throws a NullPointerException naming the first missing id.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class BigNotifyLayoutBinding implements ViewBinding {
  /**
   * Top-level view of the layout, returned by getRoot; the three public fields are its
   * descendants.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView bigRecord;

  @NonNull
  public final TextView bigTextContent;

  @NonNull
  public final ImageView imageBg;

  private BigNotifyLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView bigRecord,
      @NonNull TextView bigTextContent, @NonNull ImageView imageBg) {
    this.rootView = rootView;
    this.bigRecord = bigRecord;
    this.bigTextContent = bigTextContent;
    this.imageBg = imageBg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BigNotifyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BigNotifyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching is done separately so that bind
    // receives the layout root, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.big_notify_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BigNotifyLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Lookups run in field order, so if both big_record and image_bg were missing, only big_record
    // would be reported.
    missingId: {
      id = R.id.big_record;
      TextView bigRecord = ViewBindings.findChildViewById(rootView, id);
      if (bigRecord == null) {
        break missingId;
      }

      id = R.id.big_text_content;
      TextView bigTextContent = ViewBindings.findChildViewById(rootView, id);
      if (bigTextContent == null) {
        break missingId;
      }

      id = R.id.image_bg;
      ImageView imageBg = ViewBindings.findChildViewById(rootView, id);
      if (imageBg == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the cast fails with ClassCastException if
      // the root is not a FrameLayout.
      return new BigNotifyLayoutBinding((FrameLayout) rootView, bigRecord, bigTextContent, imageBg);
    }
    // id still holds the lookup that failed, turned into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
