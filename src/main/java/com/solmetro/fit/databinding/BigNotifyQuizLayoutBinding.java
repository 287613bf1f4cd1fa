/*
 * Inflates the big_notify_quiz_layout resource and binds two answer text views, a content text
 * view and a background image beneath a FrameLayout root. The inflate overloads create the tree
 * and delegate to bind. bind finds each child by id, in the order the fields are declared. If a
 * child is missing, bind throws a NullPointerException naming that id instead of returning a
 * partly filled binding. Callers reach the root through getRoot and the children through the
 * public final fields.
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

public final class BigNotifyQuizLayoutBinding implements ViewBinding {
  /**
   * Top-level FrameLayout of the layout; the public view fields all sit below it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView bigAnswer1;

  @NonNull
  public final TextView bigAnswer2;

  @NonNull
  public final TextView bigTextContent;

  @NonNull
  public final ImageView imageBg;

  private BigNotifyQuizLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView bigAnswer1,
      @NonNull TextView bigAnswer2, @NonNull TextView bigTextContent, @NonNull ImageView imageBg) {
    this.rootView = rootView;
    this.bigAnswer1 = bigAnswer1;
    this.bigAnswer2 = bigAnswer2;
    this.bigTextContent = bigTextContent;
    this.imageBg = imageBg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BigNotifyQuizLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BigNotifyQuizLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching so that the returned view is the layout root,
    // which bind needs; attaching afterwards with a null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.big_notify_quiz_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BigNotifyQuizLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Each failed lookup breaks out of this block with id left at the missing child, e.g. a
    // missing big_answer2 leaves id equal to R.id.big_answer2 after big_answer1 has passed.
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

      id = R.id.image_bg;
      ImageView imageBg = ViewBindings.findChildViewById(rootView, id);
      if (imageBg == null) {
        break missingId;
      }

      // Runs only after all four children were found; the root must be a FrameLayout or the cast
      // throws ClassCastException.
      return new BigNotifyQuizLayoutBinding((FrameLayout) rootView, bigAnswer1, bigAnswer2,
          bigTextContent, imageBg);
    }
    // Converts the recorded id to its package:type/entry name so the exception identifies which
    // child the layout lacked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
