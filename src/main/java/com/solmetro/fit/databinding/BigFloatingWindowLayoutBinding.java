/*
 * Binds the big_floating_window_layout views: two text views, a close image and a LinearLayout
 * child with ID root_view, all of them required. Both inflate overloads end in bind, which checks
 * the four children in order and throws, naming the first absent one. The inflated root is kept
 * privately as rootLayout and returned by getRoot. The public rootView field refers to the inner
 * root_view child, so the two are different views.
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

public final class BigFloatingWindowLayoutBinding implements ViewBinding {
    @NonNull
    public final TextView bigRecord;
    @NonNull
    public final TextView bigTextContent;
    @NonNull
    public final ImageView close;
    /**
     * The outer inflated view, exposed only through getRoot.
     */
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Despite its name, this is the child found under ID root_view, not the binding root.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public static BigFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BigFloatingWindowLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so the returned view is the layout's own root, which
        // bind then searches.
        View root = inflater.inflate(R.layout.big_floating_window_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BigFloatingWindowLayoutBinding bind(@NonNull View rootView) {
        // Each failed check leaves id set to that view's ID. For example, a missing close view
        // leaves id as R.id.close, and the message below names it.
        int id = R.id.big_record;
        TextView bigRecord = ViewBindings.findChildViewById(rootView, id);
        if (bigRecord != null) {
            id = R.id.big_text_content;
            TextView bigTextContent = ViewBindings.findChildViewById(rootView, id);
            if (bigTextContent != null) {
                id = R.id.close;
                ImageView close = ViewBindings.findChildViewById(rootView, id);
                if (close != null) {
                    id = R.id.root_view;
                    // The trailing underscore keeps this local apart from the rootView parameter,
                    // which is the inflated root being searched.
                    LinearLayout rootView_ = ViewBindings.findChildViewById(rootView, id);
                    if (rootView_ != null) {
                        // The inflated root must be a LinearLayout or this cast throws. It becomes
                        // rootLayout, while rootView_, the root_view child, becomes the public
                        // rootView.
                        return new BigFloatingWindowLayoutBinding((LinearLayout) rootView, bigRecord, bigTextContent, close, rootView_);
                    }
                }
            }
        }
        // Reached only when one of the four lookups returned null; the message carries the full
        // resource name of that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * The inflated root is stored in rootLayout, and the root_view child in the field rootView.
     * Swapping them would make getRoot() return the inner child.
     */
    private BigFloatingWindowLayoutBinding(@NonNull LinearLayout rootLayout, @NonNull TextView bigRecord, @NonNull TextView bigTextContent, @NonNull ImageView close, @NonNull LinearLayout rootView) {
        this.rootLayout = rootLayout;
        this.bigRecord = bigRecord;
        this.bigTextContent = bigTextContent;
        this.close = close;
        this.rootView = rootView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootLayout;
    }
}
