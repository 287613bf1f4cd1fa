/*
 * Gives typed access to the reminder_me_big_notification_layout views: a clock image and two text
 * views under a FrameLayout root. inflate builds the tree unattached, adds it to a parent only
 * when asked, and defers to bind. bind checks the three children in order and fails on the first
 * absent one.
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

public final class ReminderMeBigNotificationLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView clockImage;

  @NonNull
  public final TextView noteDetails;

  @NonNull
  public final TextView recordInner;

  private ReminderMeBigNotificationLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView clockImage, @NonNull TextView noteDetails, @NonNull TextView recordInner) {
    this.rootView = rootView;
    this.clockImage = clockImage;
    this.noteDetails = noteDetails;
    this.recordInner = recordInner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReminderMeBigNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReminderMeBigNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps root as the layout's own FrameLayout rather than the
    // parent; attachToParent true needs a non-null parent or addView fails.
    View root = inflater.inflate(R.layout.reminder_me_big_notification_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReminderMeBigNotificationLayoutBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the loop with its id for the error message.
    int id;
    missingId: {
      id = R.id.clock_image;
      ImageView clockImage = ViewBindings.findChildViewById(rootView, id);
      if (clockImage == null) {
        break missingId;
      }

      id = R.id.note_details;
      TextView noteDetails = ViewBindings.findChildViewById(rootView, id);
      if (noteDetails == null) {
        break missingId;
      }

      id = R.id.record_inner;
      TextView recordInner = ViewBindings.findChildViewById(rootView, id);
      if (recordInner == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; the cast throws ClassCastException if the
      // bound view is not a FrameLayout.
      return new ReminderMeBigNotificationLayoutBinding((FrameLayout) rootView, clockImage,
          noteDetails, recordInner);
    }
    // id still holds the last id tried, which is the absent one, so the message names the view
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
