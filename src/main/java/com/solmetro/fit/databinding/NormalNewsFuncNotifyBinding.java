/*
 * Inflates the normal_news_func_notify resource and binds an icon image and a content text view
 * under a LinearLayout root. inflate creates the tree and passes its root to bind. bind looks up
 * the icon first, then the content text. If either is missing, bind throws a NullPointerException
 * naming that id; otherwise it returns the filled binding.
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

public final class NormalNewsFuncNotifyBinding implements ViewBinding {
  /**
   * Top-level LinearLayout, returned by getRoot; icon and notifyContent are found below it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView notifyContent;

  private NormalNewsFuncNotifyBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView notifyContent) {
    this.rootView = rootView;
    this.icon = icon;
    this.notifyContent = notifyContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NormalNewsFuncNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NormalNewsFuncNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching so bind receives the layout root; with
    // attachToParent true a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.normal_news_func_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NormalNewsFuncNotifyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Each lookup sets id before searching, so a break leaves it at the missing child, e.g. a
    // missing icon leaves id equal to R.id.icon before notify_content is tried.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.notify_content;
      TextView notifyContent = ViewBindings.findChildViewById(rootView, id);
      if (notifyContent == null) {
        break missingId;
      }

      // Both children were found; the root must be a LinearLayout or the cast throws
      // ClassCastException.
      return new NormalNewsFuncNotifyBinding((LinearLayout) rootView, icon, notifyContent);
    }
    // Converts the id of the failed lookup to its full resource name so the exception points at
    // the missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
