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

/**
 * Binds big_floating_window_layout. The public field rootView is the child view with ID root_view,
 * not the layout root. The layout root is the private rootLayout, which getRoot() returns.
 */
public final class BigFloatingWindowLayoutBinding implements ViewBinding {
    @NonNull
    public final TextView bigRecord;
    @NonNull
    public final TextView bigTextContent;
    @NonNull
    public final ImageView close;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public static BigFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BigFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.big_floating_window_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BigFloatingWindowLayoutBinding bind(@NonNull View rootView) {
        // Lookups run in field order. id is updated before each one, so the error names the first
        // view that is missing.
        int id = R.id.big_record;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.big_text_content;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView2 != null) {
                id = R.id.close;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (imageView != null) {
                    id = R.id.root_view;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (linearLayout != null) {
                        // The inflated root must be a LinearLayout or this cast throws. It becomes
                        // rootLayout, while linearLayout, the root_view child, becomes the public
                        // rootView.
                        return new BigFloatingWindowLayoutBinding((LinearLayout) rootView, textView, textView2, imageView, linearLayout);
                    }
                }
            }
        }
        // Reached only when one of the four lookups returned null, with id set to that view's ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * The parameter named rootView is stored in rootLayout, and linearLayout is stored in the
     * field rootView. Swapping them would make getRoot() return the inner child.
     */
    private BigFloatingWindowLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView textView, @NonNull TextView textView2, @NonNull ImageView imageView, @NonNull LinearLayout linearLayout) {
        this.rootLayout = rootView;
        this.bigRecord = textView;
        this.bigTextContent = textView2;
        this.close = imageView;
        this.rootView = linearLayout;
    }

    /**
     * Returns the outer inflated layout, not the public rootView field.
     */
    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootLayout;
    }
}
