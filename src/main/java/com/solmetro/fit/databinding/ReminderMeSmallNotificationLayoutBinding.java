/*
 * Holds typed references to the reminder_me_small_notification_layout views: two LinearLayout
 * containers and two text views inside a FrameLayout root. Callers either inflate, which creates
 * the tree detached, optionally attaches it and binds it, or call bind on an existing root. bind
 * resolves the four children in a set order and throws on the first one it cannot find, so a
 * returned binding has every field set.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class ReminderMeSmallNotificationLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout clockOuter;

  /**
   * Uses the same R.id.note_details and R.id.record_inner ids as the big reminder binding, so code
   * setting these text views by id works on either layout.
   */
  @NonNull
  public final TextView noteDetails;

  @NonNull
  public final TextView recordInner;

  @NonNull
  public final LinearLayout recordOuter;

  private ReminderMeSmallNotificationLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout clockOuter, @NonNull TextView noteDetails,
      @NonNull TextView recordInner, @NonNull LinearLayout recordOuter) {
    this.rootView = rootView;
    this.clockOuter = clockOuter;
    this.noteDetails = noteDetails;
    this.recordInner = recordInner;
    this.recordOuter = recordOuter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReminderMeSmallNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReminderMeSmallNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here and addView runs afterwards, so root is always the FrameLayout; a
    // true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.reminder_me_small_notification_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReminderMeSmallNotificationLayoutBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the loop with its id for the error message.
    int id;
    missingId: {
      // Lookup order decides which id is reported: with both clock_outer and record_outer absent,
      // clock_outer is named.
      id = R.id.clock_outer;
      LinearLayout clockOuter = ViewBindings.findChildViewById(rootView, id);
      if (clockOuter == null) {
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

      id = R.id.record_outer;
      LinearLayout recordOuter = ViewBindings.findChildViewById(rootView, id);
      if (recordOuter == null) {
        break missingId;
      }

      // The cast requires the bound view to be a FrameLayout, otherwise ClassCastException.
      return new ReminderMeSmallNotificationLayoutBinding((FrameLayout) rootView, clockOuter,
          noteDetails, recordInner, recordOuter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
