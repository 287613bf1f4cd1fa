/*
 * Inflates the normal_func_notify resource and binds an icon image plus content and record text
 * views under a LinearLayout root. inflate builds the tree and passes its root to bind. bind looks
 * up the three children by id in order. It returns the finished binding only when every child
 * exists, and otherwise throws a NullPointerException naming the first missing id.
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

public final class NormalFuncNotifyBinding implements ViewBinding {
  /**
   * Top-level LinearLayout, returned by getRoot; icon, notifyContent and record are its
   * descendants.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView notifyContent;

  @NonNull
  public final TextView record;

  private NormalFuncNotifyBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView notifyContent, @NonNull TextView record) {
    this.rootView = rootView;
    this.icon = icon;
    this.notifyContent = notifyContent;
    this.record = record;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NormalFuncNotifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NormalFuncNotifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view at the layout root for bind while still using the
    // parent's layout params; attachToParent true with a null parent throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.normal_func_notify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NormalFuncNotifyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Labeled block: a missing child breaks out with id set to it, e.g. absent notify_content
    // leaves id at R.id.notify_content after icon was found.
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

      id = R.id.record;
      TextView record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      // All three lookups succeeded; a root that is not a LinearLayout throws ClassCastException
      // at this cast.
      return new NormalFuncNotifyBinding((LinearLayout) rootView, icon, notifyContent, record);
    }
    // Expands the id of the failed lookup into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
