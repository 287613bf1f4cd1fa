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

/**
 * Binds the views of the activity_measure layout. Every public field except the root is a required
 * child view; bind() fails rather than leaving any of them null. flMain and the private rootView
 * are the same FrameLayout object.
 */
public final class ActivityMeasureBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout abnormalLayout;
    @NonNull
    public final TextView abnormalNotice;
    @NonNull
    public final ImageView back;
    @NonNull
    public final ImageView disclaimers;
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

    @NonNull
    public static ActivityMeasureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMeasureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated with attachToParent false and added to the parent by hand. This way
        // bind() always gets the layout's own root, not the parent. If attachToParent is true,
        // parent must not be null, or addView throws.
        View root = inflater.inflate(R.layout.activity_measure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMeasureBinding bind(@NonNull View rootView) {
        // id always holds the last ID looked up. When a lookup returns null, the error at the end
        // therefore names the first missing view, in this check order.
        int id = R.id.abnormal_layout;
        // Each lookup is cast straight to the expected widget type. A view with the right ID but a
        // different type throws ClassCastException instead of the missing-view error.
        RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
        if (relativeLayout != null) {
            id = R.id.abnormal_notice;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView != null) {
                id = R.id.back;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (imageView != null) {
                    id = R.id.disclaimers;
                    ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (imageView2 != null) {
                        // The layout root itself is used as flMain, so the root of
                        // activity_measure must be a FrameLayout or this cast throws. No ID lookup
                        // is done for it.
                        FrameLayout frameLayout = (FrameLayout) rootView;
                        id = R.id.heart_bit_anim;
                        LottieAnimationView lottieAnimationView = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
                        if (lottieAnimationView != null) {
                            id = R.id.heart_bit_unit;
                            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (textView2 != null) {
                                id = R.id.heart_bit_value;
                                TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (textView3 != null) {
                                    id = R.id.ll_heart_tip;
                                    FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (frameLayout2 != null) {
                                        id = R.id.lottie_red_warning;
                                        LottieAnimationView lottieAnimationView2 = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
                                        if (lottieAnimationView2 != null) {
                                            id = R.id.measuring;
                                            TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (textView4 != null) {
                                                id = R.id.normal_heart_bit;
                                                LottieAnimationView lottieAnimationView3 = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
                                                if (lottieAnimationView3 != null) {
                                                    id = R.id.normal_layout;
                                                    RelativeLayout relativeLayout2 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (relativeLayout2 != null) {
                                                        id = R.id.normal_notice;
                                                        TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (textView5 != null) {
                                                            id = R.id.normal_param_layout;
                                                            RelativeLayout relativeLayout3 = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
                                                            if (relativeLayout3 != null) {
                                                                id = R.id.preparing;
                                                                TextView textView6 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (textView6 != null) {
                                                                    id = R.id.progress_circle_view;
                                                                    ProgressCircleView progressCircleView = (ProgressCircleView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (progressCircleView != null) {
                                                                        id = R.id.tv_heart_tip;
                                                                        TextView textView7 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (textView7 != null) {
                                                                            id = R.id.viewFinder;
                                                                            PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (previewView != null) {
                                                                                // frameLayout is passed twice, once as the binding
                                                                                // root and once as flMain. The constructor takes its
                                                                                // arguments by position, so this order must match
                                                                                // the constructor parameters exactly.
                                                                                return new ActivityMeasureBinding(frameLayout, relativeLayout, textView, imageView, imageView2, frameLayout, lottieAnimationView, textView2, textView3, frameLayout2, lottieAnimationView2, textView4, lottieAnimationView3, relativeLayout2, textView5, relativeLayout3, textView6, progressCircleView, textView7, previewView);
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
        // This point is reached only after one of the lookups returned null. id then holds that
        // view's ID, turned into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Assigns each positional argument to its field. Adding or reordering a view means changing
     * bind(), this parameter list and these assignments together.
     */
    private ActivityMeasureBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout relativeLayout, @NonNull TextView textView, @NonNull ImageView imageView, @NonNull ImageView imageView2, @NonNull FrameLayout frameLayout, @NonNull LottieAnimationView lottieAnimationView, @NonNull TextView textView2, @NonNull TextView textView3, @NonNull FrameLayout frameLayout2, @NonNull LottieAnimationView lottieAnimationView2, @NonNull TextView textView4, @NonNull LottieAnimationView lottieAnimationView3, @NonNull RelativeLayout relativeLayout2, @NonNull TextView textView5, @NonNull RelativeLayout relativeLayout3, @NonNull TextView textView6, @NonNull ProgressCircleView progressCircleView, @NonNull TextView textView7, @NonNull PreviewView previewView) {
        this.rootView = rootView;
        this.abnormalLayout = relativeLayout;
        this.abnormalNotice = textView;
        this.back = imageView;
        this.disclaimers = imageView2;
        this.flMain = frameLayout;
        this.heartBitAnim = lottieAnimationView;
        this.heartBitUnit = textView2;
        this.heartBitValue = textView3;
        this.llHeartTip = frameLayout2;
        this.lottieRedWarning = lottieAnimationView2;
        this.measuring = textView4;
        this.normalHeartBit = lottieAnimationView3;
        this.normalLayout = relativeLayout2;
        this.normalNotice = textView5;
        this.normalParamLayout = relativeLayout3;
        this.preparing = textView6;
        this.progressCircleView = progressCircleView;
        this.tvHeartTip = textView7;
        this.viewFinder = previewView;
    }

    /**
     * Returns the same FrameLayout object that flMain holds.
     */
    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
