/*
 * Binds the small_news_floating_window_layout views: title and content text views, a close image,
 * a title row and an inner ConstraintLayout under a LinearLayout root. inflate creates the tree
 * detached, attaches it only when asked, and passes the root to bind. bind finds the five children
 * in order and throws naming the first absent id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class SmallNewsFloatingWindowLayoutBinding implements ViewBinding {
  /**
   * The outer LinearLayout returned by getRoot; the public rootView field below is a different,
   * nested view.
   */
  @NonNull
  private final LinearLayout rootLayout;

  @NonNull
  public final TextView bigTextContent;

  @NonNull
  public final TextView bigTextTitle;

  @NonNull
  public final ImageView close;

  @NonNull
  public final LinearLayout linearTitle;

  /**
   * The descendant with id root_view, not the layout root returned by getRoot.
   */
  @NonNull
  public final ConstraintLayout rootView;

  private SmallNewsFloatingWindowLayoutBinding(@NonNull LinearLayout rootLayout,
      @NonNull TextView bigTextContent, @NonNull TextView bigTextTitle, @NonNull ImageView close,
      @NonNull LinearLayout linearTitle, @NonNull ConstraintLayout rootView) {
    this.rootLayout = rootLayout;
    this.bigTextContent = bigTextContent;
    this.bigTextTitle = bigTextTitle;
    this.close = close;
    this.linearTitle = linearTitle;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static SmallNewsFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmallNewsFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so root is the LinearLayout itself; a true flag with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.small_news_floating_window_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmallNewsFloatingWindowLayoutBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the loop with its id for the error message.
    int id;
    missingId: {
      id = R.id.big_text_content;
      TextView bigTextContent = ViewBindings.findChildViewById(rootView, id);
      if (bigTextContent == null) {
        break missingId;
      }

      id = R.id.big_text_title;
      TextView bigTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (bigTextTitle == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.linearTitle;
      LinearLayout linearTitle = ViewBindings.findChildViewById(rootView, id);
      if (linearTitle == null) {
        break missingId;
      }

      id = R.id.root_view;
      // The trailing underscore keeps this local apart from the rootView parameter, which is still
      // the search root for the lookup.
      ConstraintLayout rootView_ = ViewBindings.findChildViewById(rootView, id);
      if (rootView_ == null) {
        break missingId;
      }

      // The cast requires the bound view to be a LinearLayout; the found ConstraintLayout becomes
      // the public rootView field.
      return new SmallNewsFloatingWindowLayoutBinding((LinearLayout) rootView, bigTextContent,
          bigTextTitle, close, linearTitle, rootView_);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
