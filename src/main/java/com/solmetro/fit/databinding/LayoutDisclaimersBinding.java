/*
 * Inflates the layout_disclaimers resource and binds its cancel text, confirm button, container,
 * top image and four text views under a CoordinatorLayout root. The inflate overloads create the
 * tree and hand the root to bind. bind resolves seven children by id in order. It throws a
 * NullPointerException naming the first id it cannot find. The designBottomSheet field is not
 * looked up: it is the root itself, so it always refers to the same object that getRoot returns.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class LayoutDisclaimersBinding implements ViewBinding {
  /**
   * Top-level CoordinatorLayout; designBottomSheet holds this same instance under a second name.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final AppCompatButton btnGetIt;

  @NonNull
  public final ConstraintLayout clContainer;

  /**
   * Same object as the private rootView, assigned from the root in bind rather than found by id,
   * so it can never cause a missing-view failure.
   */
  @NonNull
  public final CoordinatorLayout designBottomSheet;

  @NonNull
  public final ShapeableImageView topBg;

  @NonNull
  public final TextView tvOne;

  @NonNull
  public final TextView tvTitleOne;

  @NonNull
  public final TextView tvTitleTwo;

  @NonNull
  public final TextView tvTwo;

  private LayoutDisclaimersBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnCancel, @NonNull AppCompatButton btnGetIt,
      @NonNull ConstraintLayout clContainer, @NonNull CoordinatorLayout designBottomSheet,
      @NonNull ShapeableImageView topBg, @NonNull TextView tvOne, @NonNull TextView tvTitleOne,
      @NonNull TextView tvTitleTwo, @NonNull TextView tvTwo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGetIt = btnGetIt;
    this.clContainer = clContainer;
    this.designBottomSheet = designBottomSheet;
    this.topBg = topBg;
    this.tvOne = tvOne;
    this.tvTitleOne = tvTitleOne;
    this.tvTitleTwo = tvTitleTwo;
    this.tvTwo = tvTwo;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDisclaimersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDisclaimersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attaching, so bind gets the layout root rather
    // than the parent; with attachToParent true the parent must not be null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.layout_disclaimers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDisclaimersBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing child can be named in the exception.
    int id;
    // Each lookup sets id first, so a break leaves it pointing at the missing child, e.g. a
    // missing top_bg leaves id equal to R.id.top_bg after the first three children passed.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_get_it;
      AppCompatButton btnGetIt = ViewBindings.findChildViewById(rootView, id);
      if (btnGetIt == null) {
        break missingId;
      }

      id = R.id.cl_container;
      ConstraintLayout clContainer = ViewBindings.findChildViewById(rootView, id);
      if (clContainer == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches only the root's descendants, so the bottom sheet,
      // which is the root itself, is taken by a direct cast instead of a lookup; a root of another
      // type throws ClassCastException here.
      CoordinatorLayout designBottomSheet = (CoordinatorLayout) rootView;

      // Lookups resume after the cast; no id is set for designBottomSheet since it cannot be
      // missing.
      id = R.id.top_bg;
      ShapeableImageView topBg = ViewBindings.findChildViewById(rootView, id);
      if (topBg == null) {
        break missingId;
      }

      id = R.id.tv_one;
      TextView tvOne = ViewBindings.findChildViewById(rootView, id);
      if (tvOne == null) {
        break missingId;
      }

      id = R.id.tv_title_one;
      TextView tvTitleOne = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleOne == null) {
        break missingId;
      }

      id = R.id.tv_title_two;
      TextView tvTitleTwo = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleTwo == null) {
        break missingId;
      }

      id = R.id.tv_two;
      TextView tvTwo = ViewBindings.findChildViewById(rootView, id);
      if (tvTwo == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as designBottomSheet; both fields end
      // up holding the same CoordinatorLayout.
      return new LayoutDisclaimersBinding((CoordinatorLayout) rootView, btnCancel, btnGetIt,
          clContainer, designBottomSheet, topBg, tvOne, tvTitleOne, tvTitleTwo, tvTwo);
    }
    // id names whichever lookup failed first and is turned into its full resource name for the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
