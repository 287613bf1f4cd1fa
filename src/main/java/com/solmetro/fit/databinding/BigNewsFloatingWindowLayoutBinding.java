/*
 * Inflates the big_news_floating_window_layout resource and holds typed references to its title
 * text, its close and news images and an inner ConstraintLayout. Both inflate methods build the
 * view tree and pass its root to bind. bind looks up each required child by id in a fixed order.
 * It then either returns a binding holding all of them or throws a NullPointerException naming the
 * first id it could not find. The outer LinearLayout is kept privately and returned by getRoot,
 * while the public field rootView is the inner child with id root_view.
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

public final class BigNewsFloatingWindowLayoutBinding implements ViewBinding {
  /**
   * The actual top-level view, a LinearLayout; the trailing underscore keeps it apart from the
   * public rootView field, which is a descendant rather than the root.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final TextView bigTextTitle;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ImageView imgNews;

  /**
   * Child with id root_view, not the root of the tree; code that needs the top-level view must
   * call getRoot instead.
   */
  @NonNull
  public final ConstraintLayout rootView;

  private BigNewsFloatingWindowLayoutBinding(@NonNull LinearLayout rootView_,
      @NonNull TextView bigTextTitle, @NonNull ImageView close, @NonNull ImageView imgNews,
      @NonNull ConstraintLayout rootView) {
    this.rootView_ = rootView_;
    this.bigTextTitle = bigTextTitle;
    this.close = close;
    this.imgNews = imgNews;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static BigNewsFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no container-based layout params and stays detached until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BigNewsFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards lets the parent supply layout params while bind
    // still gets the layout's own root, since inflating with attach true would return the parent
    // instead; attachToParent true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.big_news_floating_window_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BigNewsFloatingWindowLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Labeled block: a failed lookup jumps past the return with id still set to the missing child,
    // e.g. if close is absent, big_text_title has already passed and id equals R.id.close.
    missingId: {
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

      id = R.id.img_news;
      ImageView imgNews = ViewBindings.findChildViewById(rootView, id);
      if (imgNews == null) {
        break missingId;
      }

      id = R.id.root_view;
      // Here rootView_ names the inner ConstraintLayout while the parameter rootView is the whole
      // tree, the reverse of how the constructor's parameters are named.
      ConstraintLayout rootView_ = ViewBindings.findChildViewById(rootView, id);
      if (rootView_ == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a LinearLayout.
      return new BigNewsFloatingWindowLayoutBinding((LinearLayout) rootView, bigTextTitle, close,
          imgNews, rootView_);
    }
    // getResourceName gives the full package:type/entry form of the id, so the message names the
    // exact child that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
