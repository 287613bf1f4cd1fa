/*
 * Inflates the big_quiz_floating_layout resource and binds two answer text views, a content text
 * view, a close image and an inner LinearLayout under a FrameLayout root. The inflate overloads
 * create the view tree and pass its root to bind. bind resolves five children by id in order and
 * throws a NullPointerException naming the first one it cannot find. The top-level view is held in
 * the private field root and returned by getRoot. The public field rootView is the descendant with
 * id root_view, not the tree root.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class BigQuizFloatingLayoutBinding implements ViewBinding {
  /**
   * The real top-level view; named root so that the public rootView field can refer to the inner
   * LinearLayout instead.
   */
  @NonNull
  private final FrameLayout root;

  @NonNull
  public final TextView bigAnswer1;

  @NonNull
  public final TextView bigAnswer2;

  @NonNull
  public final TextView bigTextContent;

  @NonNull
  public final ImageView close;

  /**
   * Child with id root_view found by lookup, distinct from the FrameLayout returned by getRoot.
   */
  @NonNull
  public final LinearLayout rootView;

  private BigQuizFloatingLayoutBinding(@NonNull FrameLayout root, @NonNull TextView bigAnswer1,
      @NonNull TextView bigAnswer2, @NonNull TextView bigTextContent, @NonNull ImageView close,
      @NonNull LinearLayout rootView) {
    this.root = root;
    this.bigAnswer1 = bigAnswer1;
    this.bigAnswer2 = bigAnswer2;
    this.bigTextContent = bigTextContent;
    this.close = close;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static BigQuizFloatingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BigQuizFloatingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only; bind needs the layout root, which inflating with
    // attach true would not return, and attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.big_quiz_floating_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BigQuizFloatingLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Labeled block: any null lookup breaks out with id naming that child, e.g. a missing close
    // leaves id at R.id.close after the three text views succeeded.
    missingId: {
      id = R.id.big_answer1;
      TextView bigAnswer1 = ViewBindings.findChildViewById(rootView, id);
      if (bigAnswer1 == null) {
        break missingId;
      }

      id = R.id.big_answer2;
      TextView bigAnswer2 = ViewBindings.findChildViewById(rootView, id);
      if (bigAnswer2 == null) {
        break missingId;
      }

      id = R.id.big_text_content;
      TextView bigTextContent = ViewBindings.findChildViewById(rootView, id);
      if (bigTextContent == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.root_view;
      // The local is named rootView_ because rootView is already the method parameter holding the
      // whole tree.
      LinearLayout rootView_ = ViewBindings.findChildViewById(rootView, id);
      if (rootView_ == null) {
        break missingId;
      }

      // The parameter is cast to FrameLayout for the private root, while the looked-up
      // LinearLayout becomes the public rootView field; a non-FrameLayout root throws
      // ClassCastException.
      return new BigQuizFloatingLayoutBinding((FrameLayout) rootView, bigAnswer1, bigAnswer2,
          bigTextContent, close, rootView_);
    }
    // id still names the failed lookup and is expanded to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
