/*
 * Inflates the normal_func_push_notify resource and binds its content and title text views under a
 * LinearLayout root. inflate creates the tree and hands the root to bind. bind looks up both
 * children by id, content first. It throws a NullPointerException naming whichever id it fails to
 * find first, so a binding is never returned with a missing view.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class NormalFuncPushNotifyBinding implements ViewBinding {
  /**
   * Top-level LinearLayout of the layout, returned by getRoot; the two text fields are its
   * descendants.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notifyContent;

  @NonNull
  public final TextView notifyTitle;

  private NormalFuncPushNotifyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notifyContent, @NonNull TextView notifyTitle) {
    this.rootView = rootView;
    this.notifyContent = notifyContent;
    this.notifyTitle = notifyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NormalFuncPushNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NormalFuncPushNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; bind needs the layout root itself, and attaching
    // afterwards requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.normal_func_push_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NormalFuncPushNotifyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // A null lookup breaks out with id naming that child; if both are missing, only notify_content
    // is reported since it is checked first.
    missingId: {
      id = R.id.notify_content;
      TextView notifyContent = ViewBindings.findChildViewById(rootView, id);
      if (notifyContent == null) {
        break missingId;
      }

      id = R.id.notify_title;
      TextView notifyTitle = ViewBindings.findChildViewById(rootView, id);
      if (notifyTitle == null) {
        break missingId;
      }

      // Reached when both text views exist; a non-LinearLayout root throws ClassCastException at
      // the cast.
      return new NormalFuncPushNotifyBinding((LinearLayout) rootView, notifyContent, notifyTitle);
    }
    // id still holds the failed lookup and becomes its full resource name in the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
