/*
 * Gives typed references to the six children of the permanent_notification layout: three image and
 * text pairs under a LinearLayout root. Both inflate methods build the view tree detached, attach
 * it to a parent only on request, then pass the root to bind. bind looks up the children in a
 * fixed order and either returns a fully filled binding or throws.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class PermanentNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bpIv;

  @NonNull
  public final TextView bpTv;

  @NonNull
  public final ImageView bsIv;

  @NonNull
  public final TextView bsTv;

  @NonNull
  public final ImageView hrIv;

  @NonNull
  public final TextView hrTv;

  private PermanentNotificationBinding(@NonNull LinearLayout rootView, @NonNull ImageView bpIv,
      @NonNull TextView bpTv, @NonNull ImageView bsIv, @NonNull TextView bsTv,
      @NonNull ImageView hrIv, @NonNull TextView hrTv) {
    this.rootView = rootView;
    this.bpIv = bpIv;
    this.bpTv = bpTv;
    this.bsIv = bsIv;
    this.bsTv = bsTv;
    this.hrIv = hrIv;
    this.hrTv = hrTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermanentNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermanentNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps root as the layout's own root, so bind gets the
    // LinearLayout even when a parent is given; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.permanent_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermanentNotificationBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the loop with its id for the error message.
    int id;
    missingId: {
      id = R.id.bp_iv;
      // Searches only below rootView, and the first null stops the checks, so later ids are never
      // looked up.
      ImageView bpIv = ViewBindings.findChildViewById(rootView, id);
      if (bpIv == null) {
        break missingId;
      }

      id = R.id.bp_tv;
      TextView bpTv = ViewBindings.findChildViewById(rootView, id);
      if (bpTv == null) {
        break missingId;
      }

      id = R.id.bs_iv;
      ImageView bsIv = ViewBindings.findChildViewById(rootView, id);
      if (bsIv == null) {
        break missingId;
      }

      id = R.id.bs_tv;
      TextView bsTv = ViewBindings.findChildViewById(rootView, id);
      if (bsTv == null) {
        break missingId;
      }

      id = R.id.hr_iv;
      ImageView hrIv = ViewBindings.findChildViewById(rootView, id);
      if (hrIv == null) {
        break missingId;
      }

      id = R.id.hr_tv;
      TextView hrTv = ViewBindings.findChildViewById(rootView, id);
      if (hrTv == null) {
        break missingId;
      }

      // The cast requires the bound view to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new PermanentNotificationBinding((LinearLayout) rootView, bpIv, bpTv, bsIv, bsTv, hrIv,
          hrTv);
    }
    // Turns the numeric id of the first absent view into its resource name, so a layout lacking
    // bs_tv reports that name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
