/*
 * Binds the views of the activity_measure layout to typed fields, so calling code can reach them
 * without doing its own lookups. Both inflate overloads end in bind. bind checks each required
 * child in a fixed order and either builds one binding holding every view or throws, naming the
 * first absent ID. The layout's root is a FrameLayout held twice: as the private rootView returned
 * by getRoot and as the public flMain. All fields are final and set once in the private
 * constructor, so a binding reflects the hierarchy as it was when bound.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.solmetro.fit.R;
import com.solmetro.fit.measure.ProgressCircleView;

public final class ActivityMeasureBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout abnormalLayout;
    @NonNull
    public final TextView abnormalNotice;
    @NonNull
    public final ImageView back;
    @NonNull
    public final ImageView disclaimers;
    /**
     * Refers to the inflated root itself rather than a child found by ID, so it is the same object
     * that getRoot returns.
     */
    @NonNull
    public final FrameLayout flMain;
    @NonNull
    public final LottieAnimationView heartBitAnim;
    @NonNull
    public final TextView heartBitUnit;
    @NonNull
    public final TextView heartBitValue;
    @NonNull
    public final FrameLayout llHeartTip;
    @NonNull
    public final LottieAnimationView lottieRedWarning;
    @NonNull
    public final TextView measuring;
    @NonNull
    public final LottieAnimationView normalHeartBit;
    @NonNull
    public final RelativeLayout normalLayout;
    @NonNull
    public final TextView normalNotice;
    @NonNull
    public final RelativeLayout normalParamLayout;
    /**
     * Returned by getRoot; bind sets it to the same FrameLayout as flMain.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView preparing;
    @NonNull
    public final ProgressCircleView progressCircleView;
    @NonNull
    public final TextView tvHeartTip;
    @NonNull
    public final PreviewView viewFinder;

    /**
     * Inflates with no parent and without attaching, so the root gets no layout params from any
     * container until the caller adds it to one.
     */
    @NonNull
    public static ActivityMeasureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null whenever attachToParent is true, because it is dereferenced to add
     * the view. When a parent is given but attaching is off, it still lets the inflater build
     * layout params suited to that parent.
     */
    @NonNull
    public static ActivityMeasureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, and attaching is done by hand below. This
        // makes the returned view the layout's own root rather than the parent, which bind needs.
        View root = inflater.inflate(R.layout.activity_measure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up eighteen required children under rootView, one after another, and builds the
     * binding only when every lookup finds its view; the root itself is taken by a cast.
     */
    @NonNull
    public static ActivityMeasureBinding bind(@NonNull View rootView) {
        // id is overwritten before every lookup, so when a lookup returns null, the fall-through
        // below still holds the ID of the view that was missing.
        int id = R.id.abnormal_layout;
        // Each lookup is typed as the expected widget. A view with the right ID but a different
        // type throws ClassCastException instead of the missing-view error.
        RelativeLayout abnormalLayout = ViewBindings.findChildViewById(rootView, id);
        if (abnormalLayout != null) {
            id = R.id.abnormal_notice;
            TextView abnormalNotice = ViewBindings.findChildViewById(rootView, id);
            if (abnormalNotice != null) {
                id = R.id.back;
                ImageView back = ViewBindings.findChildViewById(rootView, id);
                if (back != null) {
                    id = R.id.disclaimers;
                    ImageView disclaimers = ViewBindings.findChildViewById(rootView, id);
                    if (disclaimers != null) {
                        // The root is cast rather than searched for. The cast runs only after the
                        // first four lookups succeed, so if one of those four views is missing,
                        // the missing-view error comes first even when the root has the wrong
                        // type.
                        FrameLayout flMain = (FrameLayout) rootView;
                        id = R.id.heart_bit_anim;
                        LottieAnimationView heartBitAnim = ViewBindings.findChildViewById(rootView, id);
                        if (heartBitAnim != null) {
                            id = R.id.heart_bit_unit;
                            TextView heartBitUnit = ViewBindings.findChildViewById(rootView, id);
                            if (heartBitUnit != null) {
                                id = R.id.heart_bit_value;
                                TextView heartBitValue = ViewBindings.findChildViewById(rootView, id);
                                if (heartBitValue != null) {
                                    id = R.id.ll_heart_tip;
                                    FrameLayout llHeartTip = ViewBindings.findChildViewById(rootView, id);
                                    if (llHeartTip != null) {
                                        id = R.id.lottie_red_warning;
                                        LottieAnimationView lottieRedWarning = ViewBindings.findChildViewById(rootView, id);
                                        if (lottieRedWarning != null) {
                                            id = R.id.measuring;
                                            TextView measuring = ViewBindings.findChildViewById(rootView, id);
                                            if (measuring != null) {
                                                id = R.id.normal_heart_bit;
                                                LottieAnimationView normalHeartBit = ViewBindings.findChildViewById(rootView, id);
                                                if (normalHeartBit != null) {
                                                    id = R.id.normal_layout;
                                                    RelativeLayout normalLayout = ViewBindings.findChildViewById(rootView, id);
                                                    if (normalLayout != null) {
                                                        id = R.id.normal_notice;
                                                        TextView normalNotice = ViewBindings.findChildViewById(rootView, id);
                                                        if (normalNotice != null) {
                                                            id = R.id.normal_param_layout;
                                                            RelativeLayout normalParamLayout = ViewBindings.findChildViewById(rootView, id);
                                                            if (normalParamLayout != null) {
                                                                id = R.id.preparing;
                                                                TextView preparing = ViewBindings.findChildViewById(rootView, id);
                                                                if (preparing != null) {
                                                                    id = R.id.progress_circle_view;
                                                                    ProgressCircleView progressCircleView = ViewBindings.findChildViewById(rootView, id);
                                                                    if (progressCircleView != null) {
                                                                        id = R.id.tv_heart_tip;
                                                                        TextView tvHeartTip = ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvHeartTip != null) {
                                                                            id = R.id.viewFinder;
                                                                            PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
                                                                            if (viewFinder != null) {
                                                                                // flMain is passed twice, once as the binding
                                                                                // root and once as flMain. The constructor takes its
                                                                                // arguments by position, so this order must match
                                                                                // the constructor parameters exactly.
                                                                                return new ActivityMeasureBinding(flMain, abnormalLayout, abnormalNotice, back, disclaimers, flMain, heartBitAnim, heartBitUnit, heartBitValue, llHeartTip, lottieRedWarning, measuring, normalHeartBit, normalLayout, normalNotice, normalParamLayout, preparing, progressCircleView, tvHeartTip, viewFinder);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. For example, if heart_bit_unit is absent, the
        // checks for abnormal_layout through heart_bit_anim pass and id is left as
        // R.id.heart_bit_unit. getResourceName then turns it into a full name of the form
        // package:id/heart_bit_unit for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Failure is an unchecked NullPointerException, so callers need not declare it, and no
        // partially filled binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Parameters are positional and include the root twice, as rootView and as flMain. Every
     * argument can be taken as non-null because bind calls this only after all checks pass.
     */
    private ActivityMeasureBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout abnormalLayout, @NonNull TextView abnormalNotice, @NonNull ImageView back, @NonNull ImageView disclaimers, @NonNull FrameLayout flMain, @NonNull LottieAnimationView heartBitAnim, @NonNull TextView heartBitUnit, @NonNull TextView heartBitValue, @NonNull FrameLayout llHeartTip, @NonNull LottieAnimationView lottieRedWarning, @NonNull TextView measuring, @NonNull LottieAnimationView normalHeartBit, @NonNull RelativeLayout normalLayout, @NonNull TextView normalNotice, @NonNull RelativeLayout normalParamLayout, @NonNull TextView preparing, @NonNull ProgressCircleView progressCircleView, @NonNull TextView tvHeartTip, @NonNull PreviewView viewFinder) {
        this.rootView = rootView;
        this.abnormalLayout = abnormalLayout;
        this.abnormalNotice = abnormalNotice;
        this.back = back;
        this.disclaimers = disclaimers;
        this.flMain = flMain;
        this.heartBitAnim = heartBitAnim;
        this.heartBitUnit = heartBitUnit;
        this.heartBitValue = heartBitValue;
        this.llHeartTip = llHeartTip;
        this.lottieRedWarning = lottieRedWarning;
        this.measuring = measuring;
        this.normalHeartBit = normalHeartBit;
        this.normalLayout = normalLayout;
        this.normalNotice = normalNotice;
        this.normalParamLayout = normalParamLayout;
        this.preparing = preparing;
        this.progressCircleView = progressCircleView;
        this.tvHeartTip = tvHeartTip;
        this.viewFinder = viewFinder;
    }

    /**
     * Returns the top of the inflated hierarchy, the view a caller has to display or add to a
     * container; every child field lives beneath it.
     */
    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
